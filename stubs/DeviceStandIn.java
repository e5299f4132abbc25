/*
 * Stand-in for the device that the program flashes: not its firmware, only a plain replacement
 * that lets the program run on a machine without the board. It makes the serial port with socat
 * (PTY,link=...,raw,echo=0 STDIO) and plays the device's side of the protocol through socat's
 * standard input and output:
 * - as the main firmware (the default) it answers "model_id reboot" with ERM_MAIN, a description
 *   and a serial number, then ERM_REOPEN; it then drops the port, comes back about a second later
 *   as the bootloader and sends ERM_IDENTIFY every half second until it gets ERM_DOWNLOADER;
 * - as the bootloader (argument "bootloader") it answers "model_id reboot" with ERM_BTL;
 * - as the bootloader it takes "Write part N", then the image in chunks of at most 256 bytes, each
 *   followed by the little-endian sum of its unsigned bytes, and ends with the verify answers. The
 *   image received is written to a file.
 *
 * Run as root (the link is in /dev): java stubs/DeviceStandIn.java [bootloader] [--link /dev/ttyV0]
 * [--image FILE]
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DeviceStandIn {

    private static final String DESCRIPTION = "ERMES stand-in";
    private static final String SERIAL_NUMBER = "STANDIN-0001";
    private static final String[] COMMANDS = {"model_id reboot", "ERM_DOWNLOADER", "Write part ", "Proc end"};
    private static final int CHUNK = 256;

    private static String link = "/dev/ttyV0";
    private static File imageFile = new File(System.getProperty("java.io.tmpdir"), "ermes-stand-in-image.bin");
    private static boolean bootloader = false;
    private static volatile boolean identifying = false;
    private static Process socat;
    private static OutputStream toProgram;
    // What the program sent and is not handled yet, one char a byte.
    private static final StringBuilder received = new StringBuilder();
    // Size announced by "Write part N"; -1 when no image is coming.
    private static int imageSize = -1;
    private static ByteArrayOutputStream image;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("bootloader"))
                bootloader = true;
            else if (args[i].equals("--link"))
                link = args[++i];
            else if (args[i].equals("--image"))
                imageFile = new File(args[++i]);
        }
        Thread identify = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(500);
                    if (identifying)
                        send("ERM_IDENTIFY");
                } catch (Exception e) {
                    System.out.println("stand-in: " + e);
                }
            }
        });
        identify.setDaemon(true);
        identify.start();
        openPort();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> socat.destroy()));

        byte[] buffer = new byte[4096];
        while (true) {
            int n = socat.getInputStream().read(buffer);
            if (n < 0) {
                int exit = socat.waitFor();
                if (exit != 0) {
                    System.out.println("stand-in: socat ended with " + exit);
                    System.exit(1);
                }
                openPort();
                continue;
            }
            received.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
            handle();
        }
    }

    private static void openPort() throws Exception {
        socat = new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0", "STDIO")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        toProgram = socat.getOutputStream();
        System.out.println("stand-in: port " + link + " open as " + (bootloader ? "bootloader" : "main firmware"));
    }

    private static synchronized void send(String message) throws Exception {
        System.out.println("stand-in: sends " + message);
        toProgram.write(message.getBytes(StandardCharsets.ISO_8859_1));
        toProgram.flush();
    }

    /**
     * Handles every complete command and chunk that received holds, in the order they came.
     */
    private static void handle() throws Exception {
        while (true) {
            if (imageSize >= 0) {
                int length = Math.min(CHUNK, imageSize - image.size());
                if (received.length() < length + 4)
                    return;
                long sum = 0, sent = 0;
                byte[] data = new byte[length];
                for (int i = 0; i < length; i++) {
                    data[i] = (byte) received.charAt(i);
                    sum += received.charAt(i);
                }
                for (int j = 0; j < 4; j++)
                    sent |= (long) received.charAt(length + j) << (8 * j);
                received.delete(0, length + 4);
                if (sum != sent) {
                    System.out.println("stand-in: chunk sum " + sum + ", sent " + sent);
                    send("CKE");
                    imageSize = -1;
                } else {
                    image.write(data);
                    if (image.size() < imageSize)
                        send("OK");
                    else
                        verify();
                }
                continue;
            }
            String text = received.toString();
            int at = -1;
            String command = null;
            for (String c : COMMANDS) {
                int i = text.indexOf(c);
                if (i >= 0 && (at < 0 || i < at)) {
                    at = i;
                    command = c;
                }
            }
            if (command == null)
                return;
            int end = at + command.length();
            if (command.equals("Write part ")) {
                end = text.indexOf('\n', at);
                if (end < 0)
                    return;
                imageSize = Integer.parseInt(text.substring(at + command.length(), end).trim());
                image = new ByteArrayOutputStream();
                end++;
            }
            received.delete(0, end);
            System.out.println("stand-in: got " + command.trim());
            if (command.equals("model_id reboot")) {
                if (bootloader) {
                    send("ERM_BTL");
                } else {
                    reboot();
                }
            } else if (command.equals("ERM_DOWNLOADER")) {
                identifying = false;
            } else if (command.equals("Write part ")) {
                send("OK");
            }
        }
    }

    /**
     * The main firmware answers, drops the port and comes back as the bootloader.
     */
    private static void reboot() throws Exception {
        send("ERM_MAIN<desc>" + DESCRIPTION + "</desc><sn>" + SERIAL_NUMBER + "</sn>");
        Thread.sleep(200);
        send("ERM_REOPEN");
        Thread.sleep(200);
        socat.destroy();
        socat.waitFor();
        System.out.println("stand-in: port dropped, rebooting");
        Thread.sleep(1000);
        bootloader = true;
        received.setLength(0);
        openPort();
        identifying = true;
    }

    /**
     * The verify stages; the image is right when its last four bytes, little-endian, equal the sum
     * of its other bytes.
     */
    private static void verify() throws Exception {
        byte[] data = image.toByteArray();
        imageSize = -1;
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            out.write(data);
        }
        System.out.println("stand-in: image of " + data.length + " bytes written to " + imageFile);
        for (String stage : new String[] {"Start chk ver", "Start head tail", "BCA update"}) {
            send(stage);
            Thread.sleep(200);
        }
        int sum = 0, stored = 0;
        for (int i = 0; i < data.length - 4; i++)
            sum += data[i] & 0xFF;
        for (int j = 0; j < 4 && data.length >= 4; j++)
            stored |= (data[data.length - 4 + j] & 0xFF) << (8 * j);
        send(data.length >= 4 && sum == stored ? "Verify ok" : "Verify wrong");
    }
}

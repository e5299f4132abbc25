package it.dorbenex.ermes_downloader;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The device's side of a serial port, played by a test: socat makes a pseudo-terminal with a link
 * in /dev, and what the program writes to it is gathered here.
 */
class PtyPeer implements AutoCloseable {

    static final String LINK = "/dev/ttyVTest";
    private final Process socat;
    private final StringBuffer received = new StringBuffer();

    PtyPeer() throws Exception {
        socat = new ProcessBuilder("socat", "PTY,link=" + LINK + ",raw,echo=0", "STDIO").start();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socat.getInputStream();
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                    received.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Gui.waitUntil(LINK, () -> new File(LINK).exists());
    }

    String received() {
        return received.toString();
    }

    void send(String message) throws Exception {
        socat.getOutputStream().write(message.getBytes(StandardCharsets.ISO_8859_1));
        socat.getOutputStream().flush();
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        socat.waitFor();
    }
}

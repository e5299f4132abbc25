/*
 * Test helpers shared by the Swing tests. start builds the window on the event thread under a
 * chosen default locale, find walks component trees, and waitUntil and waitForWindow poll for
 * results that arrive asynchronously. closeErrorMessage dismisses the modal error, and binFile
 * writes firmware images with a chosen checksum offset. Private controller fields are read through
 * reflection.
 */
package it.dorbenex.ermes_downloader;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helpers: the window as main builds it, its parts by type, waits, and the modal dialogs.
 */
class Gui {

    static Main start(Locale locale) throws Exception {
        // The locale is set before the window is built because Main reads the default locale in
        // its constructor to choose the words.
        Locale.setDefault(locale);
        AtomicReference<Main> main = new AtomicReference<>();
        // invokeAndWait returns only after the constructor has run, so the reference is already
        // set when it is read below.
        SwingUtilities.invokeAndWait(() -> main.set(new Main()));
        return main.get();
    }

    /**
     * A private field of the window's controller.
     */
    static Object controllerField(Main main, String name) throws Exception {
        Field field = BlackController.class.getDeclaredField(name);
        // The field is private, so access checks are switched off in order to read it.
        field.setAccessible(true);
        return field.get(main.blackController);
    }

    /**
     * Closes the window and the port that its controller keeps open, as ending the program does.
     */
    static void close(Main main) throws Exception {
        SerialPort port = (SerialPort) controllerField(main, "serialPort");
        // The port is null when no search has opened one.
        if (port != null)
            port.closePort();
        main.dispose();
    }

    /**
     * The walk is depth-first, each component before its children, in each container's own order.
     * Index 0 is the first match in that order, which the tests use to pick labels and buttons.
     */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(find((Container) c, type));
        }
        return found;
    }

    static String instruction(Main main) {
        return find(main.descriptionPanel, JLabel.class).get(0).getText();
    }

    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        // The condition is checked before each 50 ms sleep, so a condition that is already true
        // costs no wait. After 15 s, fail throws and ends the test.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
    }

    static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        AtomicReference<T> window = new AtomicReference<>();
        waitUntil(type.getSimpleName(), () -> {
            // If several visible windows match, the last one listed wins.
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isVisible())
                    window.set(type.cast(w));
            return window.get() != null;
        });
        return window.get();
    }

    /**
     * Waits for the modal error dialog, closes it and returns its message.
     */
    static String closeErrorMessage() throws Exception {
        ErrorMessage dialog = waitForWindow(ErrorMessage.class);
        String message = find(dialog.getContentPane(), JLabel.class).get(0).getText();
        // The dialog is disposed on the event thread. The label text is read before that and keeps
        // the html wrapping that ErrorMessage adds.
        SwingUtilities.invokeAndWait(dialog::dispose);
        return message;
    }

    /**
     * A firmware file: random bytes followed by the little-endian sum of their unsigned values,
     * plus delta.
     */
    static File binFile(File dir, int length, int delta) throws Exception {
        byte[] data = new byte[length];
        // The generator is seeded with the length, so the same length always gives the same bytes.
        new Random(length).nextBytes(data);
        int sum = delta;
        // The last four bytes hold the checksum and are left out of the sum. For example, if the
        // other bytes add up to 300 with delta 0, the tail is 0x2C 0x01 0x00 0x00; a delta of 1
        // makes the first tail byte 0x2D.
        for (int i = 0; i < length - 4; i++)
            sum += data[i] & 0xFF;
        for (int j = 0; j < 4; j++)
            data[length - 4 + j] = (byte) (sum >>> (8 * j));
        File f = new File(dir, length + "_" + delta + ".bin");
        Files.write(f.toPath(), data);
        return f;
    }
}

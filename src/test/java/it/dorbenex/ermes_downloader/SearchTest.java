/*
 * Runs the Search job against a pseudo-terminal made by PtyPeer, which plays the device. Each test
 * starts with Search pressed and the "model_id reboot" request received. The device then answers
 * as a bootloader, as main firmware that reboots, or not at all, and the test checks the resulting
 * header marks, port label, instruction and buttons. The window's port and the pseudo-terminal are
 * both closed after each test.
 */
package it.dorbenex.ermes_downloader;

import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Search job over a real pseudo-terminal. HeaderPanel's labels are, in order: "Port found:",
 * the port name, the cross and the tick.
 */
class SearchTest {

    private Main main;
    private PtyPeer device;
    private Languages words = new Languages(Languages.POSSIBLE_LANGUAGES.ENGLISH);

    @BeforeEach
    void start() throws Exception {
        // The pseudo-terminal is made before the window so the port already exists when Search
        // scans.
        device = new PtyPeer();
        main = Gui.start(Locale.ENGLISH);
        SwingUtilities.invokeAndWait(() -> Gui.find(main.headerPanel, JButton.class).get(0).doClick());
        // The device answers only after the whole request, with its CR LF ending, has arrived.
        Gui.waitUntil("model_id reboot", () -> device.received().contains("model_id reboot\r\n"));
    }

    @AfterEach
    void stop() throws Exception {
        Gui.close(main);
        device.close();
    }

    private JLabel headerLabel(int index) {
        return Gui.find(main.headerPanel, JLabel.class).get(index);
    }

    private void assertReady(String portName) throws Exception {
        Gui.waitUntil("the instruction", () -> Gui.instruction(main).equals(words.getLabelInstruction(Languages.INSTRUCTION_ENUM.SELECT_A_FILE)));
        // Label 3 is the tick, and label 1 holds the port name text.
        assertTrue(headerLabel(3).isVisible());
        assertEquals(portName, headerLabel(1).getText());
        assertTrue(Gui.find(main.writeAndProgram, JButton.class).get(0).isEnabled());
        assertTrue(Gui.find(main.headerPanel, JButton.class).get(0).isEnabled());
    }

    /**
     * The main firmware answers and drops the port; the bootloader comes back on it if comesBack.
     */
    private void reboot(boolean comesBack) throws Exception {
        // The main firmware's answer carries a description and a serial number.
        device.send("ERM_MAIN<desc>Test board</desc><sn>SN42</sn>");
        Gui.waitUntil("waiting for the bootloader", () -> Gui.find(main.writeAndProgram, JLabel.class).get(0).getText()
                .equals(words.getExplanation(Languages.EXPLANATION_ENUM.WAITING_FOR_BOOTLOADER)));
        // The short sleep lets the program read ERM_REOPEN before the pseudo-terminal goes away.
        device.send("ERM_REOPEN");
        Thread.sleep(200);
        device.close();
        if (comesBack) {
            // The port comes back at the same link about a second later, as a new PtyPeer.
            Thread.sleep(1000);
            device = new PtyPeer();
        }
    }

    @Test
    void theBootloaderAnswerIsReady() throws Exception {
        device.send("ERM_BTL");
        // A direct bootloader answer shows a fixed name followed by an empty second line.
        assertReady("<html>ERMES BOOTLOADER<br></html>");
    }

    @Test
    void theMainFirmwareRebootsIntoTheBootloader() throws Exception {
        reboot(true);
        Thread.sleep(500);
        // The returned port announces itself with ERM_IDENTIFY, and the program must answer
        // ERM_DOWNLOADER. The label then shows the description and the serial number sent in
        // ERM_MAIN.
        device.send("ERM_IDENTIFY");
        Gui.waitUntil("ERM_DOWNLOADER", () -> device.received().contains("ERM_DOWNLOADER"));
        assertReady("<html>Test board<br>SN42</html>");
    }

    @Test
    void aBootloaderThatNeverAsksIsReported() throws Exception {
        // Here the port returns but never sends ERM_IDENTIFY; this must end in the same error as a
        // port that never returns.
        reboot(true);
        assertNotConnected();
    }

    @Test
    void aPortThatNeverComesBackIsReported() throws Exception {
        reboot(false);
        assertNotConnected();
    }

    private void assertNotConnected() throws Exception {
        assertEquals("<html>" + words.getErrorAndWarning(Languages.WARNING_AND_ERROR.BOOTLOADER_NOT_CONNECTED) + "</html>",
                Gui.closeErrorMessage());
        // Label 2 is the cross, polled because it may appear only after the dialog is closed.
        Gui.waitUntil("the cross", () -> headerLabel(2).isVisible());
        assertFalse(headerLabel(3).isVisible());
        assertEquals(words.getLabelInstruction(Languages.INSTRUCTION_ENUM.CONNECT_AND_SEARCH), Gui.instruction(main));
    }

    @Test
    void silenceIsNoDeviceFound() throws Exception {
        // No answer to the request must leave the port name empty and ask the user to check the
        // connection.
        Gui.waitUntil("the cross", () -> headerLabel(2).isVisible());
        assertEquals(words.getLabelInstruction(Languages.INSTRUCTION_ENUM.NO_DEVICE_FOUND), Gui.instruction(main));
        assertEquals("", headerLabel(1).getText());
    }
}

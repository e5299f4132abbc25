/*
 * Checks the Browse flow end to end: the test presses the button, drives the chooser it opens, and
 * reads the path field and the instruction label. Well-formed files from Gui.binFile must be shown
 * and lead to the PROGRAM instruction. A file whose stored sum is one too high must raise the
 * checksum error and leave the path empty.
 */
package it.dorbenex.ermes_downloader;

import java.io.File;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BrowseTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    File dir;
    private Main main;
    private Languages words = new Languages(Languages.POSSIBLE_LANGUAGES.ENGLISH);

    @BeforeEach
    void start() throws Exception {
        main = Gui.start(Locale.ENGLISH);
    }

    @AfterEach
    void stop() {
        main.dispose();
    }

    /**
     * Presses Browse and picks the file in the chooser that it opens.
     */
    private void browse(File f) throws Exception {
        // invokeLater is used rather than invokeAndWait: the chooser is modal, so the click does
        // not return until a file is approved, and the test thread must stay free to approve it.
        SwingUtilities.invokeLater(() -> Gui.find(main.pathSelector, JButton.class).get(0).doClick());
        JDialog dialog = Gui.waitForWindow(JDialog.class);
        JFileChooser chooser = Gui.find(dialog.getContentPane(), JFileChooser.class).get(0);
        // Fails early if the chooser's filter would hide the .bin file.
        assertTrue(chooser.getFileFilter().accept(f));
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(f);
            chooser.approveSelection();
        });
    }

    private String path() {
        return Gui.find(main.pathSelector, JTextField.class).get(0).getText();
    }

    /**
     * 1005 bytes is no multiple of 4, so the last read holds a single byte.
     */
    @Test
    void wellFormedFilesAreShownAndAskToProgram() throws Exception {
        for (int length : new int[] {1000, 1005}) {
            File f = Gui.binFile(dir, length, 0);
            browse(f);
            // The path appears only after the chooser closes and the file is checked, so it is
            // polled rather than read at once.
            Gui.waitUntil("the path of " + length, () -> path().equals(f.getAbsolutePath()));
            assertEquals(words.getLabelInstruction(Languages.INSTRUCTION_ENUM.PROGRAM), Gui.instruction(main));
        }
    }

    @Test
    void aWrongChecksumIsReportedAndAsksForAnotherFile() throws Exception {
        // A delta of 1 stores a tail that is one more than the real sum.
        browse(Gui.binFile(dir, 1000, 1));
        assertEquals("<html>" + words.getErrorAndWarning(Languages.WARNING_AND_ERROR.FILE_CHECKSUM_ERROR) + "</html>", Gui.closeErrorMessage());
        Gui.waitUntil("the instruction", () -> Gui.instruction(main).equals(words.getLabelInstruction(Languages.INSTRUCTION_ENUM.SELECT_A_FILE)));
        assertEquals("", path());
        // A file that does not exist must also be rejected, with false rather than an exception.
        assertFalse(main.blackController.checkBinFile(new File(dir, "missing.bin")));
    }
}

/*
 * Drives the Write job step by step. The test plays the device by calling writeFlash with each
 * device answer, and a Mockito SerialPort collects every byte the writer sends so it can be
 * checked and cleared. Because the test uses the window's own writer, each answer also updates the
 * panels, whose progress bar, explanation, instruction and button are checked.
 */
package it.dorbenex.ermes_downloader;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The Write job through the controller's own WriteFlashSupportClass and the panels, with a mock
 * port that gathers what is written to it.
 */
class WriteFlashTest {

    @TempDir
    File dir;
    private Main main;
    private WriteFlashSupportClass writer;
    private SerialPort port = mock(SerialPort.class);
    private ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private Languages words = new Languages(Languages.POSSIBLE_LANGUAGES.ENGLISH);

    @BeforeEach
    void start() throws Exception {
        main = Gui.start(Locale.ENGLISH);
        // Read by reflection so the test uses the same writer that the controller drives.
        writer = (WriteFlashSupportClass) Gui.controllerField(main, "writeFlashSupportClass");
        // Each write is appended to sent and reports every byte as written.
        when(port.writeBytes(any(byte[].class), anyInt())).thenAnswer(call -> {
            sent.write((byte[]) call.getArgument(0), 0, (int) call.getArgument(1));
            return call.getArgument(1);
        });
    }

    @AfterEach
    void stop() {
        main.dispose();
    }

    private String explanation() {
        return Gui.find(main.writeAndProgram, JLabel.class).get(0).getText();
    }

    private String takeSent() {
        // ISO-8859-1 maps each byte to one char, so the text commands compare as plain strings.
        String s = sent.toString(StandardCharsets.ISO_8859_1);
        sent.reset();
        return s;
    }

    /**
     * Starts the write and answers OK to each chunk; returns the data of the chunks sent.
     */
    private byte[] sendAllChunks(File f) throws Exception {
        assertTrue(writer.initWritePart(port, f.getAbsolutePath()));
        // Starting sends only the size line, ending in a newline; no chunk goes out until the
        // device answers.
        assertEquals("Write part " + f.length() + "\n", takeSent());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (data.size() < f.length()) {
            // Each "OK" makes the writer send one chunk: the data, then the little-endian sum of
            // its unsigned bytes.
            writer.writeFlash("OK", port);
            byte[] chunk = sent.toByteArray();
            sent.reset();
            int length = chunk.length - 4;
            // Chunks hold at most 256 bytes, so the 1005-byte file goes out as 256, 256, 256 and
            // 237 bytes.
            assertEquals(Math.min(256, f.length() - data.size()), length);
            int sum = 0;
            for (int i = 0; i < length; i++)
                sum += chunk[i] & 0xFF;
            for (int j = 0; j < 4; j++)
                assertEquals((byte) (sum >>> (8 * j)), chunk[length + j]);
            data.write(chunk, 0, length);
        }
        return data.toByteArray();
    }

    @Test
    void theImageGoesOutInChunksToVerifyOk() throws Exception {
        File f = Gui.binFile(dir, 1005, 0);
        // The chunk data, joined in order, must equal the file byte for byte.
        assertArrayEquals(Files.readAllBytes(f.toPath()), sendAllChunks(f));
        assertTrue(writer.isFlashWriting());
        assertFalse(Gui.find(main.writeAndProgram, JButton.class).get(0).isEnabled());

        // Each verify stage changes only the explanation, and the writer sends nothing in reply.
        String[] stages = {"Start chk ver", "Start head tail", "BCA update"};
        Languages.EXPLANATION_ENUM[] explanations = {Languages.EXPLANATION_ENUM.CHECKSUM, Languages.EXPLANATION_ENUM.HEAD_TAIL, Languages.EXPLANATION_ENUM.BCA};
        for (int i = 0; i < stages.length; i++) {
            writer.writeFlash(stages[i], port);
            assertEquals(words.getExplanation(explanations[i]), explanation());
        }
        assertEquals("", takeSent());

        writer.writeFlash("Verify ok", port);
        // "Verify ok" is answered with "Proc end", ends the write and completes the progress bar.
        assertEquals("Proc end", takeSent());
        assertFalse(writer.isFlashWriting());
        assertEquals(100, Gui.find(main.writeAndProgram, JProgressBar.class).get(0).getValue());
        assertEquals(words.getExplanation(Languages.EXPLANATION_ENUM.DONE), explanation());
        assertEquals(words.getLabelInstruction(Languages.INSTRUCTION_ENUM.PROGRAM_OK), Gui.instruction(main));
    }

    @Test
    void noFileStartsNoWrite() {
        // An empty path must start nothing and send nothing.
        assertFalse(writer.initWritePart(port, ""));
        assertFalse(writer.isFlashWriting());
        assertEquals("", takeSent());
    }

    @Test
    void aChunkChecksumErrorIsReported() throws Exception {
        assertTrue(writer.initWritePart(port, Gui.binFile(dir, 1000, 0).getAbsolutePath()));
        writer.writeFlash("OK", port);
        // Run on another thread because the error dialog is modal and would block the caller,
        // while the test must find and close it.
        new Thread(() -> writer.writeFlash("CKE", port)).start();
        assertEquals("<html>" + words.getErrorAndWarning(Languages.WARNING_AND_ERROR.ERROR_PROGRAMMING) + "</html>", Gui.closeErrorMessage());
        assertFalse(writer.isFlashWriting());
        assertTrue(Gui.find(main.writeAndProgram, JButton.class).get(0).isEnabled());
        // After the error the button is enabled again, so a new write can be started.
        assertEquals(words.getExplanation(Languages.EXPLANATION_ENUM.DATA_ERROR), explanation());
    }

    @Test
    void aWrongVerifyIsReported() throws Exception {
        sendAllChunks(Gui.binFile(dir, 1000, 0));
        new Thread(() -> writer.writeFlash("Verify wrong", port)).start();
        assertEquals("<html>" + words.getErrorAndWarning(Languages.WARNING_AND_ERROR.ERROR_PROGRAMMING) + "</html>", Gui.closeErrorMessage());
        assertFalse(writer.isFlashWriting());
        // A failed verify must not be answered with "Proc end".
        assertEquals("", takeSent());
    }
}

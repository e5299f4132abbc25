/*
 * Streams a binary file to a serial-attached device in a request/response loop and shows each step
 * on the WriteAndProgram panel. initWritePart opens the file, sends the write command with the
 * file's length and sets isFlashWriting. After that, each device reply is passed to writeFlash. On
 * every OK reply it sends the next checksummed chunk, and it maps the verification replies onto
 * the progress bar and the explanation label. byteRead, byteToRead, the open stream and the chunk
 * buffer are shared between these calls, so initWritePart must succeed before writeFlash receives
 * an OK.
 */
package it.dorbenex.ermes_downloader;

import com.fazecast.jSerialComm.SerialPort;

import it.dorbenex.ermes_downloader.views.WriteAndProgram;

import java.io.File;
import java.io.FileInputStream;

public class WriteFlashSupportClass {

    /**
     * Largest chunk sent per OK reply; the last chunk is whatever remains, so a 600-byte file goes
     * out as 256, 256 and 88 bytes.
     */
    private static final int CHUNK_MEMORY_READING = 256;
    FileInputStream bin_file_stream = null;
    /**
     * Blocks a second start while a transfer runs; it is set by initWritePart and cleared by a
     * checksum error, a failed verification or a successful verification.
     */
    private boolean isFlashWriting = false;
    private int byteRead;
    private int byteToRead;
    /**
     * Holds the current chunk's payload followed by its 4 checksum bytes; it is rebuilt on every
     * OK reply.
     */
    private byte file_chunk_buffer[];

    private WriteAndProgram writeAndProgram;
    private BlackController blackController;

    public WriteFlashSupportClass(WriteAndProgram writeAndProgram, BlackController blackController) {
        this.writeAndProgram = writeAndProgram;
        this.blackController = blackController;
    }

    public boolean initWritePart(SerialPort serialPort, String filename) {
        System.out.println("try to start write flash");

        // A second call during a transfer is refused, so the shared stream and counters are not
        // reset partway through.
        if (isFlashWriting) {
            System.out.println("Error, write flash routine is active");
            return false;
        }

        writeAndProgram.setProgressBar(0, 5);

        try {
            File file = new File(filename);
            // The file length is what the device is told to expect, and the transfer ends when
            // byteRead reaches it.
            byteToRead = (int) file.length();
            bin_file_stream = new FileInputStream(file);
        } catch (Exception e) {
            bin_file_stream = null;
            System.out.println("Error opening ciccioBin");
            return false;
        }

        byteRead = 0;
        isFlashWriting = true;
        // The write command carries the total byte count; the device's replies then drive
        // writeFlash.
        String mex = CommProtocol.WRITE_PART_COMMAND + " " + byteToRead + "\n";
        serialPort.writeBytes(mex.getBytes(), mex.length());
        writeAndProgram.enableComponents(false);
        writeAndProgram.setExplanation(blackController.getLanguage().getExplanation(Languages.EXPLANATION_ENUM.PROGRAMMING));
        return true;
    }

    public boolean isFlashWriting() {
        return isFlashWriting;
    }

    private boolean readPartOfFileAndChecksum() {
        boolean retval = false;
        try {
            int i;
            byte[] b = new byte[CHUNK_MEMORY_READING];
            // At end of stream read returns -1; clamping it to 0 leaves byteRead unchanged and
            // builds a chunk holding only a zero checksum.
            int byteReadInCycle = Math.max(bin_file_stream.read(b), 0);
            byteRead += byteReadInCycle;

            // The stream is closed once the counted bytes match the file length, and the return
            // value reports this.
            if (byteRead == byteToRead) {
                bin_file_stream.close();
                System.out.println("finished sending data to flash");
                retval = true;
            }

            file_chunk_buffer = new byte[byteReadInCycle + 4];
            long checksum = 0;
            for (i = 0; i < byteReadInCycle; i++) {
                file_chunk_buffer[i] = b[i];
                // Bytes are summed as unsigned values 0..255; a full chunk sums to at most 256 *
                // 255 = 65280, so the upper two appended bytes stay zero.
                checksum += Byte.toUnsignedInt(b[i]);
            }
            System.out.println("checksum for buffer: " + checksum);
            // Example: chunk bytes 0x01 and 0xFF sum to 256, which is appended as 00 01 00 00.
            for (int j = i; j < i + 4; j++) {//append checksum, little endian
                file_chunk_buffer[j] = (byte) (checksum & 0xFF);
                checksum /= 256;
            }
        } catch (Exception e) {
            // Nothing new was read, so nothing is sent.
            file_chunk_buffer = new byte[0];
        }
        return retval;
    }

    public void writeFlash(String answer, SerialPort serialPort) {
        // The branches test substrings in this order, so a reply containing more than one marker
        // is handled by the first one that matches.
        if (answer.contains(CommProtocol.DATA_CKS_ERR)) {
            System.out.println("received CKE");
            isFlashWriting = false;
            // A failure to close is ignored because the transfer is being abandoned; the button is
            // re-enabled next.
            try {
                bin_file_stream.close();
            } catch (Exception e) {
            }
            writeAndProgram.enableComponents(true);
            writeAndProgram.setExplanation(blackController.getLanguage().getExplanation(Languages.EXPLANATION_ENUM.DATA_ERROR));
            ErrorMessage errorBox = new ErrorMessage(blackController.getMainForm(), true,
                    blackController.getLanguage().getErrorAndWarning(Languages.WARNING_AND_ERROR.ERROR_PROGRAMMING), blackController.getLanguage());
            errorBox.setLocationRelativeTo(null);
            errorBox.setVisible(true);
        } else if (answer.contains(CommProtocol.GENERAL_OK_ANSWER)) {
            // Each "OK" from the device pulls exactly one more chunk.
            readPartOfFileAndChecksum();
            serialPort.writeBytes(file_chunk_buffer, file_chunk_buffer.length);

            System.out.println("sent " + byteRead + "/" + byteToRead + " ( " + ((float) byteRead * 100) / byteToRead + " % )");
            // Progress is measured against byteToRead + 4 so that each of the four verification
            // replies adds one step. For a 1000-byte file the last chunk shows 1000 * 100 / 1004 =
            // 99, and VERIFICATION_OK brings it to 100.
            writeAndProgram.setProgressBar(byteRead, byteToRead + 4);
        } else if (answer.contains(CommProtocol.VERIFICATION_CHK)) {
            System.out.println("Verification chk");
            writeAndProgram.setProgressBar(byteRead + 1, byteToRead + 4);
            writeAndProgram.setExplanation(blackController.getLanguage().getExplanation(Languages.EXPLANATION_ENUM.CHECKSUM));
        } else if (answer.contains(CommProtocol.VERIFICATION_HEAD_TAIL)) {
            System.out.println("Verification head tail");
            writeAndProgram.setProgressBar(byteRead + 2, byteToRead + 4);
            writeAndProgram.setExplanation(blackController.getLanguage().getExplanation(Languages.EXPLANATION_ENUM.HEAD_TAIL));
        } else if (answer.contains(CommProtocol.VERIFICATION_UPD_BCA)) {
            System.out.println("Verification upd bca");
            writeAndProgram.setProgressBar(byteRead + 3, byteToRead + 4);
            writeAndProgram.setExplanation(blackController.getLanguage().getExplanation(Languages.EXPLANATION_ENUM.BCA));
        } else if (answer.contains(CommProtocol.VERIFICATION_OK)) {
            System.out.println("Verification succeed");
            writeAndProgram.setProgressBar(byteRead + 4, byteToRead + 4);
            writeAndProgram.setExplanation(blackController.getLanguage().getExplanation(Languages.EXPLANATION_ENUM.DONE));
            // Clearing the flag here lets initWritePart start a new transfer; the end-of-procedure
            // message follows.
            isFlashWriting = false;
            blackController.getDescriptionPanel().setInstruction(Languages.INSTRUCTION_ENUM.PROGRAM_OK);
            String mex = CommProtocol.PROCEDURE_END;
            serialPort.writeBytes(mex.getBytes(), mex.length());
        } else if (answer.contains(CommProtocol.VERIFICATION_WRONG)) {
            System.out.println("Verification wrong");
            isFlashWriting = false;
            ErrorMessage errorBox = new ErrorMessage(blackController.getMainForm(), true,
                    blackController.getLanguage().getErrorAndWarning(Languages.WARNING_AND_ERROR.ERROR_PROGRAMMING), blackController.getLanguage());
            errorBox.setLocationRelativeTo(null);
            errorBox.setVisible(true);
        }
    }

}

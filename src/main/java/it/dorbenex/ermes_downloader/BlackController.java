/*
 * Drives a Swing front end for flashing a serial device. It scans the serial ports for the device
 * and follows its reconnect handshake, checks a firmware file's trailing checksum, and then passes
 * the open port to WriteFlashSupportClass for writing. Progress is kept in the volatile
 * connect_phase, which the scan thread, the serial listener thread, the reopen thread and the
 * Swing timer all read and write. The usual path is SEARCH_FOR_PORT, then FOUND_PORT on ERM_MAIN,
 * WAITING_PORT_DISCONNECT on ERM_REOPEN, REOPEN_PORT on disconnect, WAITING_BOOTLOADER once
 * reopened and READY after an identify request; an ERM_BTL reply goes straight to READY. The four
 * panel setters and updateLanguage() must run before a search, because the listener and the UI
 * steps use them.
 */
package it.dorbenex.ermes_downloader;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import it.dorbenex.ermes_downloader.views.DescriptionPanel;
import it.dorbenex.ermes_downloader.views.HeaderPanel;
import it.dorbenex.ermes_downloader.views.PathSelector;
import it.dorbenex.ermes_downloader.views.WriteAndProgram;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

public class BlackController {

    private Main mainForm;
    private SerialPort serialPort=null;
    private HeaderPanel headerPanel;
    private WriteAndProgram writeAndProgram;
    private PathSelector pathSelector;
    private DescriptionPanel descriptionPanel;
    /**
     * Applied to each port before opening during the scan, and again after a reopen.
     */
    private static final int BAUDRATE = 115200;
    private enum Connect_phases {IDLE, SEARCH_FOR_PORT, FOUND_PORT, WAITING_PORT_DISCONNECT, REOPEN_PORT, WAITING_BOOTLOADER, READY};
    /**
     * Volatile because the scan loop polls this field while the listener thread changes it;
     * without it the loop might not see a reply and would wait out the full timeout.
     */
    private volatile Connect_phases connect_phase=Connect_phases.IDLE;
    /**
     * Filled from tagged replies and kept across later calls; both are shown together as the port
     * name.
     */
    private String deviceDesc, deviceSN;
    /**
     * Milliseconds to wait for a reply on each port; it also scales the progress bar, so 3 ports
     * give a 3000 ms total.
     */
    private static final int TIMEOUT_PORT_SCANNING=1000;
    private ExecutorService executor;
    private WriteFlashSupportClass writeFlashSupportClass;
    private Languages language;
    private Timer timer;

    /**
     * A Swing Timer calls this on the event thread when the 5 s bootloader wait runs out.
     */
    private ActionListener timerListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            timerExpired();
        }
    };

    public BlackController() {
        init();
    }

    /**
     * The frame becomes the owner of the error dialogs; the no-arg constructor leaves it null.
     */
    public BlackController(Main frame) {
        this.mainForm = frame;
        init();
    }

    public void setHeaderPanel(HeaderPanel headerPanel) {
        this.headerPanel = headerPanel;
    }

    public void setDescriptionPanel(DescriptionPanel descriptionPanel) {
        this.descriptionPanel=descriptionPanel;
    }

    public void setWriteAndProgram(WriteAndProgram writeAndProgram) {
        this.writeAndProgram = writeAndProgram;
        // Controls stay disabled until a device is connected. The flash helper is created here,
        // and the serial listener calls it on every data event, so this setter must run before any
        // port is opened.
        this.writeAndProgram.enableComponents(false);
        writeFlashSupportClass=new WriteFlashSupportClass(writeAndProgram, this);
    }

    public void setPathSelector(PathSelector pathSelector) {
        this.pathSelector=pathSelector;
    }

    public void updateLanguage() {
        // Only the first call picks a language: Italian if the default locale's language is "it",
        // otherwise English. Later calls do nothing.
        if(this.language==null) {
            Locale currentLocale = Locale.getDefault();
            if (currentLocale.getLanguage().equals("it"))
                language = new Languages(Languages.POSSIBLE_LANGUAGES.ITALIAN);
            else
                language = new Languages(Languages.POSSIBLE_LANGUAGES.ENGLISH);
            this.descriptionPanel.updateLanguage();
            this.writeAndProgram.updateLanguage();
            this.pathSelector.updateLanguage();
            this.headerPanel.updateLanguage();
        }
    }

    public void updateLanguage(int index) {
        // Matches the index against the enum ordinals. An index with no match changes nothing. The
        // call changes the existing Languages object, so updateLanguage() must have run first.
        for(Languages.POSSIBLE_LANGUAGES lang : Languages.POSSIBLE_LANGUAGES.values())
            if(lang.ordinal() == index ) {
                this.language.setLanguage(lang);
                this.descriptionPanel.updateLanguage();
                this.writeAndProgram.updateLanguage();
                this.pathSelector.updateLanguage();
                this.headerPanel.updateLanguage();
                return;
        }
    }

    public boolean checkBinFile(File f) {
        int checksumCalcul=0, checksumOnFile=0;
        try {
            // Apri il file per leggere byte
            FileInputStream inputStream = new FileInputStream(f);
            // The file is read in 4-byte chunks, and the checksum is 4 bytes wide.
            int filePartSize = 4;
            byte[] b = new byte[filePartSize], b_old = new byte[filePartSize];
            // Sums every byte as unsigned. b_old keeps the last 4 bytes read, in file order, which
            // are taken to be the trailing 4-byte checksum.
            for (int byteRead = inputStream.read(b); byteRead > 0; byteRead = inputStream.read(b)) {
                for (int i = 0; i < byteRead; i++) {
                    int partInt = Byte.toUnsignedInt(b[i]);
                    // Int addition wraps, so for large files the sum and the stored value are
                    // compared modulo 2^32.
                    checksumCalcul += partInt;
                    // Shifts the window left by one and appends the new byte. For a file shorter
                    // than 4 bytes, the window keeps leading zeros.
                    System.arraycopy(b_old, 1, b_old, 0, filePartSize - 1);
                    b_old[filePartSize - 1] = b[i];
                }
            }
            inputStream.close();
            // the last 4 bytes hold the checksum: remove them from the sum and read them as a little-endian int

            for(int i=0;i<b_old.length;i++) {
                int partInt = Byte.toUnsignedInt(b_old[i]);
                checksumCalcul -= partInt;
                // Builds a little-endian value. For example, trailing bytes 78 56 34 12 give
                // 0x12345678. A file 01 02 03 06 00 00 00 sums to 12; removing the 6 leaves 6,
                // which equals the stored 6, so it passes.
                checksumOnFile |= partInt << i*8;
            }

            System.out.println("check on file: 0x"+String.format("%08X",checksumOnFile) + " calc: " + String.format("%08X", checksumCalcul));

            // On a mismatch the user sees an error and is sent back to choosing a file; on a match
            // the instruction moves on to programming.
            if( checksumCalcul != checksumOnFile) {
                ErrorMessage errorBox=new ErrorMessage(mainForm,true,language.getErrorAndWarning(Languages.WARNING_AND_ERROR.FILE_CHECKSUM_ERROR),language);
                errorBox.setLocationRelativeTo(null);
                errorBox.setVisible(true);
                descriptionPanel.setInstruction(Languages.INSTRUCTION_ENUM.SELECT_A_FILE);
            }
            else {
                descriptionPanel.setInstruction(Languages.INSTRUCTION_ENUM.PROGRAM);
            }

        }catch (Exception e) {
            // Any read failure, such as a missing file, returns false and leaves the instruction
            // unchanged.
            return false;
        }
        return checksumCalcul==checksumOnFile;
    }

    public Main getMainForm() {
        return mainForm;
    }

    public DescriptionPanel getDescriptionPanel() {
        return descriptionPanel;
    }

    public Languages getLanguage() {
        return language;
    }

    public void startProgram() {
        // Uses the port left open by the search, so a search must have reached READY first.
        writeFlashSupportClass.initWritePart(serialPort, pathSelector.getPath());
    }

    private void init() {

    }

    /**
     * Runs when no identify request came within 5 s of reopening, or when the port never reopened.
     * It resets the UI and the phase to IDLE.
     */
    private void timerExpired() {
        // Returns the UI to its pre-search state: cross shown, port name cleared, write controls
        // disabled and the search button enabled again.
        ErrorMessage errorBox=new ErrorMessage(mainForm,true, language.getErrorAndWarning(Languages.WARNING_AND_ERROR.BOOTLOADER_NOT_CONNECTED),language);
        errorBox.setLocationRelativeTo(null);
        errorBox.setVisible(true);
        headerPanel.hideTickCross();
        headerPanel.setPortName("");
        writeAndProgram.enableComponents(false);
        descriptionPanel.setInstruction(Languages.INSTRUCTION_ENUM.CONNECT_AND_SEARCH);
        writeAndProgram.setExplanation("");
        headerPanel.setSearchSerialPortButton(true);
        headerPanel.setCross();
        connect_phase = Connect_phases.IDLE;
    }

    /**
     * After the device drops the port to reboot, the port can take time to come back. This tries
     * up to 10 times, 300 ms apart, which is about 3 s at worst. If none succeeds, the search ends
     * as on a bootloader timeout.
     */
    private void executeReopenPort() {
        System.out.println("Running executeReopenPort");
        // Runs on a new single-thread executor so that the listener thread returns at once.
        // shutdown() only stops new tasks; the queued task still runs.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int MAX_RETRIES=10;
                int RETRY_DELAY_MS=300;

                for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
                    // Closes a half-open handle so that each attempt starts from a closed port.
                    if (serialPort.isOpen()) {
                        serialPort.closePort();
                        System.out.println("Port closed");
                    }

                    if (serialPort.openPort()) {
                        System.out.println("Port reopened");

                        serialPort.setBaudRate(BAUDRATE);
                        // The listener was removed when the disconnect was handled, so it must be
                        // attached again to get the bootloader's data.
                        serialPort.addDataListener(serialPortListener);

                        connect_phase = Connect_phases.WAITING_BOOTLOADER;
                        // Stops any earlier timer so that only one 5 s wait is active;
                        // searchEnded() stops this one when the identify request arrives.
                        if(timer!=null)
                            timer.stop();
                        /* set timer...
                         * if the timer expires, bootloader was not responding.
                         */
                        timer=new Timer(5000,timerListener);
                        timer.setRepeats(false);
                        timer.start();

                        break;
                    }

                    System.out.println("Failed to reopen port, retrying...");
                    try {
                        TimeUnit.MILLISECONDS.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // The phase is still REOPEN_PORT only if no attempt opened the port, including
                // after an interrupt, so the failure is reported the same way as a timeout.
                if (connect_phase == Connect_phases.REOPEN_PORT)
                    timerExpired();
            }
        });
        executor.shutdown();

    }

    public void executeSearchRoutine() {
        // Write and path controls stay disabled while the scan runs in the background.
        this.writeAndProgram.enableComponents(false);
        this.pathSelector.enableComponents(false);
        executor= Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Closes a port left open by an earlier search before the list is scanned again.
                if(serialPort != null) {
                    if (serialPort.isOpen())
                        serialPort.closePort();
                }
                headerPanel.hideTickCross();
                headerPanel.setSearchSerialPortButton(false);
                SerialPort[] list = SerialPort.getCommPorts();
                // With no ports, the search ends here. The error is shown, and the path selector
                // stays disabled.
                if(list.length==0) {
                    System.out.println("No port found");
                    headerPanel.setPortName("");
                    headerPanel.setSearchSerialPortButton(true);
                    headerPanel.setCross();
                    ErrorMessage errorBox=new ErrorMessage(mainForm,true,language.getErrorAndWarning(Languages.WARNING_AND_ERROR.NO_PORT_FOUND),language);
                    errorBox.setLocationRelativeTo(null);
                    errorBox.setVisible(true);
                    return;
                }
                long initialTime, startTime, runningTime;
                headerPanel.setPortName("...");
                headerPanel.invalidate();

                //set progress bar

                int totalPossibleTime= TIMEOUT_PORT_SCANNING * list.length;
                initialTime = Calendar.getInstance().getTimeInMillis();
                connect_phase = Connect_phases.SEARCH_FOR_PORT;
                for(int i=0; i<list.length; i++) {
                    serialPort=list[i];
                    serialPort.setBaudRate(BAUDRATE);
                    System.out.println("Trying " + serialPort.getDescriptivePortName() + " over "+ list.length+ " port/s available");
                    System.out.println("getPortDescription: " + serialPort.getPortDescription());
                    descriptionPanel.setText(language.getStrScanning() + " " + serialPort.getDescriptivePortName());
                    try {
                        // Sent with CRLF; the listener handles any reply, and this thread only
                        // watches connect_phase.
                        String cmd=CommProtocol.IDENTITY_QUESTION_TO_DEVICE + " " + CommProtocol.REBOOT_PARAMETER + "\r\n";
                        serialPort.openPort();
                        serialPort.addDataListener(serialPortListener);
                        serialPort.writeBytes(cmd.getBytes(), cmd.length());
                        startTime = runningTime = Calendar.getInstance().getTimeInMillis();
                        // Polls every 10 ms for up to TIMEOUT_PORT_SCANNING and leaves early once
                        // the listener moves the phase away from SEARCH_FOR_PORT.
                        while(runningTime-startTime<TIMEOUT_PORT_SCANNING)
                            if(connect_phase == Connect_phases.SEARCH_FOR_PORT) {
                                runningTime = Calendar.getInstance().getTimeInMillis();

                                // Elapsed time since the whole scan began, over the total budget.
                                // For example, 1500 ms into a 3-port scan fills half of 3000.
                                headerPanel.setProgressBar((int) (Calendar.getInstance().getTimeInMillis() - initialTime), totalPossibleTime);

                                try {
                                    TimeUnit.MILLISECONDS.sleep(10);
                                } catch (Exception e) {

                                }
                            } else {
                                break;
                            }
                        // Any later phase counts as found, including WAITING_PORT_DISCONNECT,
                        // which a reply holding both ERM_MAIN and ERM_REOPEN sets without passing
                        // through FOUND_PORT. The port then stays open for the handshake;
                        // otherwise it is closed before the next port is tried.
                        if(connect_phase.ordinal() >= Connect_phases.FOUND_PORT.ordinal()) {
                            break;
                        } else {
                            serialPort.closePort();
                        }
                    } catch (Exception e) {
                        // A failure on one port is printed, and the scan goes on with the next
                        // port.
                        System.out.println("Error");
                    }
                }
                // Still SEARCH_FOR_PORT means no port answered within its timeout.
                if(connect_phase == Connect_phases.SEARCH_FOR_PORT) {
                    System.out.println("No device found");
                    descriptionPanel.setInstruction(Languages.INSTRUCTION_ENUM.NO_DEVICE_FOUND);
                    headerPanel.setPortName("");
                    headerPanel.setSearchSerialPortButton(true);
                    headerPanel.setCross();
                }
                pathSelector.enableComponents(true);
            }
        });
        executor.shutdown();
    }

    private void setPortName() {
        // The port's own description is used only while no tagged description has arrived; a
        // missing serial number shows as empty.
        if (deviceDesc == null)
            deviceDesc=serialPort.getPortDescription();
        if (deviceSN == null)
            deviceSN="";
        // HTML lets the label show the description and the serial number on two lines.
        headerPanel.setPortName("<html>" + deviceDesc + "<br>" + deviceSN + "</html>");
    }

    private void setDeviceDesc(String received) {
        int startIndex = received.indexOf(CommProtocol.DEVICE_DESCRIPTION_TAG);
        // The closing tag is made by turning "<" into "</", so "<desc>" becomes "</desc>". For
        // "x<desc>ABC</desc>", the start index is 1 + 6 = 7, the end index is 10, and the result
        // is "ABC".
        int endIndex = received.indexOf(CommProtocol.DEVICE_DESCRIPTION_TAG.replace("<","</"));

        // Both tags must appear in the same received chunk and in order; otherwise the old value
        // stays, but the label is still refreshed.
        if(startIndex != -1 && endIndex != -1 && endIndex > startIndex ) {
            startIndex += CommProtocol.DEVICE_DESCRIPTION_TAG.length();
            deviceDesc = received.substring(startIndex, endIndex);
        }
        setPortName();
    }

    private void setDeviceSN(String received) {
        int startIndex = received.indexOf(CommProtocol.DEVICE_SERIALNUMBER_TAG);
        int endIndex = received.indexOf(CommProtocol.DEVICE_SERIALNUMBER_TAG.replace("<","</"));

        if(startIndex != -1 && endIndex != -1 && endIndex > startIndex ) {
            startIndex += CommProtocol.DEVICE_SERIALNUMBER_TAG.length();
            deviceSN = received.substring(startIndex, endIndex);
        }
        setPortName();
    }

    private void searchEnded() {
        // Stops the bootloader timer so that a successful connection is not followed by a timeout
        // error.
        if(timer!=null)
            timer.stop();
        headerPanel.setSearchSerialPortButton(true);
        headerPanel.setTick();
        writeAndProgram.enableComponents(true);
        descriptionPanel.setInstruction(Languages.INSTRUCTION_ENUM.SELECT_A_FILE);
        writeAndProgram.setExplanation("");
        connect_phase = Connect_phases.READY;
    }

    private final SerialPortDataListener serialPortListener = new SerialPortDataListener() {
        @Override
        public int getListeningEvents() {
            // Besides data, the listener also gets disconnects, which drive the reopen step, and
            // break interrupts, which are ignored below.
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE|SerialPort.LISTENING_EVENT_BREAK_INTERRUPT|SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            int event_type=event.getEventType();

            // Only a disconnect that the device announced starts a reopen; other disconnects fall
            // through and are dropped by the next check.
            if(connect_phase == Connect_phases.WAITING_PORT_DISCONNECT && event_type == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                connect_phase=Connect_phases.REOPEN_PORT;
                // Detaches the listener from the dropped port so that the reopen task can register
                // it again.
                serialPort.removeDataListener();
                System.out.println("launching executeReopenPort");
                executeReopenPort();
            }
            if(event_type!=SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
                return;
            // Reads only the bytes available right now, so a message can be split across events,
            // and each check below sees one chunk.
            byte[] newData=new byte[serialPort.bytesAvailable()];
            serialPort.readBytes(newData, newData.length);
            String received=new String(newData);
            System.out.println("received >" + received + "<");

            // While a flash write is running, all data goes to the flash helper and skips the
            // identification checks.
            if(writeFlashSupportClass.isFlashWriting()) {
                writeFlashSupportClass.writeFlash(received, serialPort);
                return;
            } else {
                if(received.contains(CommProtocol.DEVICE_DESCRIPTION_TAG))
                    setDeviceDesc(received);
                if(received.contains(CommProtocol.DEVICE_SERIALNUMBER_TAG))
                    setDeviceSN(received);
                // The device announces that it will drop the port. This is handled in any phase,
                // so the next disconnect event starts the reopen.
                if(received.contains(CommProtocol.REOPEN_COMMAND_FROM_DEVICE)) {
                    System.out.println("received " +  CommProtocol.REOPEN_COMMAND_FROM_DEVICE);
                    connect_phase=Connect_phases.WAITING_PORT_DISCONNECT;
                }

                if(connect_phase == Connect_phases.SEARCH_FOR_PORT ) {
                    // The main firmware answered, which ends the scan loop. The connection then
                    // completes through the reopen handshake.
                    if (received.contains(CommProtocol.IDENTITY_ANSWER_FROM_DEVICE)) {
                        System.out.println("found " + CommProtocol.IDENTITY_ANSWER_FROM_DEVICE);
                        headerPanel.setProgressBar(1, 1);
                        writeAndProgram.setExplanation(language.getExplanation(Languages.EXPLANATION_ENUM.WAITING_FOR_BOOTLOADER));
                        connect_phase=Connect_phases.FOUND_PORT;
                    } else if (received.contains(CommProtocol.IDENTITY_ANSWER_FROM_BOOTLOADER)) {
                        System.out.println("found " + CommProtocol.IDENTITY_ANSWER_FROM_BOOTLOADER);
                        headerPanel.setProgressBar(1, 1);
                        deviceDesc="ERMES BOOTLOADER";
                        setPortName();
                        searchEnded();
                    }
                }
                // Every identify request gets a reply, but only in WAITING_BOOTLOADER does it end
                // the search.
                if(received.contains(CommProtocol.IDENTITY_QUESTION_FROM_DEVICE)){
                    System.out.println("sending answer: " + CommProtocol.IDENTITY_ANSWER_TO_DEVICE);
                    String mex = CommProtocol.IDENTITY_ANSWER_TO_DEVICE;
                    serialPort.writeBytes(mex.getBytes(), mex.length());
                    if(connect_phase == Connect_phases.WAITING_BOOTLOADER)
                        searchEnded();
                }
            }
        }
    };
}

/*
 * Holds the chosen language and returns each user-visible string in it. The three enum-keyed
 * tables are read with the enum value's ordinal as the row and the language's ordinal as the
 * column, while the fixed labels choose between two literals through text. A change made with
 * setLanguage affects only later lookups; strings already returned stay as they were.
 */
package it.dorbenex.ermes_downloader;

/**
 * Every text that the program shows, in each of POSSIBLE_LANGUAGES. Each table below has one row
 * per value of its enum, in the enum's order, and one column per language, in POSSIBLE_LANGUAGES
 * order.
 */
public class Languages {

    /**
     * This order is the column order of every table: ITALIAN is column 0, ENGLISH column 1.
     */
    public enum POSSIBLE_LANGUAGES {ITALIAN, ENGLISH};
    /**
     * Rows of WARNINGS_AND_ERRORS follow this order. Reordering a value without moving its row
     * returns the wrong message, and a value with no row throws ArrayIndexOutOfBoundsException.
     */
    public enum WARNING_AND_ERROR {FILE_CHECKSUM_ERROR, BOOTLOADER_NOT_CONNECTED, NO_PORT_FOUND, ERROR_PROGRAMMING};
    public enum INSTRUCTION_ENUM {CONNECT_AND_SEARCH, SELECT_A_FILE, PROGRAM, NO_DEVICE_FOUND, PROGRAM_OK};
    public enum EXPLANATION_ENUM {WAITING_FOR_BOOTLOADER, PROGRAMMING, DATA_ERROR, CHECKSUM, HEAD_TAIL, BCA, DONE};

    /**
     * For example, NO_PORT_FOUND has ordinal 2 and ENGLISH has ordinal 1, so the lookup gives "No
     * serial port found".
     */
    private static final String[][] WARNINGS_AND_ERRORS = {
        {"Il checksum del file è errato", "The file checksum is wrong"},
        {"Il bootloader non risponde", "The bootloader does not answer"},
        {"Nessuna porta seriale trovata", "No serial port found"},
        {"Errore durante la programmazione", "Error while programming"}
    };

    /**
     * These entries already carry html tags so the instruction label can break the long lines. The
     * rows follow INSTRUCTION_ENUM order.
     */
    private static final String[][] INSTRUCTIONS = {
        {"<html>Spegni il dispositivo, collegalo al PC, accendilo e premi il bottone sopra</html>",
            "<html>Switch the device off, connect it to the PC, switch it on and press the button above</html>"},
        {"<html>Seleziona un file .bin con il bottone sotto</html>", "<html>Select a .bin file with the button below</html>"},
        {"<html>Premi \"Scrivi in flash\" per programmare il dispositivo</html>", "<html>Press \"Write to flash\" to program the device</html>"},
        {"<html>Nessun dispositivo trovato: controlla il collegamento e cerca di nuovo</html>",
            "<html>No device found: check the connection and search again</html>"},
        {"<html>Programmazione completata</html>", "<html>Programming done</html>"}
    };

    /**
     * The rows follow EXPLANATION_ENUM order, from WAITING_FOR_BOOTLOADER to DONE.
     */
    private static final String[][] EXPLANATIONS = {
        {"In attesa del bootloader...", "Waiting for the bootloader..."},
        {"Programmazione in corso...", "Programming..."},
        {"Errore nei dati inviati", "Error in the data sent"},
        {"Verifica del checksum...", "Checking the checksum..."},
        {"Verifica di testa e coda...", "Checking head and tail..."},
        {"Aggiornamento BCA...", "Updating BCA..."},
        {"Fatto", "Done"}
    };

    private POSSIBLE_LANGUAGES language;

    public Languages(POSSIBLE_LANGUAGES language) {
        this.language = language;
    }

    public void setLanguage(POSSIBLE_LANGUAGES language) {
        this.language = language;
    }

    public POSSIBLE_LANGUAGES getLanguage() {
        return language;
    }

    /**
     * Picks the text of the current language out of an Italian and an English one.
     */
    private String text(String italian, String english) {
        // Any value other than ITALIAN gets the English literal.
        return language == POSSIBLE_LANGUAGES.ITALIAN ? italian : english;
    }

    public String getErrorAndWarning(WARNING_AND_ERROR warning) {
        // A null warning or a null language throws NullPointerException at the ordinal call.
        return WARNINGS_AND_ERRORS[warning.ordinal()][language.ordinal()];
    }

    public String getLabelInstruction(INSTRUCTION_ENUM instruction) {
        return INSTRUCTIONS[instruction.ordinal()][language.ordinal()];
    }

    public String getExplanation(EXPLANATION_ENUM explanation) {
        return EXPLANATIONS[explanation.ordinal()][language.ordinal()];
    }

    public String getButtonScan() {
        return text("Cerca", "Search");
    }

    public String getLabelPortFound() {
        return text("Porta trovata:", "Port found:");
    }

    public String getButtonBrowse() {
        return text("Sfoglia", "Browse");
    }

    public String getButtonWrite() {
        return text("Scrivi in flash", "Write to flash");
    }

    public String getStrScanning() {
        return text("Scansione di", "Scanning");
    }

    public String getErrorTitle() {
        return text("Errore", "Error");
    }

    public String getButtonClose() {
        return text("Chiudi", "Close");
    }
}

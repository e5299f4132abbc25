package it.dorbenex.ermes_downloader;

import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks that the words of every panel follow the default locale at start and the language box
 * afterwards. A German locale, which is not in POSSIBLE_LANGUAGES, gives the English words; an
 * Italian one selects ITALIAN in the box. Choosing ENGLISH in the box rewords the panels at once.
 */
class StartTest {

    private static void assertWords(Main main, String search, String portFound, String browse, String write, String instruction) {
        assertEquals(search, Gui.find(main.headerPanel, JButton.class).get(0).getText());
        assertEquals(portFound, Gui.find(main.headerPanel, JLabel.class).get(0).getText());
        assertEquals(browse, Gui.find(main.pathSelector, JButton.class).get(0).getText());
        assertEquals(write, Gui.find(main.writeAndProgram, JButton.class).get(0).getText());
        // Only the start of the instruction is compared, because the full text is long; the actual
        // text is passed as the failure message.
        assertTrue(Gui.instruction(main).startsWith(instruction), Gui.instruction(main));
    }

    @Test
    void theLocaleWordsEveryPanelAndTheChoiceSwitchesThem() throws Exception {
        Main german = Gui.start(Locale.GERMAN);
        assertWords(german, "Search", "Port found:", "Browse", "Write to flash", "<html>Switch the device off");
        german.dispose();

        Main main = Gui.start(Locale.ITALIAN);
        assertEquals(Languages.POSSIBLE_LANGUAGES.ITALIAN, main.jComboLanguage.getSelectedItem());
        assertWords(main, "Cerca", "Porta trovata:", "Sfoglia", "Scrivi in flash", "<html>Spegni il dispositivo");

        // The selection is made on the event thread, so the box's listener has run by the time
        // invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> main.jComboLanguage.setSelectedItem(Languages.POSSIBLE_LANGUAGES.ENGLISH));
        assertWords(main, "Search", "Port found:", "Browse", "Write to flash", "<html>Switch the device off");
        main.dispose();
    }
}

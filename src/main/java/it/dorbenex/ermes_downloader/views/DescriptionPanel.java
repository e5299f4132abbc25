/*
 * Shows a single instruction label whose text is looked up in the controller's current language
 * whenever the instruction or the language changes.
 */
package it.dorbenex.ermes_downloader.views;

import it.dorbenex.ermes_downloader.BlackController;
import it.dorbenex.ermes_downloader.Languages;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DescriptionPanel extends JPanel {

    private Languages.INSTRUCTION_ENUM currentInstruction;
    private BlackController blackController;

    public DescriptionPanel() {
        initComponents();
    }

    public DescriptionPanel(BlackController blackController) {
        this.blackController = blackController;
        initComponents();
        // Set after initComponents, so the label keeps its hardcoded text until setInstruction or
        // updateLanguage runs. The no-arg constructor leaves both this field and blackController
        // unset, so updateLanguage needs the other constructor.
        currentInstruction = Languages.INSTRUCTION_ENUM.CONNECT_AND_SEARCH;
    }

    public void updateLanguage() {
        jLabelInstruction.setText(blackController.getLanguage().getLabelInstruction(currentInstruction));
    }

    public void setInstruction(Languages.INSTRUCTION_ENUM instr) {
        currentInstruction = instr;
        updateLanguage();
    }

    /**
     * Text set here is not stored; the next updateLanguage replaces it with the stored
     * instruction's text.
     */
    public void setText(String s) {
        jLabelInstruction.setText(s);
    }

    private void initComponents() {

        jLabelInstruction = new JLabel();

        setMinimumSize(new Dimension(300, 55));
        // Null layout: the label is placed by the absolute bounds set below.
        setLayout(null);

        jLabelInstruction.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        jLabelInstruction.setHorizontalAlignment(SwingConstants.LEFT);
        jLabelInstruction.setText("<html>Spegni il dispositivo, collegalo al PC, accendilo e premi il bottone sopra</html>");
        jLabelInstruction.setVerticalAlignment(SwingConstants.TOP);
        jLabelInstruction.setHorizontalTextPosition(SwingConstants.LEFT);
        add(jLabelInstruction);
        jLabelInstruction.setBounds(10, 10, 540, 40);
    }

    private JLabel jLabelInstruction;
}

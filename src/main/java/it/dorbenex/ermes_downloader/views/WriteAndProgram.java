/*
 * Holds the write-to-flash button, a percent progress bar and an explanation line. The button
 * calls the controller's startProgram. During a transfer the flash-writing code disables the
 * button, moves the bar and changes the explanation text, and it re-enables the button on a
 * checksum error.
 */
package it.dorbenex.ermes_downloader.views;

import it.dorbenex.ermes_downloader.BlackController;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class WriteAndProgram extends JPanel {

    private BlackController blackController;

    public WriteAndProgram() {
        initComponents();
    }

    public WriteAndProgram(BlackController blackController) {
        this.blackController = blackController;
        initComponents();
        // Clears the designer's placeholder text so the explanation line starts empty.
        setExplanation("");
    }

    /**
     * Lets the flash-writing code block a second start while a transfer runs.
     */
    public void enableComponents(boolean state) {
        jButtonWrite.setEnabled(state);
    }

    public void updateLanguage() {
        jButtonWrite.setText(blackController.getLanguage().getButtonWrite());
    }

    /**
     * Converts to percent with integer division: 1000 of 1004 gives 99; max must not be 0.
     */
    public void setProgressBar(int val, int max) {
        jProgressBarWrite.setValue(val * 100 / max);
    }

    public void setExplanation(String string) {
        jLabelExplanation.setText(string);
    }

    private void initComponents() {

        jProgressBarWrite = new JProgressBar();
        jButtonWrite = new JButton();
        jLabelExplanation = new JLabel();

        setLayout(null);
        add(jProgressBarWrite);
        jProgressBarWrite.setBounds(10, 10, 380, 30);

        jButtonWrite.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jButtonWrite.setText("Write to flash");
        jButtonWrite.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonWriteActionPerformed(evt);
            }
        });

        add(jButtonWrite);
        jButtonWrite.setBounds(400, 10, 140, 30);

        jLabelExplanation.setHorizontalAlignment(SwingConstants.LEFT);
        jLabelExplanation.setText("jLabel1");
        jLabelExplanation.setMaximumSize(new Dimension(4144, 1644));
        jLabelExplanation.setMinimumSize(new Dimension(1, 1));
        jLabelExplanation.setPreferredSize(new Dimension(1, 1));
        add(jLabelExplanation);
        jLabelExplanation.setBounds(10, 50, 530, 20);
    }

    /**
     * Depends on the controller passed to the second constructor; with the no-arg constructor this
     * field is null.
     */
    private void jButtonWriteActionPerformed(ActionEvent evt) {
        blackController.startProgram();
    }

    private javax.swing.JButton jButtonWrite;
    private javax.swing.JLabel jLabelExplanation;
    private javax.swing.JProgressBar jProgressBarWrite;
}

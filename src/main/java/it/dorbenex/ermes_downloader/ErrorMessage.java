/*
 * Builds a small dialog with null layout, whose label shows the given message and whose one button
 * disposes it. The Languages object is stored before initComponents runs, because the title and
 * the button text are read from it there.
 */
package it.dorbenex.ermes_downloader;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Shows one error or warning and a button that closes it. The Languages given words the dialog's
 * own title and button.
 */
public class ErrorMessage extends JDialog {

    private Languages language;

    public ErrorMessage(Main parent, boolean modal, String message, Languages language) {
        super(parent, modal);
        this.language = language;
        initComponents();
        // Wrapping in html lets the label break a long message over lines inside its 380 by 50 box
        // instead of cutting it. Tests compare against this wrapped text.
        jLabelMessage.setText("<html>" + message + "</html>");
    }

    private void initComponents() {

        jLabelMessage = new JLabel();
        jButtonClose = new JButton();

        setTitle(language.getErrorTitle());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        // With no layout manager, each component keeps the bounds set below, inside the 400 by 150
        // size set at the end.
        getContentPane().setLayout(null);

        jLabelMessage.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jLabelMessage.setHorizontalAlignment(SwingConstants.CENTER);
        getContentPane().add(jLabelMessage);
        jLabelMessage.setBounds(10, 10, 380, 50);

        jButtonClose.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jButtonClose.setText(language.getButtonClose());
        jButtonClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // dispose closes the dialog the same way as the window's close box, given
                // DISPOSE_ON_CLOSE above.
                dispose();
            }
        });
        getContentPane().add(jButtonClose);
        jButtonClose.setBounds(140, 70, 120, 30);

        setSize(400, 150);
    }

    private JLabel jLabelMessage;
    private JButton jButtonClose;
}

/*
 * Builds the window, hands its four panels to one controller and keeps a language box in step with
 * that controller. The controller is made first because each panel takes it in its constructor.
 * The panels are then registered with it, the language is set from the default locale, and only
 * then is the box selected and its listener attached. Started from main, the whole window is built
 * on the Swing event thread.
 */
package it.dorbenex.ermes_downloader;

import it.dorbenex.ermes_downloader.views.DescriptionPanel;
import it.dorbenex.ermes_downloader.views.HeaderPanel;
import it.dorbenex.ermes_downloader.views.PathSelector;
import it.dorbenex.ermes_downloader.views.WriteAndProgram;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;

/**
 * The program's window: the four panels of views/, top to bottom, joined by one BlackController,
 * and the language choice.
 */
public class Main extends JFrame {

    /**
     * These fields are package-private, so tests in this package reach the controller and the
     * panels directly.
     */
    BlackController blackController;
    HeaderPanel headerPanel;
    DescriptionPanel descriptionPanel;
    PathSelector pathSelector;
    WriteAndProgram writeAndProgram;
    JComboBox<Languages.POSSIBLE_LANGUAGES> jComboLanguage;

    public Main() {
        // Made before initComponents because every panel built there is given this reference,
        // which would otherwise still be null.
        blackController = new BlackController(this);
        initComponents();
        // The setters run after initComponents, once the panels exist; calling them earlier would
        // pass the controller null.
        blackController.setHeaderPanel(headerPanel);
        blackController.setDescriptionPanel(descriptionPanel);
        blackController.setPathSelector(pathSelector);
        blackController.setWriteAndProgram(writeAndProgram);
        // Picks the language from the default locale; the choice below changes it later.
        blackController.updateLanguage();
        // Selecting before the listener is added keeps this initial selection from calling
        // updateLanguage(int).
        jComboLanguage.setSelectedItem(blackController.getLanguage().getLanguage());
        jComboLanguage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The box is filled from POSSIBLE_LANGUAGES.values(), so the selected index equals
                // the language's ordinal, for example 1 for ENGLISH.
                blackController.updateLanguage(jComboLanguage.getSelectedIndex());
            }
        });
    }

    private void initComponents() {

        headerPanel = new HeaderPanel(blackController);
        descriptionPanel = new DescriptionPanel(blackController);
        pathSelector = new PathSelector(blackController);
        writeAndProgram = new WriteAndProgram(blackController);
        jComboLanguage = new JComboBox<>(Languages.POSSIBLE_LANGUAGES.values());

        setTitle("Ermes downloader");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setResizable(false);
        // The panels are placed by hand at y 5, 95, 150 and 200, with the language box at 285.
        // pack then sizes the frame to the 560 by 320 content set below.
        getContentPane().setLayout(null);

        getContentPane().add(headerPanel);
        headerPanel.setBounds(5, 5, 550, 90);
        getContentPane().add(descriptionPanel);
        descriptionPanel.setBounds(5, 95, 550, 55);
        getContentPane().add(pathSelector);
        pathSelector.setBounds(5, 150, 550, 50);
        getContentPane().add(writeAndProgram);
        writeAndProgram.setBounds(5, 200, 550, 80);
        getContentPane().add(jComboLanguage);
        jComboLanguage.setBounds(405, 285, 140, 25);

        getContentPane().setPreferredSize(new Dimension(560, 320));
        pack();
        setLocationRelativeTo(null);
    }

    public static void main(String[] args) {
        // The frame is created on the event thread so that every Swing call stays on that thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new Main().setVisible(true);
            }
        });
    }
}

/*
 * Top bar showing the found port name, a search button, a search progress bar and a tick or cross
 * result mark. Clicking the button hands control to the controller's search routine. The
 * controller then drives this panel through setSearchSerialPortButton, setProgressBar and setTick
 * or setCross. The tick and cross labels share the same bounds and neither setter hides the other,
 * so call hideTickCross before showing one.
 */
package it.dorbenex.ermes_downloader.views;

import it.dorbenex.ermes_downloader.BlackController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class HeaderPanel extends JPanel {

    private BlackController blackController;

    public HeaderPanel() {
        initComponents();
    }

    public HeaderPanel(BlackController blackController) {
        this.blackController = blackController;
        initComponents();
        // The bar works in percent, matching setProgressBar, and stays hidden until a search
        // disables the button.
        jProgressBarSearch.setMaximum(100);
        jProgressBarSearch.setValue(0);
        jProgressBarSearch.setVisible(false);
        jLabelCross.setVisible(true);
        jLabelTick.setVisible(false);
        // These fonts are set after initComponents, so they replace the Tahoma font given to the
        // tick there.
        jLabelTick.setForeground(new Color(42, 178, 22));
        jLabelTick.setFont(new Font("Serif", Font.BOLD, 40));
        jLabelCross.setForeground(new Color(234, 59, 80));
        jLabelCross.setFont(new Font("Serif", Font.PLAIN, 40));
    }

    public void setPortName(String str) {
        portNameLabel.setText(str);
    }

    public void setProgressBar(int val, int total) {
        // Integer percentage: 3 of 8 gives 300 / 8 = 37; total must not be 0.
        jProgressBarSearch.setValue(val * 100 / total);
    }

    public void setSearchSerialPortButton(boolean state) {
        buttonSearchSerial.setEnabled(state);
        // Only disabling shows the bar; enabling the button again leaves the bar visible until
        // setTick or setCross hides it.
        if (state == false) {//wait for search routine
            jProgressBarSearch.setVisible(true);
        }
    }

    /**
     * Ends the search display by hiding the bar so the result mark takes its place.
     */
    public void setTick() {
        jLabelTick.setVisible(true);
        jProgressBarSearch.setVisible(false);
    }

    public void setCross() {
        jLabelCross.setVisible(true);
        jProgressBarSearch.setVisible(false);
    }

    public void hideTickCross() {
        jLabelCross.setVisible(false);
        jLabelTick.setVisible(false);
    }

    /**
     * Only the button and the port-found caption are translated; the port name itself comes from
     * setPortName.
     */
    public void updateLanguage() {
        buttonSearchSerial.setText(blackController.getLanguage().getButtonScan());
        jLabelPortFound.setText(blackController.getLanguage().getLabelPortFound());
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jLabelPortFound = new javax.swing.JLabel();
        buttonSearchSerial = new javax.swing.JButton();
        jProgressBarSearch = new javax.swing.JProgressBar();
        portNameLabel = new javax.swing.JLabel();
        jLabelCross = new JLabel();
        jLabelTick = new JLabel();

        setBorder(javax.swing.BorderFactory.createEtchedBorder());
        setMinimumSize(new java.awt.Dimension(550, 54));
        setPreferredSize(new java.awt.Dimension(550, 54));
        // Null layout: every child is positioned by the absolute setBounds calls below.
        setLayout(null);

        jLabelPortFound.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
        jLabelPortFound.setHorizontalAlignment(SwingConstants.LEFT);
        jLabelPortFound.setText("Port found:");
        jLabelPortFound.setVerticalAlignment(SwingConstants.TOP);
        jLabelPortFound.setHorizontalTextPosition(SwingConstants.CENTER);
        add(jLabelPortFound);
        jLabelPortFound.setBounds(10, 10, 150, 30);

        buttonSearchSerial.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
        buttonSearchSerial.setText("Search");
        buttonSearchSerial.setMaximumSize(new java.awt.Dimension(7900, 2500));
        buttonSearchSerial.setMinimumSize(new java.awt.Dimension(1, 1));
        buttonSearchSerial.setPreferredSize(new java.awt.Dimension(79, 5));
        buttonSearchSerial.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonSearchSerialActionPerformed(evt);
            }
        });

        add(buttonSearchSerial);
        buttonSearchSerial.setBounds(400, 10, 140, 30);

        jProgressBarSearch.setMinimumSize(new java.awt.Dimension(1, 1));
        jProgressBarSearch.setPreferredSize(new java.awt.Dimension(1, 1));
        add(jProgressBarSearch);
        jProgressBarSearch.setBounds(400, 50, 140, 30);

        portNameLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
        portNameLabel.setVerticalAlignment(SwingConstants.TOP);
        add(portNameLabel);
        portNameLabel.setBounds(173, 10, 220, 70);

        jLabelCross.setHorizontalAlignment(SwingConstants.LEFT);
        jLabelCross.setText("✖");
        jLabelCross.setMaximumSize(new Dimension(1001, 1600));
        jLabelCross.setMinimumSize(new Dimension(11, 1));
        jLabelCross.setPreferredSize(new Dimension(11, 1));
        add(jLabelCross);
        // Placed at the same bounds as the tick label, so the two marks are drawn on top of each
        // other.
        jLabelCross.setBounds(10, 40, 70, 38);

        jLabelTick.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jLabelTick.setHorizontalAlignment(SwingConstants.LEFT);
        jLabelTick.setText("✓");
        jLabelTick.setMaximumSize(new Dimension(4008, 5832));
        jLabelTick.setMinimumSize(new Dimension(4, 5));
        jLabelTick.setPreferredSize(new Dimension(4, 5));
        add(jLabelTick);
        jLabelTick.setBounds(10, 40, 70, 38);
    }// </editor-fold>                        

    /**
     * Needs the controller from the second constructor; with the no-arg constructor
     * blackController is null.
     */
    private void buttonSearchSerialActionPerformed(ActionEvent evt) {
        blackController.executeSearchRoutine();
    }                                               

    // Variables declaration - do not modify                     
    private JButton buttonSearchSerial;
    private JLabel jLabelPortFound;
    private JProgressBar jProgressBarSearch;
    private JLabel portNameLabel;
    private JLabel jLabelCross;
    private JLabel jLabelTick;
    // End of variables declaration                   
}

package it.dorbenex.ermes_downloader.views;

import it.dorbenex.ermes_downloader.BlackController;
import it.dorbenex.ermes_downloader.LoadDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JPanel;

/**
 * Holds the chosen binary path. The path can be set only through Browse, since the field is not
 * editable.
 */
public class PathSelector extends JPanel {

    private BlackController blackController;

    public PathSelector() {
        initComponents();
    }

    public PathSelector(BlackController blackController) {
        this.blackController = blackController;
        initComponents();
    }

    /**
     * Empty when nothing has been chosen or when the last chosen file failed checkBinFile.
     */
    public String getPath() {
        return jTextField1.getText();
    }

    /**
     * Only the button needs toggling, because the text field is never editable.
     */
    public void enableComponents(boolean state) {
        jButton1.setEnabled(state);
    }

    public void updateLanguage() {
        jButton1.setText(blackController.getLanguage().getButtonBrowse());
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jTextField1 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();

        setLayout(null);

        jTextField1.setEditable(false);
        add(jTextField1);
        jTextField1.setBounds(10, 10, 380, 30);

        jButton1.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
        jButton1.setText("Browse");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        add(jButton1);
        jButton1.setBounds(400, 10, 140, 30);
    }// </editor-fold>                        

    private void jButton1ActionPerformed(ActionEvent evt) {
        LoadDialog loadDialog = new LoadDialog(this, "Binary file", "bin", "BIN");
        loadDialog.setDirectory("D:\\repository\\Fractal-garden\\Software\\ermesPC_communcation\\data\\");
        loadDialog.setDirectory("C:\\Users\\user\\Desktop\\");
        File f = loadDialog.open();
        if (f != null) {
            // Cleared before the check, so a rejected file leaves the field empty rather than
            // still showing the previous path.
            jTextField1.setText("");
            if (blackController.checkBinFile(f)) {
                jTextField1.setText(f.getAbsolutePath());
            }
        }
    }                                        
    // Variables declaration - do not modify                     
    private javax.swing.JButton jButton1;
    private javax.swing.JTextField jTextField1;
    // End of variables declaration                   
}

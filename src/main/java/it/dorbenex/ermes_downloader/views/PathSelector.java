/*
 * Lets the user pick a binary file and shows its absolute path in a read-only field. The browse
 * button opens a file dialog filtered to bin files. The path is kept only if the controller's
 * checkBinFile accepts the chosen file, and other code reads the choice back through getPath.
 */
package it.dorbenex.ermes_downloader.views;

import it.dorbenex.ermes_downloader.BlackController;
import it.dorbenex.ermes_downloader.LoadDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JPanel;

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
     * Returns an empty string until a file has passed checkBinFile, and again after a pick is
     * rejected.
     */
    public String getPath() {
        return jTextFieldPath.getText();
    }

    /**
     * Only the browse button is toggled, because the field is read-only anyway.
     */
    public void enableComponents(boolean state) {
        jButtonBrowse.setEnabled(state);
    }

    public void updateLanguage() {
        jButtonBrowse.setText(blackController.getLanguage().getButtonBrowse());
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jTextFieldPath = new javax.swing.JTextField();
        jButtonBrowse = new javax.swing.JButton();

        setLayout(null);

        // The field is not editable, so the browse dialog is the only way to set the path.
        jTextFieldPath.setEditable(false);
        add(jTextFieldPath);
        jTextFieldPath.setBounds(10, 10, 380, 30);

        jButtonBrowse.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
        jButtonBrowse.setText("Browse");
        jButtonBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonBrowseActionPerformed(evt);
            }
        });
        add(jButtonBrowse);
        jButtonBrowse.setBounds(400, 10, 140, 30);
    }// </editor-fold>                        

    private void jButtonBrowseActionPerformed(ActionEvent evt) {
        LoadDialog loadDialog = new LoadDialog(this, "Binary file", "bin", "BIN");
        loadDialog.setDirectory("D:\\repository\\Fractal-garden\\Software\\ermesPC_communcation\\data\\");
        loadDialog.setDirectory("C:\\Users\\user\\Desktop\\");
        File f = loadDialog.open();
        if (f != null) {
            // Cleared first so a rejected file does not leave the previously accepted path in
            // place; a cancelled dialog returns null and keeps the old path.
            jTextFieldPath.setText("");
            if (blackController.checkBinFile(f)) {
                jTextFieldPath.setText(f.getAbsolutePath());
            }
        }
    }                                        
    // Variables declaration - do not modify                     
    private javax.swing.JButton jButtonBrowse;
    private javax.swing.JTextField jTextFieldPath;
    // End of variables declaration                   
}

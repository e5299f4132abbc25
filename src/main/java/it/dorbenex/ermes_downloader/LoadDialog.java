package it.dorbenex.ermes_downloader;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser that shows only files of the given extensions.
 */
public class LoadDialog {

    private Component parent;
    private JFileChooser fileChooser;

    public LoadDialog(Component parent, String description, String... extensions) {
        this.parent = parent;
        fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
    }

    /**
     * A folder that does not exist here is ignored, so the chooser opens where it would by default.
     */
    public void setDirectory(String directory) {
        File dir = new File(directory);
        if (dir.isDirectory())
            fileChooser.setCurrentDirectory(dir);
    }

    /**
     * Returns the chosen file, or null when the choice is cancelled.
     */
    public File open() {
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
            return fileChooser.getSelectedFile();
        return null;
    }
}

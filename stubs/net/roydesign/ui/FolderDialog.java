// Stand-in for the folder chooser of a UI library that no registry serves: a modal Swing file
// chooser that picks folders only.
package net.roydesign.ui;

import java.awt.Frame;

import javax.swing.JFileChooser;

public class FolderDialog {

    private Frame owner;
    private String directory;

    public FolderDialog(Frame owner) {
        this.owner = owner;
    }

    /**
     * Blocks until a folder is chosen or the dialog is cancelled.
     */
    public void show() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        directory = chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION
            ? chooser.getSelectedFile().getPath() : null;
    }

    /**
     * The chosen folder's path, or null if the dialog was cancelled.
     */
    public String getDirectory() {
        return directory;
    }
}

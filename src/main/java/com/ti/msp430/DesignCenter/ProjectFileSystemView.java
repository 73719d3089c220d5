/*
 * Confines a Swing file chooser to one root directory, which serves as its only root and its home
 * and default directory; only the root and its direct children can be entered, and new folders get
 * one fixed name.
 */
package com.ti.msp430.DesignCenter;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

public class ProjectFileSystemView extends FileSystemView {

    File root;
    File[] roots = new File[1];

    public ProjectFileSystemView(File root) {

        this.root = root;
        roots[0] = root;
    }

    @Override
    public File createNewFolder(File containingFolder) {
        File newFolder = new File(containingFolder, "New_Project");
        newFolder.mkdir();
        return newFolder;
    }

    @Override
    public File getDefaultDirectory() {
        return root;
    }

    @Override
    public File getHomeDirectory() {
        return root;
    }

    @Override
    public File[] getRoots() {
        return roots;
    }

    @Override
    public Boolean isTraversable(File f) {
        // With root /p, both /p and /p/a are traversable, but /p/a/b is not.
        if (f.equals(root) || (f.getParentFile() != null && f.getParentFile().equals(root))) {
            return true;
        } else {
            return false;
        }
    }
}

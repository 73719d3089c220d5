package com.ti.msp430.Common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Copying, deleting and listing of folder trees.
 */
public final class Directory {

    private Directory() {
    }

    /**
     * Copies a file, or a folder with all it holds; folders are created and files overwritten.
     */
    public static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            // An existing folder is reused. mkdirs also creates missing parents.
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("Cannot create " + dst.getAbsolutePath());
            }
            // Sorted, so files are copied in a repeatable order.
            for (File f : sorted(src)) {
                copy(f, new File(dst, f.getName()));
            }
        } else {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void delete(File f) throws IOException {
        if (f.isDirectory()) {
            // Contents go first, because File.delete fails on a folder that is not empty.
            for (File child : sorted(f)) {
                delete(child);
            }
        }
        // A path that does not exist is not an error.
        if (f.exists() && !f.delete()) {
            throw new IOException("Cannot delete " + f.getAbsolutePath());
        }
    }

    /**
     * Adds every regular file under dir, at any depth, to out, in name order.
     */
    public static void listFiles(File dir, List<File> out) {
        for (File f : sorted(dir)) {
            if (f.isDirectory()) {
                listFiles(f, out);
            } else {
                out.add(f);
            }
        }
    }

    /**
     * @return for dir and every folder below it, its absolute path and the regular files directly in it
     */
    public static TreeMap<String, ArrayList<File>> getFileTree(File dir) {
        TreeMap<String, ArrayList<File>> tree = new TreeMap<String, ArrayList<File>>();
        ArrayList<File> files = new ArrayList<File>();
        tree.put(dir.getAbsolutePath(), files);
        for (File f : sorted(dir)) {
            if (f.isDirectory()) {
                // Absolute paths of different folders differ, so merging never overwrites an
                // entry.
                tree.putAll(getFileTree(f));
            } else {
                files.add(f);
            }
        }
        return tree;
    }

    private static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a non-folder or on an I/O error. Both are treated as an empty
        // folder.
        if (files == null) {
            return new File[0];
        }
        // File ordering compares path names, with case sensitivity that follows the platform.
        Arrays.sort(files);
        return files;
    }
}

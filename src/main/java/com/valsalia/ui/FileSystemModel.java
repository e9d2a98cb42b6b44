/*
 * Tree model that shows directories only: every query lists the File behind a node through a
 * filter that accepts directories alone. The root may be a DefaultMutableTreeNode holding a File,
 * while getChild hands out bare File objects, so each method unwraps either form. Nothing is
 * cached, and each call lists the disk again. getChild and getIndexOfChild sort with the same
 * comparator, so an index from one matches the other.
 */
package com.valsalia.ui;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

class FileSystemModel extends DefaultTreeModel {

    /**
     * Plain files are rejected, so only subdirectories ever appear as children.
     */
    FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            if (pathname.isDirectory()) {
                return true;
            } else {
                return false;
            }
        }
    };

    public FileSystemModel(TreeNode root) {
        super(root);
    }

    @Override
    public Object getChild(Object parent, int index) {
        //directories only
        File directory = parent instanceof DefaultMutableTreeNode ? (File)((DefaultMutableTreeNode) parent).getUserObject() : (File)parent;
        // The listing is sorted on every call, so index 0 is the first subdirectory in comparator
        // order.
        File[] files = directory.listFiles(fileFilter);
        Arrays.sort(files, FileManager.fileComparator);
        return files[index];
    }

    @Override
    public int getChildCount(Object parent) {
        File directory = parent instanceof DefaultMutableTreeNode ? (File)((DefaultMutableTreeNode) parent).getUserObject() : (File)parent;
        File[] list = directory.listFiles(fileFilter);
        // listFiles returns null when the File is not a directory or cannot be read, and that case
        // counts as no children.
        if (list != null) {
            return list.length;
        }
        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {
        File file = node instanceof DefaultMutableTreeNode ? (File)((DefaultMutableTreeNode) node).getUserObject() : (File)node;
        // A node is a leaf only when listing fails, as for a plain file. A directory without
        // subdirectories gives an empty array, so it still counts as a branch.
        File[] list = file.listFiles(fileFilter);
        return list == null;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // A child missing from the listing makes binarySearch return a negative value.
        File file = parent instanceof DefaultMutableTreeNode ? (File)((DefaultMutableTreeNode) parent).getUserObject() : (File)parent;
        File[] files = file.listFiles(fileFilter);
        Arrays.sort(files, FileManager.fileComparator);
        // binarySearch needs the array sorted by the same order it searches with.
        return Arrays.binarySearch(files, (File) child, FileManager.fileComparator);
    }
}

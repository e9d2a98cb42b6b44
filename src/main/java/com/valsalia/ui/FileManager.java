package com.valsalia.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Shows a folder: its directories as a tree on the left, the files of the selected directory on
 * the right.
 */
public class FileManager extends JPanel {

    /** Orders files by name, ignoring case. */
    public static Comparator<File> fileComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            // The comparison ignores case, so "b.txt" sorts before "C.txt". Names that differ only
            // in case compare as 0.
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };

    private final JTree tree;
    private final DefaultListModel<String> files = new DefaultListModel<String>();

    public FileManager(File root) {
        super(new BorderLayout());
        tree = new JTree(new FileSystemModel(new DefaultMutableTreeNode(root))) {
            /** Directories below the root show their name only. */
            @Override
            public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // File nodes show their last name only. The root node is a DefaultMutableTreeNode,
                // whose text is its File's toString, the full path.
                return value instanceof File ? ((File) value).getName() : super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
            }
        };
        tree.addTreeSelectionListener((TreeSelectionEvent e) -> {
            // This is null when the selection is cleared, and the files listed before stay shown.
            if (tree.getLastSelectedPathComponent() != null) {
                showFiles(tree.getLastSelectedPathComponent());
            }
        });
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(tree), new JScrollPane(new JList<String>(files)));
        // 0.5 gives each side half of any extra width.
        splitPane.setResizeWeight(0.5);
        add(splitPane, BorderLayout.CENTER);
        // Fills the list before the user selects anything.
        showFiles(root);
    }

    /**
     * Lists the plain files of the directory, a tree node or a File, in fileComparator order.
     */
    private void showFiles(Object node) {
        // Tree nodes carry their File as user object; any other value is cast to File directly.
        File directory = node instanceof DefaultMutableTreeNode ? (File) ((DefaultMutableTreeNode) node).getUserObject() : (File) node;
        files.clear();
        // listFiles gives null when the path is not a readable directory, and the list then stays
        // empty.
        File[] list = directory.listFiles(File::isFile);
        if (list != null) {
            Arrays.sort(list, fileComparator);
            for (File file : list) {
                files.addElement(file.getName());
            }
        }
    }
}

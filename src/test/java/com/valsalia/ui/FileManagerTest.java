/*
 * Builds a FileManager over a temporary folder and checks its folder tree and file list. The
 * tree's root children are File objects for subfolders only, sorted by name without regard to
 * case. The list shows the plain files of the selected folder, starting with the root.
 */
package com.valsalia.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.valsalia.swingui.Find;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManagerTest {

    /**
     * Copies the elements of the first JList's model in list order.
     */
    static List<?> files(FileManager fm) {
        ListModel<?> m = Find.all(fm, JList.class).get(0).getModel();
        return IntStream.range(0, m.getSize()).mapToObj(m::getElementAt).toList();
    }

    @Test
    void showsDirectoriesInNameOrderIgnoringCaseAndTheFilesOfTheSelectedOne(@TempDir Path dir) throws Exception {
        for (String name : new String[]{"beta", "Alpha", "alpha2", "Gamma", "delta"}) {
            Files.createDirectory(dir.resolve(name));
        }
        Files.createFile(dir.resolve("b.txt"));
        Files.createFile(dir.resolve("A.xml"));
        Files.createFile(dir.resolve("Gamma/report.frxml"));
        FileManager fm = new FileManager(dir.toFile());
        JTree tree = Find.all(fm, JTree.class).get(0);
        TreeModel model = tree.getModel();
        Object root = model.getRoot();

        List<String> names = new ArrayList<>();
        for (int i = 0; i < model.getChildCount(root); i++) {
            Object child = model.getChild(root, i);
            names.add(((File) child).getName());
            // getIndexOfChild must give back the position that getChild used.
            assertEquals(i, model.getIndexOfChild(root, child));
        }
        assertEquals(List.of("Alpha", "alpha2", "beta", "delta", "Gamma"), names);
        assertEquals(List.of("A.xml", "b.txt"), files(fm));

        // Index 4 is Gamma in the sorted order, and Gamma is the only folder holding a file.
        tree.setSelectionPath(new TreePath(new Object[]{root, model.getChild(root, 4)}));
        assertEquals(List.of("report.frxml"), files(fm));
    }
}

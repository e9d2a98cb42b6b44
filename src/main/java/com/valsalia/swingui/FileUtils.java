package com.valsalia.swingui;

import java.awt.Component;
import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File dialogs.
 */
public class FileUtils {

    /**
     * Asks for a file to open.
     *
     * @param parent the component the dialog belongs to
     * @param start a directory to start in, or a file to preselect
     * @param title the dialog title
     * @param description the description of the file filter
     * @param patterns the file name patterns shown, like "*.xml"
     * @return the chosen file, or null when the dialog is cancelled
     */
    public static File openFileChooser(Component parent, File start, String title, String description, String[] patterns) {
        JFileChooser chooser = new JFileChooser();
        // A start that is not an existing directory is preselected as a file instead.
        if (start != null && start.isDirectory()) {
            chooser.setCurrentDirectory(start);
        } else {
            chooser.setSelectedFile(start);
        }
        chooser.setDialogTitle(title);
        // patterns must not be null; an empty array lets only directories through.
        PathMatcher[] matchers = new PathMatcher[patterns.length];
        for (int i = 0; i < patterns.length; i++) {
            // Each glob is matched against the bare file name, so "*.xml" matches report.xml in
            // any folder.
            matchers[i] = FileSystems.getDefault().getPathMatcher("glob:" + patterns[i]);
        }
        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories always pass so the user can move between them.
                if (f.isDirectory()) {
                    return true;
                }
                for (PathMatcher matcher : matchers) {
                    if (matcher.matches(f.toPath().getFileName())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String getDescription() {
                // E.g. "Reports (*.xml, *.frxml)".
                return description + " (" + String.join(", ", patterns) + ")";
            }
        });
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }
}

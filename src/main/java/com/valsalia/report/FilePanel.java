package com.valsalia.report;

import com.valsalia.ui.FileManager;
import com.valsalia.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows the standard folder ~/.valsalia in a file browser.
 */
public class FilePanel extends JPanel {

    /**
     * The row panels; here the one file browser.
     */
    public final ArrayList<Container> panels = new ArrayList<Container>();

    public FilePanel(JFrame parent, Logger logger) {
        super(new BorderLayout(6, 6));
        // The folder .valsalia in the user's home directory.
        FileManager fileManager = new FileManager(FileUtils.getFileInHome(".valsalia"));
        // Kept in panels so callers can reach the browser.
        panels.add(fileManager);
        add(fileManager, BorderLayout.CENTER);
    }
}

package com.valsalia.report;

import com.valsalia.icon.Icon16;
import com.valsalia.swingui.ToolBarButton;
import com.valsalia.util.Settings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lists the Fix Format Reports (.frxml) of the standard reporting folder, one row panel each, and
 * opens the Fix Report Wizard; the list is read again when the wizard closes.
 */
public class ReportTemplatePanel extends JPanel {

    /**
     * The row panels, one per report, in the order of their names.
     */
    public final ArrayList<Container> panels = new ArrayList<Container>();
    private final JFrame parent;
    private final Logger logger;
    private final String defaultConnectionKey;
    private final JPanel listPanel = new JPanel();

    private final Action wizardAction = new AbstractAction("Fix Report Wizard", Icon16.DOCUMENT_NEW) {

        @Override
        public void actionPerformed(ActionEvent e) {
            FixReportWizard wizard = new FixReportWizard(parent, "Fix Report Wizard", defaultConnectionKey);
            wizard.pack();
            // The wizard is modal, so this returns when it is closed.
            wizard.setVisible(true);
            // Reads the folder again so that a report saved by the wizard appears in the list.
            readReports();
        }
    };

    public ReportTemplatePanel(JFrame parent, Logger logger, String defaultConnectionKey) {
        super(new BorderLayout(6, 6));
        this.parent = parent;
        this.logger = logger;
        this.defaultConnectionKey = defaultConnectionKey;
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        add(listPanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 2));
        buttonPanel.add(new ToolBarButton(wizardAction));
        add(buttonPanel, BorderLayout.SOUTH);
        // Fills the list at once, so the reports show before the wizard is first opened.
        readReports();
    }

    /**
     * Reads the report files of ~/.valsalia/report again and builds one row panel for each.
     */
    public final void readReports() {
        // Both lists are cleared first, so reading again does not show a report twice.
        panels.clear();
        listPanel.removeAll();
        // Only names ending exactly in .frxml count; the test is case-sensitive.
        File[] files = Settings.getStandardConfigFile("report").listFiles((dir, name) -> name.endsWith(".frxml"));
        // listFiles gives null when the folder is missing or can not be read; then no rows are
        // built and the count is zero.
        if (files != null) {
            // Sorting by path keeps the rows and panels in the order of their names.
            Arrays.sort(files);
            for (File file : files) {
                JPanel row = new JPanel(new BorderLayout(6, 6));
                row.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
                // Only the ending is removed, e.g. Sales.frxml shows as Sales.
                row.add(new JLabel(file.getName().replaceFirst("\\.frxml$", "")), BorderLayout.CENTER);
                row.setToolTipText(file.getAbsolutePath());
                panels.add(row);
                listPanel.add(row);
            }
        }
        logger.info("Found " + panels.size() + " reports.");
        // After removeAll and add the list must be laid out and painted again, or the old rows
        // stay on screen.
        listPanel.revalidate();
        listPanel.repaint();
    }
}

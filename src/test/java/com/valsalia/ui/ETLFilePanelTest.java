/*
 * Checks the ETL window and its report panels against a home folder redirected to a temporary
 * directory. That directory holds two report templates and a definitions file. setHome and
 * restoreHome wrap each test, so code reading user.home sees only these files, and texts joins
 * label texts so tests can check what a container shows. The first test opens the window through
 * the application's command line and inspects its heading, tabs, rows, log console and resize
 * handling. The second rebuilds the template list after files vanish and checks the archive
 * panel's tabs.
 */
package com.valsalia.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.jd.swing.custom.component.panel.HeadingPanel;
import com.valsalia.etl.ETLApplication;
import com.valsalia.report.FilePanel;
import com.valsalia.report.ReportTemplatePanel;
import com.valsalia.swingui.Find;
import com.valsalia.swingui.LoggerConsole;

import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ETLFilePanelTest {

    @TempDir
    Path home;
    /**
     * Kept so restoreHome can put the real home back after each test.
     */
    String oldHome;

    @BeforeEach
    void setHome() throws Exception {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Path report = Files.createDirectories(home.resolve(".valsalia/report"));
        // Two .frxml templates give two template rows; the definitions file is not a template and
        // adds no row.
        Files.writeString(report.resolve("Monthly.frxml"), "<fixreport/>");
        Files.writeString(report.resolve("Balance.frxml"), "<fixreport/>");
        Files.writeString(report.resolve("FixReportDefinitions.xml"), "<definitions/>");
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    private static String texts(java.awt.Container c) {
        StringBuilder b = new StringBuilder();
        // Each text is followed by '|', so labels Balance and Monthly give "Balance|Monthly|".
        Find.all(c, JLabel.class).forEach(l -> b.append(l.getText()).append('|'));
        return b.toString();
    }

    @Test
    void guiOptionOpensTheWindowWithTemplatesFilesAndConsole() throws Exception {
        ETLApplication.main(new String[]{"-g"});
        JFrame frame = null;
        // Among all frames, picks the visible one with the application's title.
        for (Frame f : Frame.getFrames()) {
            if ("valsalia-ETL Tools".equals(f.getTitle()) && f.isVisible()) {
                frame = (JFrame) f;
            }
        }
        assertNotNull(frame);
        try {
            assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
            ETLFilePanel panel = Find.all(frame.getContentPane(), ETLFilePanel.class).get(0);
            assertTrue(texts(Find.all(panel, HeadingPanel.class).get(0)).contains("Extract, Transform and Load Data"));
            JTabbedPane tabs = Find.all(panel, JTabbedPane.class).get(0);
            assertEquals("Templates", tabs.getTitleAt(0));
            assertEquals("Files", tabs.getTitleAt(1));

            ReportTemplatePanel templates = Find.all(panel, ReportTemplatePanel.class).get(0);
            assertEquals(2, templates.panels.size());
            // Balance comes first though Monthly was written first, so rows follow name order, not
            // creation order.
            assertTrue(texts(templates).startsWith("Balance|Monthly|"), texts(templates));
            assertEquals(1, Find.all(panel, FilePanel.class).get(0).panels.size());

            // application logger records reach the console after its first line
            ETLApplication.logger.info("report written");
            // Flushes the event queue so the record has reached the console before its text is
            // read.
            SwingUtilities.invokeAndWait(() -> { });
            String console = Find.all(panel, LoggerConsole.class).get(0).getText();
            assertTrue(console.startsWith("Logging the output of reports"), console);
            assertTrue(console.contains("report written"), console);
            // Detaches the console from the application's static logger so later records do not go
            // to a window that is about to be disposed.
            ETLApplication.logger.removeHandler(Find.all(panel, LoggerConsole.class).get(0).handler);

            // a resize gives every row panel of both tabs the panel width less 48
            panel.setSize(700, 400);
            // Resize events from setSize go through the event queue rather than being delivered at
            // once, so each listener is called directly here.
            for (java.awt.event.ComponentListener l : panel.getComponentListeners()) {
                l.componentResized(new ComponentEvent(panel, ComponentEvent.COMPONENT_RESIZED));
            }
            // A width of 700 less 48 gives 652.
            assertEquals(652, templates.panels.get(1).getPreferredSize().width);
            assertEquals(652, Find.all(panel, FilePanel.class).get(0).panels.get(0).getPreferredSize().width);
        } finally {
            frame.dispose();
        }
    }

    @Test
    void reportListIsReadAgainAndReportFilePanelHasArchive() throws Exception {
        ReportTemplatePanel templates = new ReportTemplatePanel(null, Logger.getAnonymousLogger(), null);
        assertEquals(2, templates.panels.size());
        Files.delete(home.resolve(".valsalia/report/Monthly.frxml"));
        templates.readReports();
        assertEquals(1, templates.panels.size());
        // with no report folder at all the list is empty
        Files.walk(home.resolve(".valsalia/report")).map(Path::toFile).sorted((a, b) -> -a.compareTo(b)).forEach(File::delete);
        templates.readReports();
        assertTrue(templates.panels.isEmpty());

        ReportFilePanel panel = new ReportFilePanel(null, Logger.getAnonymousLogger());
        assertTrue(texts(Find.all(panel, HeadingPanel.class).get(0)).contains("Export Data to other Systems"));
        JTabbedPane tabs = Find.all(panel, JTabbedPane.class).get(0);
        assertEquals(List.of("Templates", "Archive"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1)));
    }
}

/*
 * Builds a tabbed export screen with a Templates tab and an Archive tab above a logging console.
 * Each tab's panel is wrapped in a ScrollablePanel inside a scroll pane. The constructor hooks the
 * console's handler and filter onto the given logger at Level.ALL, and records still go to the
 * parent handlers too. A resize listener sets each container in both tab panels' panels
 * collections to this panel's width minus 48 pixels, keeping their heights.
 */
package com.valsalia.ui;

import com.valsalia.report.FilePanel;
import com.valsalia.report.ReportTemplatePanel;
import com.valsalia.swingui.AbstractReportPanel;
import com.valsalia.swingui.LoggerConsole;
import com.valsalia.swingui.ScrollablePanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class ReportFilePanel extends AbstractReportPanel {
    
    /**
     * Console for the bottom of the screen; its out stream gets an opening line, and its handler
     * and filter are attached to the logger below.
     */
    LoggerConsole loggerConsole = new LoggerConsole();    
   
    public ReportFilePanel(JFrame parent, Logger logger) {
        super(parent, logger);
        
        headerPanel.setTitle("Export Data to other Systems");
        
        // Tabs stay on a single scrolling row instead of wrapping onto several rows.
        JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        
        //create the Templates panel
        ReportTemplatePanel reportTemplatePanel = new ReportTemplatePanel(parent, logger, null);
        ScrollablePanel scrollablePanel = new ScrollablePanel();
        scrollablePanel.setScrollableWidth(ScrollablePanel.ScrollableSizeHint.NONE);
        scrollablePanel.add(reportTemplatePanel);
        JScrollPane scrollPane = new JScrollPane(scrollablePanel);
        tabbedPane.addTab("Templates", scrollPane);
        
        //create the Archive panel
        FilePanel filePanel = new FilePanel(parent, logger);
        ScrollablePanel archiveScrollablePanel = new ScrollablePanel();
        archiveScrollablePanel.setScrollableWidth(ScrollablePanel.ScrollableSizeHint.NONE);
        archiveScrollablePanel.add(filePanel);
        JScrollPane archiveScrollPane = new JScrollPane(archiveScrollablePanel);
        tabbedPane.addTab("Archive", archiveScrollPane);
                
        add (tabbedPane, BorderLayout.CENTER);
        
        //add logging console to the bottom
        JScrollPane outputScrollPane = new JScrollPane(loggerConsole);
        // In the south region of a BorderLayout only this 60-pixel height counts, and the width
        // follows the panel.
        outputScrollPane.setPreferredSize(new Dimension(480, 60));
        add(outputScrollPane, BorderLayout.SOUTH);
        loggerConsole.out.println("Logging the output of reports");
        loggerConsole.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        //add this logger console handler
        logger.setUseParentHandlers(true);
        // Parent handlers stay active, so each record goes to them and to the console. setFilter
        // replaces any earlier filter on the logger, and Level.ALL admits records of every level.
        logger.addHandler(loggerConsole.handler);
        logger.setFilter(loggerConsole.filter);
        logger.setLevel(Level.ALL);
        
        ComponentAdapter componentAdapter = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ce) {
                
                // Each container takes this panel's width less 48 pixels and keeps its own
                // preferred height, so an 800-pixel panel gives 752. revalidate then queues a new
                // layout.
                for (Container container : reportTemplatePanel.panels) {
                    Dimension d = container.getPreferredSize();
                    d.width = ReportFilePanel.this.getWidth() - 6*8;
                    container.setPreferredSize(d);
                    container.revalidate();
                }
                
                // The Archive tab's containers get the same width, so both tabs line up.
                for (Container container : filePanel.panels) {
                    Dimension d = container.getPreferredSize();
                    d.width = ReportFilePanel.this.getWidth() - 6*8;
                    container.setPreferredSize(d);
                    container.revalidate();
                }
            }
        };
        // The listener responds when this whole panel is resized.
        addComponentListener(componentAdapter);        
        
    }        
    
    /**
     * These overrides are empty, so refresh, shutdown, config and help have no effect here.
     */
    public void refresh() {}
    public void shutdown() {}    
    public void config() {}    
    public void help() {}
    
}

/*
 * Builds a tabbed screen with a Templates tab and a Files tab above a logging console. Each tab's
 * panel sits inside a ScrollablePanel wrapped in a scroll pane. The constructor attaches the
 * console's handler and filter to the given logger, so records at every level show in the console
 * as well as in the parent handlers. A resize listener keeps each container in both tab panels'
 * panels collections as wide as this panel minus 48 pixels, whenever this panel changes size.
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

public class ETLFilePanel extends AbstractReportPanel {
    
    /**
     * Console for the bottom strip; the constructor prints an opening line to its out stream and
     * attaches its handler and filter to the logger.
     */
    LoggerConsole loggerConsole = new LoggerConsole();    
   
    public ETLFilePanel(JFrame parent, Logger logger) {
        super(parent, logger);
        
        headerPanel.setTitle("Extract, Transform and Load Data");
        
        // With SCROLL_TAB_LAYOUT the tabs stay on one row and scroll when they do not fit, rather
        // than wrapping onto more rows.
        JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        
        //create the Templates panel
        ReportTemplatePanel reportTemplatePanel = new ReportTemplatePanel(parent, logger, null);
        ScrollablePanel scrollablePanel = new ScrollablePanel();
        scrollablePanel.setScrollableWidth(ScrollablePanel.ScrollableSizeHint.NONE);
        scrollablePanel.add(reportTemplatePanel);
        JScrollPane scrollPane = new JScrollPane(scrollablePanel);
        tabbedPane.addTab("Templates", scrollPane);
        
        //create the Files panel
        FilePanel filePanel = new FilePanel(parent, logger);
        ScrollablePanel filesScrollablePanel = new ScrollablePanel();
        filesScrollablePanel.setScrollableWidth(ScrollablePanel.ScrollableSizeHint.NONE);
        filesScrollablePanel.add(filePanel);
        JScrollPane filesScrollPane = new JScrollPane(filesScrollablePanel);
        tabbedPane.addTab("Files", filesScrollPane);
                
        add (tabbedPane, BorderLayout.CENTER);
        
        //add logging console to the bottom
        JScrollPane outputScrollPane = new JScrollPane(loggerConsole);
        // Only the height of 60 pixels takes effect here, because the south region of a
        // BorderLayout stretches its component to the panel's full width.
        outputScrollPane.setPreferredSize(new Dimension(480, 60));
        add(outputScrollPane, BorderLayout.SOUTH);
        loggerConsole.out.println("Logging the output of reports");
        loggerConsole.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        //add this logger console handler
        logger.setUseParentHandlers(true);
        // With parent handlers kept on, each record reaches them as well as the console. setFilter
        // replaces any filter already set on this logger, and Level.ALL lets every record past the
        // level check.
        logger.addHandler(loggerConsole.handler);
        logger.setFilter(loggerConsole.filter);
        logger.setLevel(Level.ALL);
        
        ComponentAdapter componentAdapter = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ce) {
                
                // Only the width changes, and each container keeps its preferred height. With this
                // panel 1000 pixels wide, every container is set to 952 pixels, and revalidate
                // lays it out again at that size.
                for (Container container : reportTemplatePanel.panels) {
                    Dimension d = container.getPreferredSize();
                    d.width = ETLFilePanel.this.getWidth() - 6*8;
                    container.setPreferredSize(d);
                    container.revalidate();
                }
                
                // The Files tab's containers get the same width as the Templates tab's, so both
                // tabs line up.
                for (Container container : filePanel.panels) {
                    Dimension d = container.getPreferredSize();
                    d.width = ETLFilePanel.this.getWidth() - 6*8;
                    container.setPreferredSize(d);
                    container.revalidate();
                }
            }
        };
        // The listener reacts to resizes of this whole panel, not of the individual tabs.
        addComponentListener(componentAdapter);        
        
    }        
    
    /**
     * These overrides are empty, so refresh, shutdown, config and help do nothing on this screen.
     */
    public void refresh() {}
    public void shutdown() {}    
    public void config() {}    
    public void help() {}
    
}

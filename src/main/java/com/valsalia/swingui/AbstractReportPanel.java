package com.valsalia.swingui;

import com.jd.swing.custom.component.panel.HeadingPanel;

import java.awt.BorderLayout;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Base of the report panels a host window shows: a BorderLayout with a heading at the top whose
 * title the subclass sets. Subclasses fill the centre and answer refresh, shutdown, config and
 * help.
 */
public abstract class AbstractReportPanel extends JPanel {

    /** The heading at NORTH. */
    protected HeadingPanel headerPanel = new HeadingPanel("", 19, 2);

    /**
     * parent and logger are not kept here; a subclass that needs them stores its own.
     */
    public AbstractReportPanel(JFrame parent, Logger logger) {
        super(new BorderLayout(6, 6));
        // The heading's title starts empty until the subclass sets it.
        add(headerPanel, BorderLayout.NORTH);
    }

    public abstract void refresh();

    public abstract void shutdown();

    public abstract void config();

    public abstract void help();
}

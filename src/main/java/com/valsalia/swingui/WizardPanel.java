package com.valsalia.swingui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * One page of a {@link Wizard}.
 */
public abstract class WizardPanel extends JPanel {

    public WizardPanel() {
        // Each page gets a border layout with 6-pixel gaps, and subclasses place their fields in
        // its regions.
        super(new BorderLayout(6, 6));
    }

    /** The text the wizard's header shows while this page is current. */
    public abstract String getDescription();

    /** Called when the page becomes the current one. */
    public abstract void activated();

    /** Called when the wizard leaves the page; an exception keeps the page. */
    public abstract void deactivated() throws Exception;

    /**
     * Called by Next and Finish; the wizard goes on only when it returns true, and an exception
     * keeps the page with its message shown.
     */
    public abstract boolean verify() throws Exception;
}

package com.valsalia.swingui;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Small helpers for Swing screens.
 */
public class SwingUI {

    /**
     * Shows the wait cursor over the component while work runs, or the default cursor again.
     */
    public static void showWaitCursor(Component component, boolean wait) {
        // False sets the default cursor rather than the parent's, so call again with false once
        // the work ends.
        component.setCursor(wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
    }
}

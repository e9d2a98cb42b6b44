package com.valsalia.swingui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button for tool bars and rows of fields, driven by an action; it takes no keyboard focus.
 */
public class ToolBarButton extends JButton {

    public ToolBarButton(Action action) {
        super(action);
        // Not focusable, so clicking it leaves the keyboard focus in the field being edited.
        setFocusable(false);
    }
}

package com.valsalia.swingui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows an error to the user.
 */
public class ErrorDialog {

    /**
     * Shows a modal error message with the message of the throwable and of each of its causes.
     */
    public static void show(Component parent, Throwable t) {
        StringBuilder message = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause()) {
            // Each cause after the first goes on its own line, e.g. "bad file" then "Caused by: no
            // such entry".
            if (c != t) {
                message.append("\nCaused by: ");
            }
            // A throwable without a message shows its toString, which includes the class name.
            message.append(c.getMessage() != null ? c.getMessage() : c.toString());
        }
        JOptionPane.showMessageDialog(parent, message.toString(), "Error", JOptionPane.ERROR_MESSAGE);
    }
}

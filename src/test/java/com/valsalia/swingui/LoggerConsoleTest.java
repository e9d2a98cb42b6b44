/*
 * Checks three parts of LoggerConsole. Its filter drops FINE and passes INFO and SEVERE. Its out
 * stream writes at once while the console is not displayable. Its handler writes formatted records
 * once the event thread has run.
 */
package com.valsalia.swingui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LoggerConsoleTest {

    @Test
    void filterPassesInfoAndAboveAndHandlerWritesIntoTheConsole() throws Exception {
        LoggerConsole console = new LoggerConsole();
        assertFalse(console.filter.isLoggable(new LogRecord(Level.FINE, "x")));
        assertTrue(console.filter.isLoggable(new LogRecord(Level.INFO, "x")));
        assertTrue(console.filter.isLoggable(new LogRecord(Level.SEVERE, "x")));

        // wired as ETLFilePanel wires it
        Logger logger = Logger.getAnonymousLogger();
        // Without parent handlers the records go only to the console's handler.
        logger.setUseParentHandlers(false);
        console.out.println("Logging the output of reports");
        // not displayable yet: written at once, so a window built off the event thread cannot deadlock
        assertEquals("Logging the output of reports\n", console.getText());
        logger.addHandler(console.handler);
        logger.setFilter(console.filter);
        // Level ALL lets the fine record reach the console's filter, which drops it.
        logger.setLevel(Level.ALL);
        logger.info("report done");
        logger.fine("hidden detail");
        logger.warning("disk full");
        // Flushes the event queue so the handler's text is in the console before reading it.
        SwingUtilities.invokeAndWait(() -> { });
        String text = console.getText();
        assertTrue(text.startsWith("Logging the output of reports\n"), text);
        assertTrue(text.contains("INFO: report done") && text.contains("WARNING: disk full"), text);
        assertFalse(text.contains("hidden detail"), text);
    }
}

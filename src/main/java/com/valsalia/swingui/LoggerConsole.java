package com.valsalia.swingui;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A read-only text area that shows what is printed to {@link #out} and the log records published
 * to {@link #handler}. Text is appended on the event dispatch thread once the console is displayable.
 */
public class LoggerConsole extends JTextArea {

    /** Prints into the console. */
    public final PrintStream out = new PrintStream(new OutputStream() {
        @Override
        public void write(int b) {
            // A single byte goes through the array method, so all text is decoded in one place.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            // Decoded as UTF-8, the charset the PrintStream encodes with.
            append(new String(b, off, len, StandardCharsets.UTF_8));
        }
    }, true, StandardCharsets.UTF_8);

    /** Writes each record it is given into the console, formatted by a SimpleFormatter. */
    public final Handler handler = new Handler() {
        {
            setFormatter(new SimpleFormatter());
        }

        @Override
        public void publish(LogRecord record) {
            // Records below the handler's level or rejected by its own filter are dropped.
            if (isLoggable(record)) {
                append(getFormatter().format(record));
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** Lets records of level INFO and above through. */
    public final Filter filter = new Filter() {
        @Override
        public boolean isLoggable(LogRecord record) {
            // Compares level values, so custom levels above INFO pass as well.
            return record.getLevel().intValue() >= Level.INFO.intValue();
        }
    };

    public LoggerConsole() {
        // Read-only, so the text changes only through out and handler.
        setEditable(false);
    }

    /**
     * Appends on the event dispatch thread, since loggers and streams are written from any thread;
     * directly while the console is not displayable yet, so a window built on another thread does
     * not wait in pack() for a document that the event dispatch thread locks.
     */
    @Override
    public void append(String text) {
        if (SwingUtilities.isEventDispatchThread() || !isDisplayable()) {
            super.append(text);
        } else {
            // The text is queued behind pending events and appears in the order it was appended.
            SwingUtilities.invokeLater(() -> super.append(text));
        }
    }
}

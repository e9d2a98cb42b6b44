/*
 * Drives a Wizard subclass through its Next, Back, Finish and Cancel buttons and uses a shared log
 * to check which page callbacks run and in what order. Each Page appends its activated,
 * deactivated and verify calls to the log, and the wizard adds approve and reject. The step helper
 * clears the log, clicks one button and returns a copy of what that click recorded. The header and
 * enabled helpers read the wizard's first label and its buttons, so each step can also check which
 * page is shown.
 */
package com.valsalia.swingui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WizardTest {

    /**
     * Shared by every page and the wizard, so one list shows how their callbacks interleave.
     */
    final List<String> log = new ArrayList<>();

    class Page extends WizardPanel {
        final String name;
        /**
         * Holds either a Boolean that verify returns or an Exception that it throws; any other
         * type makes the cast in verify fail.
         */
        Object verify = true;

        Page(String name) {
            this.name = name;
        }

        public String getDescription() { return "About " + name; }
        public void activated() { log.add(name + ".activated"); }
        public void deactivated() { log.add(name + ".deactivated"); }

        public boolean verify() throws Exception {
            log.add(name + ".verify");
            if (verify instanceof Exception) {
                throw (Exception) verify;
            }
            return (Boolean) verify;
        }
    }

    final Wizard wizard = new Wizard(null, "Test") {
        public void save() { }
        public void delete() { }
        public void approve() { log.add("approve"); }
        public void reject() { log.add("reject"); }
    };

    /**
     * False both when the button with that text is disabled and when no button has that text.
     */
    boolean enabled(String text) {
        return Find.all(wizard, JButton.class).stream().anyMatch(b -> b.getText().equals(text) && b.isEnabled());
    }

    String header() {
        return Find.all(wizard, JLabel.class).get(0).getText();
    }

    /**
     * Clearing first means the result holds only this click's entries, and the copy keeps it from
     * changing on the next step.
     */
    List<String> step(String button) {
        log.clear();
        Find.click(wizard, button);
        return List.copyOf(log);
    }

    @Test
    void movesOnlyThroughVerifyDeactivatedActivated() {
        Page p1 = new Page("p1");
        Page p2 = new Page("p2");
        wizard.add(p1);
        wizard.add(p2);
        assertEquals(List.of("p1.activated"), log);
        assertEquals("About p1", header());
        assertFalse(enabled("Back") || enabled("Finish"));
        p1.verify = false;
        assertEquals(List.of("p1.verify"), step("Next"));
        assertEquals("About p1", header());
        p1.verify = true;
        assertEquals(List.of("p1.verify", "p1.deactivated", "p2.activated"), step("Next"));
        assertEquals("About p2", header());
        assertFalse(enabled("Next"));
        // Back leaves p2 without calling its verify.
        assertEquals(List.of("p2.deactivated", "p1.activated"), step("Back"));
        step("Next");
        assertEquals(List.of("p2.verify", "p2.deactivated", "approve"), step("Finish"));
        // Cancel calls reject without verifying or deactivating the page.
        assertEquals(List.of("reject"), step("Cancel"));
    }

    @Test
    void pageWhoseVerifyThrowsStaysWithItsMessageShown() throws Exception {
        Page p1 = new Page("p1");
        wizard.add(p1);
        wizard.add(new Page("p2"));
        p1.verify = new Exception("Please select a Definition File.");
        log.clear();
        // The click runs later on the event thread, so this thread stays free to find and close
        // the message dialog while the click waits on it.
        SwingUtilities.invokeLater(() -> Find.click(wizard, "Next"));
        String shown = null;
        // Polls up to 100 times at 100 ms, about ten seconds in all, for a showing dialog other
        // than the wizard.
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && w != wizard) {
                    shown = (String) Find.all((JDialog) w, JOptionPane.class).get(0).getMessage();
                    w.dispose();
                }
            }
        }
        // Waits for queued event work, including the rest of the click, to finish before the log
        // and header are read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("Please select a Definition File.", shown);
        assertEquals(List.of("p1.verify"), log);
        assertEquals("About p1", header());
    }
}

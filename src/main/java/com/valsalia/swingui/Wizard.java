package com.valsalia.swingui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal dialog that leads through its pages with Back, Next, Finish and Cancel. The header
 * shows the current page's description. Next and Finish ask the page to verify, then deactivate
 * it; Next then activates the following page, Finish approves. Back deactivates the page and
 * activates the one before. Cancel rejects. Any exception is shown in an ErrorDialog and the
 * page stays.
 */
public abstract class Wizard extends JDialog {

    /** The window the wizard belongs to. */
    protected Window owner;

    private final List<WizardPanel> pages = new ArrayList<WizardPanel>();
    /**
     * Stays -1 until the first page is added. Back, Next and Finish stay disabled until then, so
     * move and finish always find a page at current.
     */
    private int current = -1;
    private final JLabel header = new JLabel();
    private final CardLayout cards = new CardLayout();
    private final JPanel pagePanel = new JPanel(cards);
    private final JButton backButton = new JButton("Back");
    private final JButton nextButton = new JButton("Next");
    private final JButton finishButton = new JButton("Finish");
    private final JButton cancelButton = new JButton("Cancel");

    public Wizard(Window owner, String title) {
        // APPLICATION_MODAL blocks input to every other window of the application while the wizard
        // is open.
        super(owner, title, ModalityType.APPLICATION_MODAL);
        this.owner = owner;
        // Closing the window disposes it without calling reject.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        header.setFont(header.getFont().deriveFont(Font.BOLD, 16f));
        header.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 6));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(finishButton);
        buttons.add(cancelButton);
        backButton.addActionListener(e -> move(-1));
        nextButton.addActionListener(e -> move(1));
        finishButton.addActionListener(e -> finish());
        cancelButton.addActionListener(e -> cancel());
        add(header, BorderLayout.NORTH);
        add(pagePanel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        updateButtons();
    }

    /**
     * Adds a page after the others; the first page added is activated at once.
     */
    public void add(WizardPanel page) {
        pages.add(page);
        // Cards are named by the page's index as text, e.g. "0", "1", so showPage finds a page by
        // its position alone.
        pagePanel.add(page, String.valueOf(pages.size() - 1));
        if (current < 0) {
            // The first page is activated at once, even before the dialog is shown.
            showPage(0);
        }
        updateButtons();
    }

    public abstract void save() throws Exception;

    public abstract void delete() throws Exception;

    /** Called by Finish after the last page has been verified and deactivated. */
    public abstract void approve() throws Exception;

    /** Called by Cancel. */
    public abstract void reject() throws Exception;

    /**
     * Leaves the current page for the one step pages away: forward only when it verifies.
     */
    private void move(int step) {
        WizardPanel page = pages.get(current);
        try {
            // Back skips verify, so the user can always step back. deactivated still runs and can
            // keep the page by throwing.
            if (step > 0 && !page.verify()) {
                return;
            }
            page.deactivated();
            // The enabled buttons keep current + step within 0 .. pages.size() - 1.
            showPage(current + step);
        } catch (Exception ex) {
            ErrorDialog.show(this, ex);
        }
    }

    private void finish() {
        WizardPanel page = pages.get(current);
        try {
            if (!page.verify()) {
                return;
            }
            page.deactivated();
            // dispose runs only after approve returns, so an exception from approve keeps the
            // dialog open.
            approve();
            dispose();
        } catch (Exception ex) {
            ErrorDialog.show(this, ex);
        }
    }

    private void cancel() {
        try {
            // reject comes before dispose, so a failing reject leaves the dialog open with its
            // error shown.
            reject();
            dispose();
        } catch (Exception ex) {
            ErrorDialog.show(this, ex);
        }
    }

    private void showPage(int index) {
        // current is set first, so updateButtons at the end works from the new page.
        current = index;
        WizardPanel page = pages.get(index);
        header.setText(page.getDescription());
        cards.show(pagePanel, String.valueOf(index));
        // Called after the card is shown and the header text is set.
        page.activated();
        updateButtons();
    }

    private void updateButtons() {
        backButton.setEnabled(current > 0);
        // With 3 pages: at index 1 Back and Next are enabled; at index 2 only Back and Finish are.
        nextButton.setEnabled(current >= 0 && current < pages.size() - 1);
        finishButton.setEnabled(current >= 0 && current == pages.size() - 1);
    }
}

/*
 * Checks GridBagPane's string constraints by reading back the GridBagConstraints its GridBagLayout
 * holds for each component, plus one layout pass and the parser's errors. cell asserts a
 * component's gridx, gridy and gridwidth and returns the constraints for further checks. label
 * finds a JLabel the pane made from a "label=" entry.
 */
package com.valsalia.swingui;

import static java.awt.GridBagConstraints.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class GridBagPaneTest {

    static GridBagConstraints cell(GridBagPane p, Component c, int x, int y, int width) {
        GridBagConstraints g = ((GridBagLayout) p.getLayout()).getConstraints(c);
        // Compared as one string so a failure shows all three numbers at once.
        assertEquals(x + "," + y + "," + width, g.gridx + "," + g.gridy + "," + g.gridwidth);
        return g;
    }

    static JLabel label(GridBagPane p, String text) {
        return Find.all(p, JLabel.class).stream().filter(l -> text.equals(l.getText())).findFirst().orElseThrow();
    }

    /** LedgerTool's tool row and FixReportWizard's file page, as written there. */
    @Test
    void laysOutTheCallersConstraints() {
        GridBagPane top = new GridBagPane();
        JPanel[] c = new JPanel[7];
        for (int i = 0; i < c.length; i++) {
            c[i] = new JPanel();
        }
        // A label takes its own column: Scope: sits at 0 with c[0] at 1, Current Date: and c[1]
        // take 2 and 3, so c[2] falls at 4.
        top.add(c[0], "label=Scope:, fill=NONE, weightx=0.01, weighty=0.01");
        top.add(c[1], "label=Current Date:, fill=NONE, weightx=0.01, weighty=0.01");
        top.add(c[2], "fill=HORIZONTAL, weightx=1, weighty=0.01");
        // nl starts the next row at column 0.
        top.add(c[3], "nl, label=Maximum Level:, fill=NONE, weightx=0.01, weighty=0.01");
        // An explicit gridx overrides the running column; gridwidth and anchor are kept as given.
        top.add(c[4], "fill=NONE, gridx=4, weightx=0.01, weighty=0.01, gridwidth=2,anchor=SOUTHEAST");
        top.add(c[5], "fill=NONE, gridx=6, weightx=0.01, weighty=0.01, gridwidth=1,anchor=SOUTHWEST");
        top.add(c[6], "nl, fill=BOTH, weightx=1, weighty=1, gridwidth=7");
        assertEquals(0.01, cell(top, c[0], 1, 0, 1).weighty);
        assertSame(c[0], label(top, "Scope:").getLabelFor());
        cell(top, label(top, "Scope:"), 0, 0, 1);
        assertEquals(HORIZONTAL, cell(top, c[2], 4, 0, 1).fill);
        cell(top, label(top, "Maximum Level:"), 0, 1, 1);
        cell(top, c[3], 1, 1, 1);
        assertEquals(SOUTHEAST, cell(top, c[4], 4, 1, 2).anchor);
        assertEquals(SOUTHWEST, cell(top, c[5], 6, 1, 1).anchor);
        GridBagConstraints g = cell(top, c[6], 0, 2, 7);
        assertEquals(BOTH + " 1.0 1.0", g.fill + " " + g.weightx + " " + g.weighty);

        GridBagPane page = new GridBagPane();
        page.add(c[0], "label=Mode:, fill=HORIZONTAL, weightx=0, weighty=0");
        // With nl and gridx=1 but no label, the component sits at column 1 of the new row.
        page.add(c[1], "nl, gridx=1, fill=HORIZONTAL, weightx=0, weighty=0");
        // size=24 24 sets the preferred size.
        page.add(c[2], "nl, gridx=1, fill=HORIZONTAL, weightx=0, weighty=0, size=24 24");
        page.add(c[3], "nl, fill=NONE, weightx=0, weighty=0, anchor=BASELINE_TRAILING");
        page.add(c[4], "fill=BOTH, weightx=0, weighty=0, anchor=BASELINE_LEADING");
        // With no gridx, c[5] follows c[4] at column 2.
        page.add(c[5], "fill=NONE");
        cell(page, c[1], 1, 1, 1);
        cell(page, c[2], 1, 2, 1);
        assertEquals(new Dimension(24, 24), c[2].getPreferredSize());
        assertEquals(BASELINE_TRAILING, cell(page, c[3], 0, 3, 1).anchor);
        assertEquals(BASELINE_LEADING, cell(page, c[4], 1, 3, 1).anchor);
        cell(page, c[5], 2, 3, 1);

        // laid out: the label left of its field, the rows one below the other
        page.setSize(page.getPreferredSize());
        page.doLayout();
        assertTrue(label(page, "Mode:").getX() < c[0].getX());
        assertTrue(c[1].getY() > c[0].getY() && c[3].getY() > c[2].getY());
    }

    @Test
    void parserRefusesUnknownNamesAndRemoveAllStartsAgain() {
        GridBagPane p = new GridBagPane();
        assertThrows(IllegalArgumentException.class, () -> p.add(new JPanel(), "fill=WIDE"));
        assertThrows(IllegalArgumentException.class, () -> p.add(new JPanel(), "colspan=2"));
        p.add(new JPanel(), "nl, label=A");
        // removeAll also resets the position: after the earlier nl, the next component still goes
        // to 0,0.
        p.removeAll();
        JPanel first = new JPanel();
        p.add(first, "weightx=1");
        cell(p, first, 0, 0, 1);
    }
}

package com.valsalia.swingui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel with a GridBagLayout whose cells are given as constraint strings, for example
 * "nl, label=Name:, weightx=1, fill=HORIZONTAL". Components fill a row from left to right and
 * "nl" starts a new row. Keys: nl, label, weightx, weighty, fill and anchor (names of
 * GridBagConstraints constants), gridx, gridwidth, and size (preferred width and height, as in
 * "size=24 24").
 */
public class GridBagPane extends JPanel {

    /** The cell the next component goes into when its constraints name no gridx. */
    private int gridx = 0;
    private int gridy = 0;

    public GridBagPane() {
        super(new GridBagLayout());
    }

    /**
     * Adds the component in the cell its constraints give. With "label=Text" a JLabel of that
     * text takes the cell and the component the cell after it.
     */
    public void add(Component component, String constraints) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        boolean newLine = false;
        int x = -1;
        String label = null;
        // Parts are split on every comma, so a label text can not contain one.
        for (String part : constraints.split(",")) {
            // Split at the first = only, so a label may contain =; a part without = gets an empty
            // value.
            String[] kv = part.trim().split("=", 2);
            String key = kv[0].trim();
            String value = kv.length > 1 ? kv[1].trim() : "";
            switch (key) {
                case "nl":
                    newLine = true;
                    break;
                case "label":
                    label = value;
                    break;
                case "weightx":
                    c.weightx = Double.parseDouble(value);
                    break;
                case "weighty":
                    c.weighty = Double.parseDouble(value);
                    break;
                case "fill":
                    c.fill = constant(value);
                    break;
                case "anchor":
                    c.anchor = constant(value);
                    break;
                case "gridx":
                    x = Integer.parseInt(value);
                    break;
                case "gridwidth":
                    c.gridwidth = Integer.parseInt(value);
                    break;
                case "size":
                    String[] wh = value.split("\\s+");
                    // size needs two whole numbers separated by white space, as in "24 24"; one
                    // number alone throws.
                    component.setPreferredSize(new Dimension(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
                    break;
                // An unknown key fails at once instead of being ignored.
                default:
                    throw new IllegalArgumentException("Unknown constraint: " + part);
            }
        }
        // nl moves to the first cell of the next row before this cell is placed, so the component
        // it is given on starts that row.
        if (newLine) {
            gridy++;
            gridx = 0;
        }
        // An explicit gridx places the cell there, and the next cell follows after it.
        c.gridx = x >= 0 ? x : gridx;
        c.gridy = gridy;
        if (label != null) {
            JLabel jLabel = new JLabel(label);
            jLabel.setLabelFor(component);
            // The label copies row, column and insets but never stretches or spans, and sits at
            // the line end next to its component.
            GridBagConstraints lc = (GridBagConstraints) c.clone();
            lc.gridwidth = 1;
            lc.weightx = 0;
            lc.fill = GridBagConstraints.NONE;
            lc.anchor = GridBagConstraints.LINE_END;
            super.add(jLabel, lc);
            // The component takes the next cell, e.g. gridx=0 with a label puts the label at 0 and
            // the component at 1.
            c.gridx++;
        }
        super.add(component, c);
        // Next free cell, e.g. a component at 1 with gridwidth 2 sends the next one to 3.
        gridx = c.gridx + c.gridwidth;
    }

    /**
     * Also starts the grid again at its first cell.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        gridx = 0;
        gridy = 0;
    }

    /**
     * The value of the GridBagConstraints constant of that name, e.g. BOTH or BASELINE_TRAILING.
     */
    private static int constant(String name) {
        try {
            // The name must match a public static constant exactly, case included; otherwise
            // IllegalArgumentException.
            return GridBagConstraints.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Unknown GridBagConstraints constant: " + name, ex);
        }
    }
}

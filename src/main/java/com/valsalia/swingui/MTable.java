package com.valsalia.swingui;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A read-only table filled from one array.
 */
public class MTable extends JTable {

    /**
     * Shows the data: its first row holds the column names, the other rows the cells.
     */
    public void setData(Object[][] data) {
        // data needs at least the header row; an empty array throws, and a header alone gives an
        // empty table.
        Object[][] rows = new Object[data.length - 1][];
        System.arraycopy(data, 1, rows, 0, rows.length);
        // Each call installs a new model, so the columns follow the new header.
        setModel(new DefaultTableModel(rows, data[0]) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
    }
}

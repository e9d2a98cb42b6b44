package com.valsalia.report;

import com.valsalia.swingui.ErrorDialog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Edits a definitions file: one row per definition with its id, connection and SQL; the
 * connection and the SQL are editable.
 */
public class TemplateDefinitionPanel extends JPanel {

    private static final Logger logger = Logger.getLogger(TemplateDefinitionPanel.class.getName());

    Window owner;
    // The definitions read last; null when the file could not be read
    List<Definition> definitions = null;
    DefaultTableModel model = new DefaultTableModel(new Object[]{"Id", "Connection", "SQL"}, 0) {

        @Override
        public boolean isCellEditable(int row, int column) {
            // The id column stays read-only; writeFile pairs rows with definitions by index, so
            // the row order must match the list.
            return column > 0;
        }
    };
    JTable table = new JTable(model);

    public TemplateDefinitionPanel(Window owner) {
        this.owner = owner;
        setLayout(new BorderLayout(6, 6));
        table.getColumnModel().getColumn(0).setPreferredWidth(120);
        table.getColumnModel().getColumn(1).setPreferredWidth(120);
        table.getColumnModel().getColumn(2).setPreferredWidth(400);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * Shows the definitions of the file; a file that can not be read is reported and leaves the
     * table empty.
     */
    public void readFile(File file) {
        // The rows of the earlier file are dropped even when this read fails.
        model.setRowCount(0);
        try {
            definitions = ReportHelper.getDefinitionIdList(file);
        } catch (Exception ex) {
            // So writeFile can not save the definitions of an earlier file into this one.
            definitions = null;
            logger.log(Level.SEVERE, "Could not read " + file, ex);
            ErrorDialog.show(owner, ex);
            return;
        }
        for (Definition definition : definitions) {
            model.addRow(new Object[]{definition.id, definition.connectionName, definition.sqlStr});
        }
    }

    /**
     * Writes the definitions with the edited connections and SQL to the file. Nothing is written
     * when the last read failed, so an unreadable file is not replaced by an empty one.
     */
    public void writeFile(File file) throws IOException {
        if (definitions == null) {
            return;
        }
        // An edit still open in a cell is committed first, or its text would be missing from the
        // save.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        // Row i belongs to definition i, as readFile added the rows in list order.
        for (int i = 0; i < definitions.size(); i++) {
            definitions.get(i).connectionName = (String) model.getValueAt(i, 1);
            definitions.get(i).sqlStr = (String) model.getValueAt(i, 2);
        }
        // Only connection and SQL come from the table; ids and other fields are written as they
        // were read.
        Definition.writeDefinition(file, definitions);
    }
}

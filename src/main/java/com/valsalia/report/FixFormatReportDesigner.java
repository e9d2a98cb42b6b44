package com.valsalia.report;

import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.FileUtils;
import com.valsalia.swingui.MTable;
import com.valsalia.swingui.ToolBarButton;
import com.valsalia.util.Settings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DropMode;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

/**
 * Designs a fix format report: a sheet chooser with the cells of the selected sheet, the tree of
 * the report's record sets with their fields, and the Ledger Tool. A field dragged from the tree or
 * from the Ledger Tool's table onto a cell maps that cell to the field.
 */
public class FixFormatReportDesigner extends JPanel {

    private static final Logger logger = Logger.getLogger(FixFormatReportDesigner.class.getName());

    // The sheet table shows at least this many rows and columns, so empty cells can take a field
    private static final int MIN_ROWS = 100;
    /**
     * Columns A to Z.
     */
    private static final int MIN_COLUMNS = 26;

    /**
     * Built once, when the class loads; createDataFieldFlavor throws if that fails.
     */
    private static final DataFlavor DATA_FIELD_FLAVOR = createDataFieldFlavor();

    Window owner;
    /**
     * Null until readFixFormReport. showSheet, saveAs and the drop import dereference it.
     */
    FixFormatReport report = null;
    // The .frxml file offered first by saveAs
    File file;

    JComboBox<String> sheetBox = new JComboBox<String>();
    MTable sheetTable = new MTable();
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Record Sets");
    DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    /**
     * Record sets are children of the root and their fields are leaves below them;
     * createTransferable depends on this layout.
     */
    JTree recordSetTree = new JTree(treeModel);

    /**
     * A field of a record set, as dragged onto a cell.
     */
    static final class DataField implements Transferable {

        final RecordSet recordSet;
        final Field field;

        DataField(RecordSet recordSet, Field field) {
            this.recordSet = recordSet;
            this.field = field;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DATA_FIELD_FLAVOR};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DATA_FIELD_FLAVOR.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            // Returns itself, so the drop gets the same RecordSet object that importData compares
            // by identity.
            return this;
        }
    }

    // Dragged within this program only, so the field travels as the object itself
    private static DataFlavor createDataFieldFlavor() {
        try {
            // A JVM-local flavor passes the object by reference, with no serialization.
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + DataField.class.getName(),
                    "Data Field", DataField.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            // Loading the nested class DataField is not expected to fail.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Exports the selected field of the record set tree, or the first field of the Ledger Tool's
     * record set, and imports it onto a cell of the sheet table as a FieldMapping: the drop cell,
     * or the selected cell when pasted. A record set the report does not hold yet is added to the
     * tree first, keeping the fields of a held record set of the same id.
     */
    public final TransferHandler dataFieldTransferHandler = new TransferHandler() {

        @Override
        public int getSourceActions(JComponent c) {
            // Copy only, so a drag never removes a field from the tree.
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            if (c == recordSetTree) {
                TreePath path = recordSetTree.getSelectionPath();
                // Only a field leaf exports; dragging a record set node or the root gives nothing.
                if (path != null && ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof Field) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                    // The parent of a field node holds its record set.
                    RecordSet recordSet = (RecordSet) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
                    return new DataField(recordSet, (Field) node.getUserObject());
                }
                return null;
            }
            // Any component inside a LedgerTool exports, always with the first field of the record
            // set's definition.
            LedgerTool ledgerTool = (LedgerTool) SwingUtilities.getAncestorOfClass(LedgerTool.class, c);
            if (ledgerTool != null && ledgerTool.recordSet != null && !ledgerTool.recordSet.definition.fields.isEmpty()) {
                return new DataField(ledgerTool.recordSet, ledgerTool.recordSet.definition.fields.get(0));
            }
            return null;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Only the sheet table accepts; the tree never takes a drop.
            return support.getComponent() == sheetTable && support.isDataFlavorSupported(DATA_FIELD_FLAVOR);
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }
            // For a paste, the selected cell is used.
            int row = sheetTable.getSelectedRow();
            int column = sheetTable.getSelectedColumn();
            if (support.isDrop()) {
                JTable.DropLocation location = (JTable.DropLocation) support.getDropLocation();
                row = location.getRow();
                column = location.getColumn();
            }
            // Column 0 holds the row numbers
            if (row < 0 || column < 1) {
                // A negative row means there is no drop row or no selection.
                return false;
            }
            try {
                DataField dataField = (DataField) support.getTransferable().getTransferData(DATA_FIELD_FLAVOR);
                // Compared by identity: a tree drag gives the held object, while a Ledger Tool
                // drag may give a new object with the same id.
                RecordSet held = report.recordSets.get(dataField.recordSet.id);
                if (held != dataField.recordSet) {
                    // A record set of the same id dragged again keeps the fields of the one it replaces
                    for (Field field : held != null ? held.definition.fields : List.<Field>of()) {
                        if (dataField.recordSet.definition.fields.stream().noneMatch(f -> f.id.equals(field.id))) {
                            dataField.recordSet.definition.fields.add(field);
                        }
                    }
                    // Replaces the held record set in the report and in the tree without changing
                    // the selection.
                    addRecordSetToTree(dataField.recordSet, false);
                }
                // The table row is used as the sheet row and the table column less one as the
                // sheet column, so row 2, column 3 gives "C3".
                FieldMapping mapping = new FieldMapping(getSelectedSheetName(), new CellReference(row, column - 1).formatAsString(),
                        dataField.recordSet.id, dataField.field.id);
                // TreeSet.add keeps an equal element already held, so the old mapping is removed
                // first to let the new one replace it.
                report.fieldMappings.remove(mapping);
                report.fieldMappings.add(mapping);
                logger.info("Mapped " + mapping);
                // Redraws so the cell shows the new mapping.
                showSheet();
                return true;
            } catch (Exception ex) {
                // Any failure, including a null report, is logged and the drop is refused.
                logger.log(Level.SEVERE, null, ex);
                return false;
            }
        }
    };

    /**
     * Opens the Ledger Tool. Without a default connection the user first picks one of the loaded
     * connections; when none is loaded, the standard connections file ~/.valsalia/connections.xml is
     * read.
     */
    private final Action ledgerToolAction = new AbstractAction("Ledger Tool") {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                if (ReportHelper.defaultConnection == null) {
                    File connectionsFile = Settings.getStandardConfigFile("connections.xml");
                    // The standard file is read only when no connection at all is loaded.
                    if (ETLConnectionMap.keySet().isEmpty() && connectionsFile.exists()) {
                        ETLConnectionMap.readFromFile(connectionsFile);
                    }
                    Object[] names = ETLConnectionMap.keySet().toArray();
                    if (names.length == 0) {
                        throw new Exception("No database connection is loaded.");
                    }
                    Object name = JOptionPane.showInputDialog(FixFormatReportDesigner.this, "Connection for the Ledger Tool:",
                            "Select the Connection", JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
                    // Cancel returns null, and no Ledger Tool opens.
                    if (name == null) {
                        return;
                    }
                    // Kept in ReportHelper.defaultConnection, so later opens skip this dialog.
                    ReportHelper.defaultConnection = ETLConnectionMap.get((String) name);
                }
                new LedgerTool(FixFormatReportDesigner.this).getDialog(FixFormatReportDesigner.this).setVisible(true);
            } catch (Exception ex) {
                ErrorDialog.show(FixFormatReportDesigner.this, ex);
            }
        }
    };

    public FixFormatReportDesigner(Window owner, FixFormatReport report, File file) {
        this.owner = owner;
        setLayout(new BorderLayout(6, 6));

        JPanel topPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
        topPane.add(new JLabel("Sheet:"));
        topPane.add(sheetBox);
        topPane.add(new ToolBarButton(ledgerToolAction));
        add(topPane, BorderLayout.NORTH);

        // Columns keep their width, so a wide sheet scrolls instead of squeezing.
        sheetTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        sheetTable.setCellSelectionEnabled(true);
        // A drop targets a cell, never a point between rows.
        sheetTable.setDropMode(DropMode.ON);
        sheetTable.setTransferHandler(dataFieldTransferHandler);
        // Drags start in the tree; the sheet table only receives them.
        recordSetTree.setDragEnabled(true);
        recordSetTree.setTransferHandler(dataFieldTransferHandler);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(recordSetTree), new JScrollPane(sheetTable));
        splitPane.setDividerLocation(180);
        add(splitPane, BorderLayout.CENTER);

        sheetBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // A change fires DESELECTED and then SELECTED; reacting only to SELECTED draws the
                // sheet once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    showSheet();
                }
            }
        });

        if (report != null) {
            readFixFormReport(report);
            // Must follow readFixFormReport, which sets the report whose record sets this reads.
            readRecordSets();
        }
        if (file != null) {
            // Runs after readFixFormReport, so a given file overrides the report's own file.
            this.file = file;
        }
    }

    /**
     * Shows the sheets of the report's template and the cells of its first sheet.
     */
    public void readFixFormReport(FixFormatReport report) {
        this.report = report;
        this.file = report.file;
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
        for (int i = 0; i < report.workbook.getNumberOfSheets(); i++) {
            model.addElement(report.workbook.getSheetName(i));
        }
        sheetBox.setModel(model);
        // DefaultComboBoxModel selects its first element when it is added, so this draws the first
        // sheet.
        showSheet();
    }

    /**
     * Fills the tree with the report's record sets and their fields.
     */
    public void readRecordSets() {
        rootNode.removeAllChildren();
        // Reloads so the tree sees the emptied root before new nodes are inserted.
        treeModel.reload();
        for (RecordSet recordSet : report.recordSets.values()) {
            addNode(recordSet);
        }
        // getRowCount grows as rows expand, so every record set node gets expanded.
        for (int i = 0; i < recordSetTree.getRowCount(); i++) {
            recordSetTree.expandRow(i);
        }
    }

    /**
     * Adds a record set to the report and to the tree, replacing one of the same id.
     */
    public void addRecordSetToTree(RecordSet recordSet, boolean select) {
        // put keeps an existing id at its old place in recordSets, while its tree node moves to
        // the end.
        report.recordSets.put(recordSet.id, recordSet);
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) rootNode.getChildAt(i);
            if (((RecordSet) child.getUserObject()).id.equals(recordSet.id)) {
                treeModel.removeNodeFromParent(child);
                // Ids are unique in the tree, so the first match is the only one.
                break;
            }
        }
        TreePath path = new TreePath(addNode(recordSet).getPath());
        recordSetTree.expandPath(path);
        if (select) {
            recordSetTree.setSelectionPath(path);
            recordSetTree.scrollPathToVisible(path);
        }
    }

    private DefaultMutableTreeNode addNode(RecordSet recordSet) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(recordSet);
        for (Field field : recordSet.definition.fields) {
            // Field nodes allow no children, so they show as leaves.
            node.add(new DefaultMutableTreeNode(field, false));
        }
        // insertNodeInto notifies the tree. The fields were added with add before the node was
        // part of the tree.
        treeModel.insertNodeInto(node, rootNode, rootNode.getChildCount());
        return node;
    }

    public String getSelectedSheetName() {
        // Null while the model is empty.
        return (String) sheetBox.getSelectedItem();
    }

    /**
     * Shows the cells of the selected sheet: column letters as header, row numbers in the first
     * column, and a mapped cell as its mapping.
     */
    void showSheet() {
        Sheet sheet = report.workbook.getSheet(getSelectedSheetName());
        // getLastRowNum is zero-based, so a sheet with 5 rows gives 5, which is then raised to
        // 100.
        int rows = Math.max(sheet.getLastRowNum() + 1, MIN_ROWS);
        int columns = MIN_COLUMNS;
        for (Row row : sheet) {
            // getLastCellNum is the last index plus one, so it is already a count.
            columns = Math.max(columns, row.getLastCellNum());
        }
        for (FieldMapping mapping : report.fieldMappings) {
            if (mapping.sheetName.equals(sheet.getSheetName())) {
                CellReference reference = new CellReference(mapping.reference);
                // Grows the grid so a mapping beyond the used cells still shows: "AB150" gives 150
                // rows and 28 columns.
                rows = Math.max(rows, reference.getRow() + 1);
                columns = Math.max(columns, reference.getCol() + 1);
            }
        }
        // One extra row for the column letters and one extra column for the row numbers.
        Object[][] data = new Object[rows + 1][columns + 1];
        data[0][0] = "";
        for (int c = 0; c < columns; c++) {
            data[0][c + 1] = CellReference.convertNumToColString(c);
        }
        for (int r = 0; r < rows; r++) {
            data[r + 1][0] = r + 1;
        }
        DataFormatter formatter = new DataFormatter();
        for (Row row : sheet) {
            for (Cell cell : row) {
                data[row.getRowNum() + 1][cell.getColumnIndex() + 1] = formatter.formatCellValue(cell);
            }
        }
        for (FieldMapping mapping : report.fieldMappings) {
            if (mapping.sheetName.equals(sheet.getSheetName())) {
                CellReference reference = new CellReference(mapping.reference);
                // Drawn after the cell values, so a mapping hides the template's value in that
                // cell.
                data[reference.getRow() + 1][reference.getCol() + 1] = mapping.toString();
            }
        }
        sheetTable.setData(data);
    }

    /**
     * Asks for a .frxml file and saves the report to it.
     *
     * @throws Exception when no file is chosen or the file can not be written
     */
    public void saveAs() throws Exception {
        File start = file;
        if (start == null) {
            // Only the last extension is dropped: "Sales.2024.xlsx" gives "Sales.2024". Without a
            // template the name is "Report".
            String name = report.templateFile != null ? report.templateFile.getName().replaceFirst("\\.[^.]*$", "") : "Report";
            start = Settings.getStandardConfigFile("report/" + name + ".frxml");
        }
        File selected = FileUtils.openFileChooser(this, start, "Save the Fix Report", "FixReport Files", new String[]{"*.frxml"});
        if (selected == null) {
            throw new Exception("No Report File selected.");
        }
        // Checked case-insensitively, so "a.FRXML" is kept as it is, while "a" becomes "a.frxml".
        if (!selected.getName().toLowerCase().endsWith(".frxml")) {
            selected = new File(selected.getPath() + ".frxml");
        }
        report.save(selected);
        // A later saveAs offers this file first.
        file = selected;
        logger.info("Saved the Fix Report to " + selected.getAbsolutePath());
    }
}

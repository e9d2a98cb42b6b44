/*
 * Drives FixReportWizard's pages in-process, reaching their private fields by reflection.
 * user.home points at a per-test temporary directory, so the wizard's files land under
 * home/.valsalia/report. Each test gets a fresh wizard from setUp, and tearDown disposes it and
 * puts user.home back. The first test walks the file page's refusal messages in the order verify
 * checks them. The second passes the file page, edits and writes back the definitions page, maps a
 * cell by drag on the report page, saves, and reopens the saved report in edit mode.
 */
package com.valsalia.report;

import static org.junit.jupiter.api.Assertions.*;

import com.valsalia.swingui.WizardPanel;

import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the wizard's pages directly; its modal dialog is never shown. The templates lie in
 * ~/.valsalia/report, so the copy question does not come up.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FixReportWizardTest {

    @TempDir
    Path home;
    String oldHome;
    File reportDir;
    FixReportWizard wizard;
    WizardPanel filePanel;
    JTextField definitionField;
    JTextField templateField;

    @BeforeEach
    void setUp() throws Exception {
        oldHome = System.getProperty("user.home");
        // Set before the wizard is built; the tests then write into reportDir without creating it
        // themselves.
        System.setProperty("user.home", home.toString());
        reportDir = new File(home.toFile(), ".valsalia/report");
        wizard = new FixReportWizard(null, "Fix Report Wizard", "");
        filePanel = (WizardPanel) get(wizard, FixReportWizard.class, "filePanel");
        definitionField = (JTextField) get(filePanel, filePanel.getClass(), "definitionField");
        templateField = (JTextField) get(filePanel, filePanel.getClass(), "templateField");
    }

    @AfterEach
    void tearDown() {
        wizard.dispose();
        System.setProperty("user.home", oldHome);
    }

    /**
     * getDeclaredField sees only fields declared by c itself, so callers pass the exact class, the
     * runtime class for the page panels.
     */
    static Object get(Object o, Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Both tests use the same content: "Balance" with "Assets" in A1 and "Other" with
     * "Liabilities" in B2; the passed workbook is closed after writing.
     */
    File template(String name, Workbook wb) throws Exception {
        File file = new File(reportDir, name);
        try (Workbook w = wb; FileOutputStream os = new FileOutputStream(file)) {
            w.createSheet("Balance").createRow(0).createCell(0).setCellValue("Assets");
            w.createSheet("Other").createRow(1).createCell(1).setCellValue("Liabilities");
            w.write(os);
        }
        return file;
    }

    /**
     * Passes only if verify throws, and then compares the message exactly.
     */
    void refused(String message) {
        assertEquals(message, assertThrows(Exception.class, filePanel::verify).getMessage());
    }

    @Test
    void createModeFirstPage() throws Exception {
        // the default definitions file is copied from the resource
        File defaults = wizard.definitionFile;
        assertTrue(Files.readString(defaults.toPath()).contains("<definitions/>"));
        // Plain text under an .xlsx name: readable, but neither a definitions file nor a workbook,
        // so it serves both parse refusals.
        File notes = new File(reportDir, "notes.xlsx");
        Files.writeString(notes.toPath(), "no workbook");

        // A single space is refused as no selection; the definition is checked fully before any
        // template message appears.
        definitionField.setText(" ");
        refused("Please select a Definition File.");
        definitionField.setText(reportDir + "/missing.xml");
        refused("Can not read Definition File " + reportDir + "/missing.xml");
        definitionField.setText(notes.getPath());
        refused("Could not parse the File " + notes + "\nPlease select a correct Definition File.");
        definitionField.setText(defaults.getPath());
        refused("Please select an Excel Template File.");
        templateField.setText(reportDir + "/missing.xls");
        refused("Can not read the Excel Template File " + reportDir + "/missing.xls");
        templateField.setText(notes.getPath());
        refused("Could not parse the File " + notes + "\nPlease select a correct Excel File.");

        // Both the .xls and the .xlsx format pass, and a passing verify records the template on
        // the wizard.
        for (File file : new File[]{template("t.xls", new HSSFWorkbook()), template("t.xlsx", new XSSFWorkbook())}) {
            templateField.setText(file.getPath());
            assertTrue(filePanel.verify());
            assertEquals(file, wizard.templateFile);
        }
    }

    @Test
    void definitionsAndReportPagesThenEditMode() throws Exception {
        File definitions = new File(reportDir, "defs.xml");
        Definition.writeDefinition(definitions, Collections.singletonList(new Definition("d1", "SELECT 1", null, "H2")));
        File template = template("t.xlsx", new XSSFWorkbook());
        definitionField.setText(definitions.getPath());
        templateField.setText(template.getPath());
        assertTrue(filePanel.verify());

        // definitions page: shown, edited, written back when leaving
        WizardPanel definitionPanel = (WizardPanel) get(wizard, FixReportWizard.class, "definitionPanel");
        definitionPanel.activated();
        TemplateDefinitionPanel tdp = (TemplateDefinitionPanel) get(definitionPanel, definitionPanel.getClass(), "tdp");
        assertEquals("d1", tdp.table.getValueAt(0, 0));
        // Column 1 holds the connection name and column 2 the SQL; deactivating the page writes
        // the edits to the definitions file, read back here by ReportHelper.
        tdp.model.setValueAt("Other", 0, 1);
        tdp.model.setValueAt("SELECT 2", 0, 2);
        definitionPanel.deactivated();
        Definition written = ReportHelper.getDefinitionIdList(definitions).get(0);
        assertEquals("Other", written.connectionName);
        assertEquals("SELECT 2", written.sqlStr);

        // report page: sheets and cells of the template
        WizardPanel reportPanel = (WizardPanel) get(wizard, FixReportWizard.class, "reportPanel");
        reportPanel.activated();
        FixFormatReportDesigner designer = (FixFormatReportDesigner) get(reportPanel, reportPanel.getClass(), "designer");
        assertEquals(2, designer.sheetBox.getItemCount());
        assertEquals("Balance", designer.getSelectedSheetName());
        // Column 0 of the sheet table is taken by row headers, so sheet column A is table column 1
        // and A1 sits at row 0, column 1.
        assertEquals("A", designer.sheetTable.getColumnName(1));
        assertEquals("Assets", designer.sheetTable.getValueAt(0, 1));

        // a field dragged from the tree onto B3 maps that cell
        Definition definition = new Definition("d1", "SELECT 2", null, "H2");
        definition.fields.add(new Field("BALANCE_BC", "BALANCE_BC", Definition.SUM, ""));
        RecordSet recordSet = new RecordSet("H2", "$Balance_GL_Latest", definition);
        designer.addRecordSetToTree(recordSet, true);
        // The record set is the root's first child and its field the first grandchild; selecting
        // that field node is what the export takes.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) designer.rootNode.getChildAt(0);
        designer.recordSetTree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) node.getChildAt(0)).getPath()));
        // A private clipboard keeps the export off the system clipboard.
        Clipboard clipboard = new Clipboard("test");
        designer.dataFieldTransferHandler.exportToClipboard(designer.recordSetTree, clipboard, TransferHandler.COPY);
        // With the header column, row 2 and column 2 of the table are cell B3.
        designer.sheetTable.changeSelection(2, 2, false, false);
        assertTrue(designer.dataFieldTransferHandler.importData(
                new TransferHandler.TransferSupport(designer.sheetTable, clipboard.getContents(null))));
        FieldMapping mapping = designer.report.fieldMappings.first();
        assertEquals("Balance B3 > $Balance_GL_Latest.BALANCE_BC", mapping.sheetName + " " + mapping);
        assertEquals(mapping.toString(), designer.sheetTable.getValueAt(2, 2));
        // Switching sheets reloads the table: "Liabilities" in B2 is row 1, table column 2.
        designer.sheetBox.setSelectedItem("Other");
        assertEquals("Liabilities", designer.sheetTable.getValueAt(1, 2));

        // edit mode opens the saved report with its record sets and mappings
        File frxml = new File(reportDir, "t.frxml");
        designer.report.save(frxml);
        ((JRadioButton) get(filePanel, filePanel.getClass(), "radioButton2")).doClick();
        definitionField.setText(frxml.getPath());
        assertTrue(filePanel.verify());
        reportPanel.activated();
        // A different object under the same id shows the report page reloaded the record sets from
        // the file.
        assertNotSame(recordSet, designer.report.recordSets.get(recordSet.id));
        assertEquals("$Balance_GL_Latest", designer.rootNode.getChildAt(0).toString());
        assertEquals("BALANCE_BC", designer.rootNode.getChildAt(0).getChildAt(0).toString());
        assertEquals(mapping.toString(), designer.sheetTable.getValueAt(2, 2));
    }
}

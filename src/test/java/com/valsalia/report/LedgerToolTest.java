/*
 * Runs one LedgerTool, shared by every test, against an in-memory H2 database loaded from
 * ledger-h2.sql. That database is installed as ReportHelper's default connection for the class.
 * Since the tool and its designer are static, a before-each method resets the choice boxes and the
 * drag test clears what it added to the report. refresh clicks Refresh Data on the event thread,
 * waits for the progress bar to hide, flushes the event queue and reads the table model, so each
 * assertion compares whole tables as text.
 */
package com.valsalia.report;

import static org.junit.jupiter.api.Assertions.*;

import com.valsalia.etl.database.ETLConnection;
import com.valsalia.util.Settings;

import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ledger Tool with the H2 query builder on the test database ledger-h2.sql, driven through
 * Refresh Data as a user would. EUR converts into the book currency USD at 1.10 (previous) and
 * 1.20 (latest); A sums A1 (USD) and A2 (EUR).
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LedgerToolTest {

    /**
     * Static, because the before-all method that uses it is static; one directory serves the whole
     * class.
     */
    @TempDir
    static Path home;
    static String oldHome;
    static ETLConnection oldConnection;
    static FixFormatReportDesigner designer;
    static LedgerTool lt;

    @BeforeAll
    static void setUp() throws Exception {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Properties properties = new Properties();
        properties.setProperty("user", "sa");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the data loaded here stays between releases.
        ETLConnection connection = new ETLConnection("ledger", "org.h2.Driver", "jdbc:h2:mem:ledger;DB_CLOSE_DELAY=-1", properties, 2, 30);
        Connection c = connection.getConnection();
        try (Statement s = c.createStatement()) {
            s.execute("RUNSCRIPT FROM 'classpath:/com/valsalia/report/ledger-h2.sql'");
        } finally {
            // Returned in finally so a failing script does not keep the connection taken.
            connection.release(c);
        }
        oldConnection = ReportHelper.defaultConnection;
        ReportHelper.defaultConnection = connection;
        FixFormatReport report = new FixFormatReport();
        report.workbook = new XSSFWorkbook();
        report.workbook.createSheet("Balance");
        designer = new FixFormatReportDesigner(null, report, null);
        lt = new LedgerTool(designer);
        // Waits until attribute4Box is filled, then flushes the event queue so the tool's setup
        // has finished before any test starts.
        await(() -> lt.attribute4Box.getItemCount() > 0);
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterAll
    static void tearDown() {
        ReportHelper.defaultConnection = oldConnection;
        System.setProperty("user.home", oldHome);
    }

    @BeforeEach
    void defaults() {
        // Every test may change these, so they return to the defaults here: current index 1 the
        // latest date, previous index 0 none, level 2 down to A1 and A2, no grouping boxes and no
        // attribute.
        lt.currentDateBox.setSelectedIndex(1);
        lt.prevDateBox.setSelectedIndex(0);
        lt.levelBox.setSelectedIndex(2);
        lt.instrumentTypeCheckBox.setSelected(false);
        lt.currencyCheckBox.setSelected(false);
        lt.attribute1Box.setSelectedIndex(-1);
    }

    /**
     * Polls up to 1000 times every 20 ms, about 20 seconds, then asserts, so a condition never met
     * fails rather than hangs.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Presses Refresh Data and returns the table as "|"-joined lines, the header first. */
    static List<String> refresh() throws Exception {
        SwingUtilities.invokeAndWait(lt.refreshDataButton::doClick);
        await(() -> !lt.progressBar.isVisible());
        SwingUtilities.invokeAndWait(() -> { });
        TableModel model = lt.ledgerTable.getModel();
        List<String> lines = new ArrayList<>();
        // Row -1 stands for the header, so the list starts with the column names.
        for (int r = -1; r < model.getRowCount(); r++) {
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < model.getColumnCount(); c++) {
                cells.add(String.valueOf(r < 0 ? model.getColumnName(c) : model.getValueAt(r, c)));
            }
            lines.add(String.join("|", cells));
        }
        return lines;
    }

    @Test
    void latestSumsLevelsAndCurrencies() throws Exception {
        // A = A1 + A2: 120.00 + 84.00 = 204.00; FORMAT_CODE indents the child codes by four
        // spaces. At level 1 only A is left.
        assertEquals(Arrays.asList("CODE|FORMAT_CODE|DESCRIPTION|BALANCE_BC", "A|A|Assets|204.00",
                "A1|    A1|Cash|120.00", "A2|    A2|Loans|84.00"), refresh());
        lt.levelBox.setSelectedIndex(1);
        assertEquals(Arrays.asList("CODE|FORMAT_CODE|DESCRIPTION|BALANCE_BC", "A|A|Assets|204.00"), refresh());
    }

    @Test
    void previousDateAndLastYear() throws Exception {
        // the previous execution has fewer entries and the EUR rate of its own date
        lt.prevDateBox.setSelectedIndex(2);
        // BALANCE_D_BC is previous minus latest, for A 155.00 - 204.00 = -49.00, for A1 100.00 -
        // 120.00 = -20.00.
        assertEquals(Arrays.asList("CODE|FORMAT_CODE|DESCRIPTION|BALANCE_BC|BALANCE_P_BC|BALANCE_D_BC",
                "A|A|Assets|204.00|155.00|-49.00", "A1|    A1|Cash|120.00|100.00|-20.00",
                "A2|    A2|Loans|84.00|55.00|-29.00"), refresh());
        lt.prevDateBox.setSelectedIndex(0);
        // Index 3 of the current date box gives the previous execution's figures, the same as
        // BALANCE_P_BC above.
        lt.currentDateBox.setSelectedIndex(3);
        assertEquals(Arrays.asList("CODE|FORMAT_CODE|DESCRIPTION|BALANCE_BC", "A|A|Assets|155.00",
                "A1|    A1|Cash|100.00", "A2|    A2|Loans|55.00"), refresh());
    }

    @Test
    void complexOptionsGroupPerInstrumentTypeCurrencyAndAttribute() throws Exception {
        lt.instrumentTypeCheckBox.setSelected(true);
        lt.currencyCheckBox.setSelected(true);
        lt.attribute1Box.setSelectedIndex(0);
        assertEquals("Rating", lt.attribute1Box.getSelectedItem().toString());
        String header = "CODE|ID_INSTRUMENT_TYPE|ID_CURRENCY|CREDIT_RATING|FORMAT_CODE|DESCRIPTION|BALANCE_BC";
        // The A totals split by group: 24.00 + 120.00 + 60.00 = 204.00, and A2's 24.00 + 60.00
        // make its 84.00.
        assertEquals(Arrays.asList(header, "A|BOND|EUR|null|A|Assets|24.00", "A|BOND|USD|AAA|A|Assets|120.00",
                "A|LOAN|EUR|null|A|Assets|60.00", "A1|BOND|USD|AAA|    A1|Cash|120.00",
                "A2|BOND|EUR|null|    A2|Loans|24.00", "A2|LOAN|EUR|null|    A2|Loans|60.00"), refresh());
        // groups of both dates pair up, the unrated (null) ones too; BOND2 is new
        lt.prevDateBox.setSelectedIndex(2);
        // A group with no previous match shows null as BALANCE_P_BC, yet its difference is -24.00,
        // as if the missing balance were zero.
        assertEquals(Arrays.asList(header + "|BALANCE_P_BC|BALANCE_D_BC", "A|BOND|EUR|null|A|Assets|24.00|null|-24.00",
                "A|BOND|USD|AAA|A|Assets|120.00|100.00|-20.00", "A|LOAN|EUR|null|A|Assets|60.00|55.00|-5.00",
                "A1|BOND|USD|AAA|    A1|Cash|120.00|100.00|-20.00", "A2|BOND|EUR|null|    A2|Loans|24.00|null|-24.00",
                "A2|LOAN|EUR|null|    A2|Loans|60.00|55.00|-5.00"), refresh());
    }

    @Test
    void selectionBuildsRecordSetAndDoubleClickAddsIt() throws Exception {
        lt.instrumentTypeCheckBox.setSelected(true);
        refresh();
        SwingUtilities.invokeAndWait(() -> {
            // Row 2 is A1/BOND and row 3 A2/BOND; the second call toggles row 3 into the selection
            // on the last column, BALANCE_BC.
            lt.ledgerTable.changeSelection(2, lt.ledgerTable.getColumnCount() - 1, false, false);
            lt.ledgerTable.changeSelection(3, lt.ledgerTable.getColumnCount() - 1, false, true);
        });
        Definition definition = lt.recordSet.definition;
        // The id ends with the selected codes, A1 and A2, joined by a dash.
        assertEquals("$Balance_GL_Latest_A1-A2", lt.recordSet.id);
        assertEquals("[CODE=A1, ID_INSTRUMENT_TYPE=BOND][CODE=A2, ID_INSTRUMENT_TYPE=BOND]",
                "" + values(definition, 0) + values(definition, 1));
        assertEquals("BALANCE_BC", definition.fields.get(0).id);
        assertSame(Definition.SUM, definition.fields.get(0).function);

        // Emptied first so the definition count starts from zero; the file lies under the
        // redirected home.
        File file = Settings.getStandardConfigFile("report/FixReportDefinitions.xml");
        Files.writeString(file.toPath(), "<definitions/>");
        for (int click = 1; click <= 2; click++) {
            // clickCount 2 with button 1 makes each event a double click.
            SwingUtilities.invokeAndWait(() -> lt.ledgerTable.dispatchEvent(new MouseEvent(lt.ledgerTable,
                    MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
            SwingUtilities.invokeAndWait(() -> { });
            // the second click finds the SQL already stored and adds no definition
            List<Definition> definitions = ReportHelper.getDefinitionIdList(file);
            assertEquals(1, definitions.size());
            assertEquals(definition.sqlStr, definitions.get(0).sqlStr);
            // Each double click still adds one record set to the report.
            assertEquals(click, designer.report.recordSets.size());
        }
    }

    @Test
    void anotherColumnOfTheSameRowMapsItsOwnField() throws Exception {
        // A1's BALANCE_BC onto B4, then A1's BALANCE_P_BC onto C4, as the designer takes a drag
        lt.prevDateBox.setSelectedIndex(2);
        refresh();
        Clipboard clipboard = new Clipboard("test");
        try {
            // Columns 3 and 4 are BALANCE_BC and BALANCE_P_BC; ledger row 1 is A1. They land one
            // column left in the sheet table, whose column 0 is the row header: 3 goes to table
            // column 2, cell B, and 4 to C, both on table row 3, sheet row 4.
            for (int column = 3; column <= 4; column++) {
                int ledgerColumn = column;
                SwingUtilities.invokeAndWait(() -> {
                    lt.ledgerTable.changeSelection(1, ledgerColumn, false, false);
                    designer.dataFieldTransferHandler.exportToClipboard(lt.ledgerTable, clipboard, TransferHandler.COPY);
                    designer.sheetTable.changeSelection(3, ledgerColumn - 1, false, false);
                    assertTrue(designer.dataFieldTransferHandler.importData(
                            new TransferHandler.TransferSupport(designer.sheetTable, clipboard.getContents(null))));
                });
            }
            assertEquals("[B4 > $Balance_GL_Latest_Previous_A1.BALANCE_BC, C4 > $Balance_GL_Latest_Previous_A1.BALANCE_P_BC]",
                    designer.report.fieldMappings.toString());
            // the record set dragged again keeps the field that B4 maps
            assertEquals("[BALANCE_P_BC, BALANCE_BC]",
                    designer.report.recordSets.get("$Balance_GL_Latest_Previous_A1").definition.fields.toString());
        } finally {
            // The designer is shared, so the record sets and mappings made here are removed for
            // the other tests.
            designer.report.recordSets.clear();
            designer.report.fieldMappings.clear();
        }
    }

    /**
     * Lists "id=value" for each constraint, in the definition's constraint order, for one
     * constraint row.
     */
    static List<String> values(Definition definition, int row) {
        List<String> values = new ArrayList<>();
        for (Constraint c : definition.constrains) {
            values.add(c.id + "=" + definition.contraintsList.get(row).get(c));
        }
        return values;
    }
}

/*
 * Builds a Swing panel where a user picks a ledger scope, one or two execution dates, a maximum
 * hierarchy level and optional grouping columns, then turns those choices into one SQL statement.
 * The statement runs on a background thread and the rows land in a table of account balances. The
 * nested QueryBuilder writes the statement as common table expressions (ex, fxr, scope, i, c and
 * their _p twins for a comparison date). QueryBuilderH2 yields the same columns with every
 * expression inlined as a sub-query, and the constructor picks one of the two by the connection's
 * driver class. Selecting table cells turns the current query and selection into a RecordSet with
 * one constraint map per row, and a left double-click stores or reuses a report definition and
 * hands a record set to the designer. Scope and attribute lookups sit in static maps filled from
 * the database at startup and shared by the combo boxes.
 */
package com.valsalia.report;

import com.jd.swing.custom.component.panel.HeadingPanel;
import com.valsalia.etl.ETLOptionHashMap;
import com.valsalia.etl.database.ETLConnectionHelper;
import com.valsalia.icon.Icon16;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.GridBagPane;
import com.valsalia.swingui.MTable;
import com.valsalia.swingui.SwingUI;
import com.valsalia.swingui.ToolBarButton;
import com.valsalia.util.Settings;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel for picking ledger accounts. It owns the selector controls, the query builder chosen for
 * the connection and the latest RecordSet built from the table selection. Every SQL text it runs
 * or stores is produced by queryBuilder from the current state of these controls.
 */
public class LedgerTool extends JPanel {

  private final static Logger logger = Logger.getLogger(LedgerTool.class.getName());

  /**
   * Loads every attribute row. Attribute.addAll reads ID, LABEL and DESCRIPTION by position, so
   * the order of the first three columns matters and the fourth column is not read there.
   */
  private static final String QUERY_ATTRIBUTES = "SELECT\n"
          + "    a.ID_ATTRIBUTE\n"
          + "    , a.LABEL\n"
          + "    , a.DESCRIPTION\n"
          + "    , a.VALUE_TYPE\n"
          + "FROM CFE.ATTRIBUTE a ";
  /**
   * Loads only scopes whose status is 'C'. Scope.addAll reads the first three columns by position
   * as id, description and scope code, so reordering this select list would swap those values.
   */
  private static final String QUERY_SCOPE = "SELECT \n"
          + "    a.ID_ACCOUNTING_SCOPE\n"
          + "    , a.DESCRIPTION\n"
          + "    , a.ID_ACCOUNTING_SCOPE_CODE\n"
          + "    , a.ID_USER_EDITOR\n"
          + "    , a.ID_ORGANIZATION_UNIT\n"
          + "    , a.ID_STATUS\n"
          + "    , a.UPDATE_TIMESTAMP\n"
          + "FROM CFE.ACCOUNTING_SCOPE a WHERE ID_STATUS='C'";
  /**
   * Finds the latest execution with status R or H: first the greatest value_date, then the
   * greatest posting_date for that value date, giving one date pair unless several rows share both
   * maxima. A date box at index 1 uses it as the body of ex or ex_p.
   */
  private static final String QUERY_VALUE_DATE_LATEST = "SELECT value_date\n"
          + "                , posting_date\n"
          + "         FROM   cfe.execution x\n"
          + "         WHERE  id_status IN ( 'R', 'H' )\n"
          + "                AND value_date = (SELECT Max(value_date)\n"
          + "                                    FROM   cfe.execution\n"
          + "                                    WHERE  id_status IN ( 'R', 'H' )\n"
          + "                                 )"
          + "                AND posting_date = (SELECT Max(posting_date)\n"
          + "                                    FROM   cfe.execution\n"
          + "                                    WHERE  id_status IN ( 'R', 'H' )\n"
          + "                                           AND value_date = x.value_date)";
  /**
   * Same shape as the latest query, but the target value date is the greatest value_date_p among
   * those executions. It picks the execution at that earlier value date with its latest posting
   * date, and a date box at index 2 selects it.
   */
  private static final String QUERY_VALUE_DATE_PREVIOUS = "SELECT value_date\n"
          + "                , posting_date\n"
          + "         FROM   cfe.execution x\n"
          + "         WHERE  id_status IN ( 'R', 'H' )\n"
          + "                AND value_date = (SELECT Max(value_date_p)\n"
          + "                                    FROM   cfe.execution\n"
          + "                                    WHERE  id_status IN ( 'R', 'H' )\n"
          + "                                 )"
          + "                AND posting_date = (SELECT Max(posting_date)\n"
          + "                                    FROM   cfe.execution\n"
          + "                                    WHERE  id_status IN ( 'R', 'H' )\n"
          + "                                           AND value_date = x.value_date)";
  /**
   * Like the previous-date query but driven by the greatest value_date_pp column; a date box at
   * index 3 selects it.
   */
  private static final String QUERY_VALUE_DATE_LAST_YEAR = "SELECT value_date\n"
          + "                , posting_date\n"
          + "         FROM   cfe.execution x\n"
          + "         WHERE  id_status IN ( 'R', 'H' )\n"
          + "                AND value_date = (SELECT Max(value_date_pp)\n"
          + "                                    FROM   cfe.execution\n"
          + "                                    WHERE  id_status IN ( 'R', 'H' )\n"
          + "                                 )"
          + "                AND posting_date = (SELECT Max(posting_date)\n"
          + "                                    FROM   cfe.execution\n"
          + "                                    WHERE  id_status IN ( 'R', 'H' )\n"
          + "                                           AND value_date = x.value_date)";
  /**
   * Designer that receives record sets and supplies both the sheet name used in record set names
   * and the transfer handler for drag and drop.
   */
  FixFormatReportDesigner designer;
  /**
   * Shared model array for both date boxes. The builders switch on the selected index, not the
   * text: 0 is null and means no date, 1 latest, 2 previous, 3 last year. Reordering this array
   * changes which SQL each label produces.
   */
  String[] valueDates = new String[]{
    null
    , "Latest"
    , "Previous"
    , "Last Year"
  };
  /**
   * Level choices. Every entry after the first starts with its digit, which buildQuery cuts out
   * with substring(0, 1) to form the level limit; index 0 means no limit.
   */
  String[] levels = new String[]{
    "All"
    , "1 - First"
    , "2 - Second"
    , "3 - Third"
    , "4 - Fourth"
    , "5 - Fith"
    , "6 - Sixth"
  };
  /**
   * Holds Scope objects once the startup load finishes. buildScopeQuery casts and dereferences the
   * selected item, so a query can only be built once a scope is selected.
   */
  JComboBox scopeBox = new JComboBox();
  JComboBox currentDateBox = new JComboBox();
  /**
   * Index 0 (null) switches off every comparison part of the query: ex_p, fxr_p, i_p, c_p and the
   * balance_p_bc and balance_d_bc columns.
   */
  JComboBox prevDateBox = new JComboBox();
  JComboBox levelBox = new JComboBox();

  /**
   * When checked, id_currency becomes a grouping column in the instrument, balance and final
   * selects, and it adds one more key column that the selection listener reads.
   */
  JCheckBox currencyCheckBox = new JCheckBox("Aggregate per Currency");
  JComboBox currencyBox = new JComboBox();

  JCheckBox accountingEventCheckBox = new JCheckBox("Aggregate per Accounting Event");
  JComboBox accountingEventBox = new JComboBox();

  JCheckBox feeTypeCheckBox = new JCheckBox("Aggregate per Fee Type");
  JComboBox feeTypeBox = new JComboBox();

  /**
   * When checked, id_instrument_type becomes a grouping column. In every select list it comes
   * before currency and the attributes, and the selection listener relies on this order when it
   * reads key columns by position.
   */
  JCheckBox instrumentTypeCheckBox = new JCheckBox("Aggregate per Instrument Type");
  JComboBox instrumentTypeBox = new JComboBox();

  /**
   * Indeterminate bar shown only while refreshTable runs; its text names the current phase.
   */
  JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL);

  /**
   * Chosen once in the constructor. All SQL text comes from this object, and it reads this panel's
   * combo boxes and check boxes every time it builds.
   */
  private final QueryBuilder queryBuilder;

  /**
   * Up to four attributes whose values become extra grouping columns. Box n maps to table alias cn
   * in the instrument query, and boxes 1 to 4 add their columns in that order to every select
   * list. Choosing the same attribute in two boxes gives two columns with the same alias.
   */
  JComboBox attribute1Box = new JComboBox();
  JComboBox attribute2Box = new JComboBox();
  JComboBox attribute3Box = new JComboBox();
  JComboBox attribute4Box = new JComboBox();
  /**
   * Holds the grouping controls. While it is hidden, changes to the scope, date and level boxes
   * refresh the table at once. While it is shown, the user has to press Refresh Data.
   */
  GridBagPane complexOptionsPane = new GridBagPane();
  /**
   * Toggles the grouping options and the Refresh Data button together. Hiding them clears every
   * grouping choice, so the next automatic refresh builds the plain per-code query again and
   * isComplexInstrument returns false.
   */
  private Action showComplexOptionsAction = new AbstractAction("Show Complex Options", Icon16.CONTROL_CENTER2) {
    @Override
    public void actionPerformed(ActionEvent e) {
      complexOptionsPane.setVisible(!complexOptionsPane.isVisible());
      refreshDataButton.setVisible(complexOptionsPane.isVisible());
      if (!complexOptionsPane.isVisible()) {
        instrumentTypeCheckBox.setSelected(false);
        instrumentTypeBox.setSelectedIndex(-1);
        currencyCheckBox.setSelected(false);
        currencyBox.setSelectedIndex(-1);
        accountingEventCheckBox.setSelected(false);
        accountingEventBox.setSelectedIndex(-1);
        feeTypeCheckBox.setSelected(false);
        feeTypeBox.setSelectedIndex(-1);
        attribute1Box.setSelectedIndex(-1);
        attribute2Box.setSelectedIndex(-1);
        attribute3Box.setSelectedIndex(-1);
        attribute4Box.setSelectedIndex(-1);
      }

    }
  };
  /**
   * Toolbar button bound to the toggle action, so its label and icon come from that action.
   */
  ToolBarButton showComplexOptionsButton = new ToolBarButton(showComplexOptionsAction);
  /**
   * Runs a refresh on demand. It is needed because item changes do not refresh the table while the
   * grouping options are visible.
   */
  private Action refreshDataAction = new AbstractAction("Refresh Data", Icon16.REDO) {
    @Override
    public void actionPerformed(ActionEvent e) {
      refreshTable();
    }
  };
  JButton refreshDataButton = new JButton(refreshDataAction);
  /**
   * Replaced after every finished selection change in the table. It is built from the current
   * query, with the selected columns as fields and one constraint map per selected row.
   */
  public RecordSet recordSet = null;
  public MTable ledgerTable = new MTable();
  /**
   * Shared by the scope, date and level boxes. A JComboBox reports both the deselected and the
   * newly selected item of one change, so each call path here can run refreshTable once per event.
   * Grouping edits never trigger a query by themselves while their pane is open.
   */
  private ItemListener itemListener = new ItemListener() {

    @Override
    public void itemStateChanged(ItemEvent e) {
      if (!complexOptionsPane.isVisible()) {
        refreshTable();
      }
    }
  };

  /**
   * A left double-click anywhere on the table hands a record set for the whole current query to
   * the designer through transferCell. Other clicks only change the selection, which the list
   * selection listener handles.
   */
  private MouseAdapter mouseAdapter = new MouseAdapter() {

    @Override
    public void mouseClicked(MouseEvent e) {
      // The click count must be exactly 2, so a triple click does not transfer a second time on
      // its third click.
      if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
        transferCell();
      }
    }
  };

  private KeyAdapter keyAdapter = new KeyAdapter() {

    @Override
    public void keyPressed(KeyEvent e) {
      if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_C && e.getSource().equals(ledgerTable)) {
      }

    }
  };

  /**
   * Fingerprint of a query, used as a definition id. Whitespace runs collapse to one space and the
   * ends are trimmed before hashing, so queries that differ only in spacing or line breaks get the
   * same id, while a change of letter case gives a different one.
   */
  public static String getHash(String sqlStr) {
    StringBuilder sb = new StringBuilder();
    String s = sqlStr.trim().replaceAll("\\s+", " ");
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // getBytes uses the platform default charset, so any non-ASCII text in the query is hashed
      // in that encoding.
      md.update(s.getBytes());
      byte[] byteData = md.digest();
      for (int i = 0; i < byteData.length; i++) {
        // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving a
        // zero-padded pair per byte. Example: byte 0x0a becomes 10 + 256 = 266, printed as 10a and
        // kept as 0a. The 32 bytes of SHA-256 therefore give 64 characters.
        sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
      }

    } catch (NoSuchAlgorithmException ex) {
      // If SHA-256 is unavailable, the error is logged and the empty builder is returned, so the
      // caller receives an empty id.
      Logger.getLogger(LedgerTool.class.getName()).log(Level.SEVERE, null, ex);
    }
    return sb.toString();

  }

  /**
   * Attached by refreshTable to both the row and the column selection models, so it runs when
   * either changes. Each final change rebuilds recordSet to describe the selected cells; events
   * fired while the user is still dragging are skipped by the isAdjusting check.
   */
  public ListSelectionListener listSelectionListener = new ListSelectionListener() {

    @Override
    public void valueChanged(ListSelectionEvent e) {
      if (!e.getValueIsAdjusting()) {
        try {
          // The SQL comes from the controls as they are now, not from the statement that filled
          // the table, so changing grouping options without refreshing makes these two differ.
          String sqlStr = queryBuilder.buildQuery();
          String id = getHash(sqlStr);
          // Because the id is the hash of the SQL, identical queries produce the same definition
          // id on every selection.
          Definition definition = new Definition(id, sqlStr, ReportHelper.defaultDefinitionFile.toURI().toASCIIString(), ReportHelper.defaultConnection.name);
          // Constraints are added in the same order as the key columns of the result: code,
          // instrument type, currency, then attributes 1 to 4. codeLength counts them so that the
          // row loop below reads exactly that many leading columns.
          Constraint constraint = new Constraint("CODE", "Account Code", "java.lang.String");
          definition.constrains.add(constraint);
          Attribute attribute;
          // Starts at 1 for CODE, which every query selects first. Example: currency checked and
          // attribute 2 chosen gives 3, so columns 0, 1 and 2 are read for each selected row.
          int codeLength = 1;
          if (instrumentTypeCheckBox.isSelected()) {
            definition.constrains.add(new Constraint("ID_INSTRUMENT_TYPE", "Instrument Type", "java.lang.String"));
            codeLength++;
          }
          if (currencyCheckBox.isSelected()) {
            definition.constrains.add(new Constraint("ID_CURRENCY", "Currency", "java.lang.String"));
            codeLength++;
          }
          // An empty attribute box yields null and adds no constraint. A later box still adds one,
          // which matches the query, since the query also skips empty boxes rather than leaving a
          // gap.
          attribute = (Attribute) attribute1Box.getSelectedItem();
          if (attribute != null) {
            definition.constrains.add(new Constraint(attribute.idAttribute, attribute.label, "java.lang.String"));
            codeLength++;
          }
          attribute = (Attribute) attribute2Box.getSelectedItem();
          if (attribute != null) {
            definition.constrains.add(new Constraint(attribute.idAttribute, attribute.label, "java.lang.String"));
            codeLength++;
          }
          attribute = (Attribute) attribute3Box.getSelectedItem();
          if (attribute != null) {
            definition.constrains.add(new Constraint(attribute.idAttribute, attribute.label, "java.lang.String"));
            codeLength++;
          }
          attribute = (Attribute) attribute4Box.getSelectedItem();
          if (attribute != null) {
            definition.constrains.add(new Constraint(attribute.idAttribute, attribute.label, "java.lang.String"));
            codeLength++;
          }
          // Each selected column becomes one field named after its column heading, in selection
          // order.
          int[] selectedColumns = ledgerTable.getSelectedColumns();
          for (int c : selectedColumns) {
            String columnName = ledgerTable.getColumnName(c);
            // Columns whose name starts with BALANCE (balance_bc, balance_p_bc, balance_d_bc) get
            // Definition.SUM and an empty sort text. All other columns get no aggregation and an
            // ascending sort with nulls last.
            definition.fields.add(new Field(columnName, columnName, columnName.toUpperCase().startsWith("BALANCE") ? Definition.SUM : null, !columnName.toUpperCase().startsWith("BALANCE") ? "Ascending NULLS last" : ""));
          }

          // One array of key values per selected row, each of length codeLength.
          ArrayList<String[]> selectedCodes = new ArrayList<String[]>();
          int[] selectedRows = ledgerTable.getSelectedRows();
          for (int r : selectedRows) {
            // Values are read from the table model at each selected row index, columns 0 to
            // codeLength - 1. A null cell becomes the text IS NULL rather than a null entry.
            String[] codes = new String[codeLength];
            for (int i = 0; i < codeLength; i++) {
              Object o = ledgerTable.getModel().getValueAt(r, i);
              codes[i] = o != null ? o.toString() : "IS NULL";
            }
            selectedCodes.add(codes);
          }

          // Builds the record set name. Example: sheet S1, scope code G, current Latest, no
          // previous date and selected rows with codes 1000 and 2000 give $S1_G_Latest_1000-2000;
          // a single row gives $S1_G_Latest_1000; no selected rows stop after the dates.
          Scope scope = (Scope) scopeBox.getSelectedItem();
          StringBuilder b = new StringBuilder("$");
          b.append(designer.getSelectedSheetName());
          b.append("_").append(scope.idAccountingScopeCode);
          // currentDateBox at index 0 holds null, so calling toString on it throws here.
          b.append("_").append(currentDateBox.getSelectedItem().toString());
          // Index 0 of the previous box is null, so its text is only appended when a comparison
          // date is chosen.
          if (prevDateBox.getSelectedIndex() > 0) {
            b.append("_").append(prevDateBox.getSelectedItem().toString());
          }
          if (selectedCodes.size() > 0) {
            b.append("_").append(selectedCodes.get(0)[0]);
          }
          // Only the first and last selected codes appear in the name, joined by a dash; the rows
          // in between are not named.
          if (selectedCodes.size() > 1) {
            b.append("-").append(selectedCodes.get(selectedCodes.size() - 1)[0]);
          }

          recordSet = new RecordSet(ReportHelper.defaultConnection.name, b.toString(), definition);
          recordSet.cache = false;
          int i = 0;
          // Each selected row becomes one map from constraint to code value. The map pairs values
          // by position with the constraints of the record set's definition and is stored at the
          // row's position in contraintsList.
          for (String[] codes : selectedCodes) {
            HashMap<Constraint, String> valueMap = new HashMap<Constraint, String>();
            int k = 0;
            for (Constraint c : recordSet.definition.constrains) {
              valueMap.put(c, codes[k]);
              k++;
            }
            recordSet.definition.contraintsList.add(i, valueMap);
            i++;

          }
          // Logs the field count so the size of each rebuilt record set can be followed in the
          // log.
          logger.info("Build recordset with " + recordSet.definition.fields.size() + " fields.");
        } catch (ClassNotFoundException ex) {
          Logger.getLogger(LedgerTool.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }
  };

  /**
   * Requires ReportHelper.defaultConnection to be set already, since its driver class name chooses
   * the query dialect. A name containing org.h2.driver in any letter case selects QueryBuilderH2;
   * any other selects the WITH-based QueryBuilder. The UI is built last, so queryBuilder exists
   * before any listener is attached.
   */
  public LedgerTool(FixFormatReportDesigner designer) {
    this.designer = designer;
    logger.info(ReportHelper.defaultConnection.driverClassName);
    this.queryBuilder = ReportHelper.defaultConnection.driverClassName.toLowerCase().contains("org.h2.driver") ? new QueryBuilderH2() : new QueryBuilder();

    buildUI();

  }

  /**
   * Lays out the controls, then loads scopes and attributes on a background thread. The table
   * stays empty until the first refresh.
   */
  private void buildUI() {
    setLayout(new BorderLayout(6, 6));

    // Each selection is set before its listener is added, so these defaults do not start a query.
    // The first query runs when the user changes scope, date or level, or presses Refresh Data.
    currentDateBox.setModel(new DefaultComboBoxModel(valueDates));
    currentDateBox.setSelectedIndex(1);
    currentDateBox.addItemListener(itemListener);
    prevDateBox.setModel(new DefaultComboBoxModel(valueDates));
    // The previous-date box starts at index 0, so the first queries have no comparison columns.
    prevDateBox.setSelectedIndex(0);
    prevDateBox.addItemListener(itemListener);
    levelBox.setModel(new DefaultComboBoxModel(levels));
    // The default maximum level is index 2, 2 - Second, which later gives WHERE gl_level<=2.
    levelBox.setSelectedIndex(2);
    levelBox.addItemListener(itemListener);

    GridBagPane topPane = new GridBagPane();
    // Scope, current date and previous date share the first row; the empty label with weight 1
    // takes the remaining width so the boxes stay at their preferred size on the left.
    topPane.add(scopeBox, "label=Scope:, fill=NONE, weightx=0.01, weighty=0.01");
    topPane.add(currentDateBox, "label=Current Date:, fill=NONE, weightx=0.01, weighty=0.01");
    topPane.add(prevDateBox, "label=Previous Date:, fill=NONE, weightx=0.01, weighty=0.01");
    topPane.add(new JLabel(), "fill=HORIZONTAL, weightx=1, weighty=0.01");

    topPane.add(levelBox, "nl, label=Maximum Level:, fill=NONE, weightx=0.01, weighty=0.01");
    topPane.add(refreshDataButton, "fill=NONE, gridx=4, weightx=0.01, weighty=0.01, gridwidth=2,anchor=SOUTHEAST");
    topPane.add(showComplexOptionsButton, "fill=NONE, gridx=6, weightx=0.01, weighty=0.01, gridwidth=1,anchor=SOUTHWEST");

    complexOptionsPane.add(instrumentTypeCheckBox, "fill=NONE, weightx=0.01, weighty=0.01");
    complexOptionsPane.add(attribute1Box, "label=Aggregation Attribute 1:, fill=NONE, weightx=0.01, weighty=0.01");
    complexOptionsPane.add(currencyCheckBox, "nl, fill=NONE, weightx=0.01, weighty=0.01");
    complexOptionsPane.add(attribute2Box, "label=Aggregation Attribute 2:, fill=NONE, weightx=0.01, weighty=0.01");
    complexOptionsPane.add(accountingEventCheckBox, "nl, fill=NONE, weightx=0.01, weighty=0.01");
    complexOptionsPane.add(attribute3Box, "label=Aggregation Attribute 3:, fill=NONE, weightx=0.01, weighty=0.01");
    complexOptionsPane.add(feeTypeCheckBox, "nl, fill=NONE, weightx=0.01, weighty=0.01");
    complexOptionsPane.add(attribute4Box, "label=Aggregation Attribute 4:, fill=NONE, weightx=0.01, weighty=0.01");

    // The options pane spans seven grid columns below the selectors and takes both the extra width
    // and the extra height.
    topPane.add(complexOptionsPane, "nl, fill=BOTH, weightx=1, weighty=1, gridwidth=7");

    add(topPane, BorderLayout.NORTH);

    add(new JScrollPane(ledgerTable), BorderLayout.CENTER);

    // Indeterminate mode animates regardless of the value. String painting is on so that
    // refreshTable's phase messages show.
    progressBar.setIndeterminate(true);
    progressBar.setValue(100);
    progressBar.setStringPainted(true);
    add(progressBar, BorderLayout.SOUTH);

    // Database loading runs off the event thread; only the model updates are posted back with
    // invokeLater. A failure in either query or in parsing shows an error dialog and leaves the
    // boxes empty.
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          // The element at index 1 of the returned array is used as the row data.
          Object[][] data = (Object[][]) ReportHelper.defaultConnection.getResultSetData(QUERY_SCOPE)[1];
          // Scopes are loaded before attributes, so if the scope load throws, attributes are not
          // loaded either.
          Scope.addAll(data);

          data = (Object[][]) ReportHelper.defaultConnection.getResultSetData(QUERY_ATTRIBUTES)[1];
          Attribute.addAll(data);

          // Models are replaced on the event thread, after both maps are complete.
          SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
              // scopeBox gets its listener only after index 0 is selected, so filling the model
              // does not trigger a refresh. With no scopes loaded, setSelectedIndex(0) throws on
              // the empty model.
              scopeBox.setModel(new DefaultComboBoxModel(Scope.getValueArr()));
              scopeBox.setSelectedIndex(0);
              scopeBox.addItemListener(itemListener);

              // Each attribute box gets its own model over a fresh sorted array, so choosing in
              // one box does not change the others. A null selection means that box adds no
              // grouping.
              attribute1Box.setModel(new DefaultComboBoxModel(Attribute.getValueArr()));
              attribute1Box.setSelectedItem(null);
              attribute2Box.setModel(new DefaultComboBoxModel(Attribute.getValueArr()));
              attribute2Box.setSelectedItem(null);
              attribute3Box.setModel(new DefaultComboBoxModel(Attribute.getValueArr()));
              attribute3Box.setSelectedItem(null);
              attribute4Box.setModel(new DefaultComboBoxModel(Attribute.getValueArr()));
              attribute4Box.setSelectedItem(null);

            }
          });
        } catch (Exception ex) {
          // The error dialog is shown from the background thread that caught the exception.
          ErrorDialog.show(LedgerTool.this, ex);
        }
      }

    }).start();
  }

  /**
   * True when any grouping choice is made. It decides whether the instrument expression i (and
   * i_p) is built and joined. Every i. column reference in the balance queries is written only
   * under one of these same conditions, so that alias is never used without its join.
   */
  private boolean isComplexInstrument() {
    return instrumentTypeCheckBox.isSelected() || instrumentTypeBox.getSelectedItem() != null
            || currencyCheckBox.isSelected() || currencyBox.getSelectedItem() != null
            || attribute1Box.getSelectedItem() != null
            || attribute2Box.getSelectedItem() != null
            || attribute3Box.getSelectedItem() != null
            || attribute4Box.getSelectedItem() != null;
  }

  /**
   * Shows the wait cursor and progress text, runs the query on a new thread, then swaps the result
   * into the table on the event thread. The wait cursor and bar are reset in finally, whether the
   * query succeeds or fails.
   */
  private void refreshTable() {

    SwingUI.showWaitCursor(this, true);
    progressBar.setVisible(true);
    progressBar.setString("Gather the data");
    new Thread(new Runnable() {

      @Override
      public void run() {
        // sqlStr is declared outside the try so the failure log can print the statement that
        // failed; it stays null if building the SQL throws.
        String sqlStr = null;
        try {
          sqlStr = queryBuilder.buildQuery();
          // Attribute ids are passed as named values id_attribute1 to id_attribute4 along with the
          // SQL; the SQL text itself also carries the ids as quoted literals.
          Map<String, Object> map = ETLConnectionHelper.map();
          Attribute attribute;
          attribute = (Attribute) attribute1Box.getSelectedItem();
          if (attribute != null) {
            map.put("id_attribute1", attribute.idAttribute);
          }
          attribute = (Attribute) attribute2Box.getSelectedItem();
          if (attribute != null) {
            map.put("id_attribute2", attribute.idAttribute);
          }
          attribute = (Attribute) attribute3Box.getSelectedItem();
          if (attribute != null) {
            map.put("id_attribute3", attribute.idAttribute);
          }
          attribute = (Attribute) attribute4Box.getSelectedItem();
          if (attribute != null) {
            map.put("id_attribute4", attribute.idAttribute);
          }
          // The rows are held in a final variable so the event-thread task below can read them.
          final Object[][] data = ReportHelper.defaultConnection.getResultSetData(sqlStr, 25, -1, map);
          // invokeAndWait blocks this worker until the table is filled, so finally runs only after
          // the new data is in place.
          SwingUtilities.invokeAndWait(new Runnable() {

            @Override
            public void run() {
              // This text replaces Gather the data once the query has returned.
              progressBar.setString("Populate the Table");
              // The selection listener is detached while data and selection are replaced, so
              // clearing the selection and loading rows do not rebuild a record set for stale
              // cells. It is attached again afterwards to both the row and the column selection
              // models.
              ledgerTable.getSelectionModel().removeListSelectionListener(listSelectionListener);
              ledgerTable.getColumnModel().getSelectionModel().removeListSelectionListener(listSelectionListener);
              ledgerTable.getSelectionModel().clearSelection();
              // The mouse listener and dragging are also removed first and restored after setData.
              // Each refresh therefore leaves one mouse listener attached, and drags only start on
              // the new data.
              ledgerTable.removeMouseListener(mouseAdapter);
              ledgerTable.setDragEnabled(false);
              ledgerTable.setData(data);
              ledgerTable.getSelectionModel().addListSelectionListener(listSelectionListener);
              ledgerTable.getColumnModel().getSelectionModel().addListSelectionListener(listSelectionListener);
              // Multiple interval selection combined with cell selection lets the user pick sets
              // of rows and columns together; the listener turns those into constraint rows and
              // fields.
              ledgerTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
              ledgerTable.setCellSelectionEnabled(true);
              ledgerTable.addMouseListener(mouseAdapter);
              ledgerTable.setDragEnabled(true);
              ledgerTable.setDropMode(DropMode.ON);
              // Drag and drop go through the designer's transfer handler, which is how picked
              // accounts reach the report.
              ledgerTable.setTransferHandler(designer.dataFieldTransferHandler);
            }
          });
        } catch (Exception ex) {
          // Logs the statement at SEVERE with {0} replaced by the SQL, then shows the exception to
          // the user.
          logger.log(Level.SEVERE, "Failed query:\n{0}", sqlStr);
          ErrorDialog.show(LedgerTool.this, ex);
        } finally {
          // Runs on the worker thread after the query ends or fails, hiding the bar and restoring
          // the normal cursor.
          progressBar.setVisible(false);
          SwingUI.showWaitCursor(LedgerTool.this, false);
        }

      }
    }).start();
  }

  /**
   * Adds a record set for the current query to the designer, reusing a stored
   * template with the same SQL or creating and saving a new one.
   */
  private void transferCell() {
    SwingUI.showWaitCursor(LedgerTool.this, true);
    // Runs on the event thread through invokeLater, so the definitions file is read, and possibly
    // written, there while the wait cursor shows.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {

        try {
          // Build the Query
          String sqlStr = queryBuilder.buildQuery();
          // Templates are kept in report/FixReportDefinitions.xml under the standard configuration
          // location that Settings resolves.
          File file = Settings.getStandardConfigFile("report/FixReportDefinitions.xml");
          Definition definition = null;
          List<Definition> definitions = ReportHelper.getDefinitionIdList(file);
          for (Definition d : definitions) {
            // Matching trims, collapses whitespace and ignores case on both sides, so a stored
            // template that differs only in layout or letter case is reused. The first match wins.
            if (sqlStr.trim().replaceAll("\\s+", " ").equalsIgnoreCase(d.sqlStr.trim().replaceAll("\\s+", " "))) {
              logger.info("Found existing Template " + d.id);
              definition = d;
              break;
            }
          }
          if (definition == null) {
            // A new template gets a random id with a $ prefix and a CODE constraint, and the list
            // of all definitions, including the new one, is written back to the file.
            String id = "$" + UUID.randomUUID();
            logger.info("Could not find an existing Template, but will create " + id);
            definition = new Definition(id, sqlStr, null, ReportHelper.defaultConnection.name);
            definition.constrains.add(new Constraint("CODE", "Account Code", "java.lang.String"));
            definitions.add(definition);
            Definition.writeDefinition(file, definitions);
          }
          // BALANCE_BC is added after the file is written, so a newly saved template does not
          // contain it in the file. It is added to the found or new in-memory definition on every
          // double-click.
          definition.fields.add(new Field("BALANCE_BC", "BALANCE_BC", null, null));

          // The record set name is a second random $ id, unrelated to the template id; caching is
          // switched off before the designer receives it.
          RecordSet recordSet = new RecordSet(ReportHelper.defaultConnection.name, "$" + UUID.randomUUID(), definition);
          recordSet.cache = false;
          designer.addRecordSetToTree(recordSet, true);
        } catch (Exception ex) {
          // Any failure during lookup, writing or handing over is shown in a dialog, and finally
          // restores the cursor either way.
          ErrorDialog.show(LedgerTool.this, ex);
        } finally {
          SwingUI.showWaitCursor(LedgerTool.this, false);
        }

      }
    });
  }

  /**
   * Wraps this panel in a modeless dialog owned by the component's window and kept on top, so the
   * user can drag accounts into the report behind it. pack runs while the options pane, refresh
   * button and progress bar are still visible, so the dialog is already sized for them when they
   * are shown later.
   */
  public JDialog getDialog(JComponent component) {
    Window owner = SwingUtilities.getWindowAncestor(component);
    JDialog dialog = new JDialog(owner, Dialog.ModalityType.MODELESS);
    dialog.setAlwaysOnTop(true);
    dialog.setTitle("Ledger Account Selection Tool");
    dialog.setLocationByPlatform(true);
    dialog.setLayout(new BorderLayout(6, 6));
    // Closing disposes the dialog rather than only hiding it.
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.add(this, BorderLayout.CENTER);
    HeadingPanel headerPanel = new HeadingPanel("Pick the Accounts and drag'n drop them into the report.", 19, 2);
    dialog.add(headerPanel, BorderLayout.NORTH);
    dialog.pack();
    complexOptionsPane.setVisible(false);
    refreshDataButton.setVisible(false);
    progressBar.setVisible(false);
    return dialog;
  }

  /**
   * Helper classes
   */
  private static final class Attribute implements Comparable<Attribute> {

    /**
     * Registry of attributes keyed by id and shared by all panels. Adding an id again replaces the
     * earlier entry, and nothing here removes entries.
     */
    private final static HashMap<String, Attribute> map = new HashMap<String, Attribute>();
    private final String idAttribute;
    private final String label;
    private final String description;

    public Attribute(String idAttribute, String label, String description) {
      this.idAttribute = idAttribute;
      this.label = label;
      this.description = description;
    }

    /**
     * Reads id, label and description by position. A row with fewer than three columns stops the
     * load with an exception, while rows before it stay added. The values must be strings or null,
     * or the casts fail.
     */
    public static void addAll(Object[][] data) throws Exception {
      for (Object[] row : data) {
        if (row.length >= 3) {
          Attribute.add((String) row[0], (String) row[1], (String) row[2]);
        } else {
          throw new Exception("Could not parse data " + Arrays.deepToString(row));
        }
      }
    }

    public static void add(String idAttribute, String label, String description) {
      Attribute attribute = new Attribute(idAttribute, label, description);
      map.put(attribute.idAttribute, attribute);
    }

    /**
     * Returns a new array of every registered attribute sorted by label, so each combo box gets
     * its own copy in label order.
     */
    public static Attribute[] getValueArr() {
      Attribute[] attributes = map.values().toArray(new Attribute[map.size()]);
      Arrays.sort(attributes);
      return attributes;
    }

    @Override
    public int compareTo(Attribute o) {
      // Orders by label with String.compareTo, which is case-sensitive, so Z sorts before a.
      return label.compareTo(o.label);
    }

    @Override
    public String toString() {
      // Shows the label, or the id when the label is null or empty.
      return (label != null && !label.isEmpty()) ? label : idAttribute;
    }

    public String getCompatibleID() {
      // Turns the id into a SQL column alias: uppercase, then each non-word character becomes an
      // underscore. Example: fee-type.x becomes FEE_TYPE_X. Two ids that differ only in such
      // characters or in case map to the same alias.
      return idAttribute.toUpperCase().replaceAll("\\W", "_");
    }
  }

  private static final class Scope implements Comparable<Scope> {

    /**
     * Registry of scopes keyed by scope id and shared by all panels; adding an id again replaces
     * the earlier entry.
     */
    private final static HashMap<String, Scope> map = new HashMap<String, Scope>();
    private final String idAccountingScope;
    private final String idAccountingScopeCode;
    private final String description;

    /**
     * The parameter order is id, description, code, matching the first three columns of
     * QUERY_SCOPE.
     */
    public Scope(String idAccountingScope, String description, String idAccountingScopeCode) {
      this.idAccountingScope = idAccountingScope;
      this.idAccountingScopeCode = idAccountingScopeCode;
      this.description = description;
    }

    public static void addAll(Object[][] data) throws Exception {
      for (Object[] row : data) {
        if (row.length >= 3) {
          // The id goes through toString, so a numeric id column works; description and code must
          // be strings or null, and a null id fails here.
          Scope.add(row[0].toString(), (String) row[1], (String) row[2]);
        } else {
          throw new Exception("Could not parse data " + Arrays.deepToString(row));
        }
      }
    }

    public static void add(String idAccountingScope, String description, String idAccountingScopeCode) {
      Scope scope = new Scope(idAccountingScope, description, idAccountingScopeCode);
      map.put(scope.idAccountingScope, scope);
    }

    /**
     * Returns a new array of all scopes sorted by code.
     */
    public static Scope[] getValueArr() {
      Scope[] scopes = map.values().toArray(new Scope[map.size()]);
      Arrays.sort(scopes);
      return scopes;
    }

    @Override
    public int compareTo(Scope o) {
      // Sorted by scope code, so the entry selected at startup is the scope with the smallest code
      // in String order.
      return idAccountingScopeCode.compareTo(o.idAccountingScopeCode);
    }

    @Override
    public String toString() {
      // Example: code G with id 7 displays as G (Version 7).
      return idAccountingScopeCode + " (Version " + idAccountingScope + ")";
    }
  }

  /**
   * Builds the statement from common table expressions, using nvl, Lpad, the one-row table dual
   * and a parallel hint. Each method reads the panel's controls at call time, so every build
   * reflects the selection as it is at that moment.
   */
  public class QueryBuilder {

    /**
     * Book currency from the ETL option BOOK_CURRENCY, otherwise NGN. It is read once when the
     * builder is created and placed into the FX queries as a quoted literal.
     */
    public final String BOOK_CURRENCY = ETLOptionHashMap.containsKey("BOOK_CURRENCY") ? ETLOptionHashMap.get("BOOK_CURRENCY") : "NGN";

    /**
     * Body of ex: the query for the selected index 1 to 3. Index 0 matches no branch and yields an
     * empty string.
     */
    public String buildCurrentExQuery() {
     
      StringBuilder b = new StringBuilder();

      if (currentDateBox.getSelectedIndex() == 1) {
        b.append(QUERY_VALUE_DATE_LATEST);
      } else if (currentDateBox.getSelectedIndex() == 2) {
        b.append(QUERY_VALUE_DATE_PREVIOUS);
      }
      if (currentDateBox.getSelectedIndex() == 3) {
        b.append(QUERY_VALUE_DATE_LAST_YEAR);
      }
 
      return b.toString();
    }

    /**
     * The same mapping for ex_p, driven by the previous-date box; buildQuery only calls it when
     * that box is above index 0.
     */
    public String buildPrevExQuery() {
      StringBuilder b = new StringBuilder();
      if (prevDateBox.getSelectedIndex() == 1) {
        b.append(QUERY_VALUE_DATE_LATEST);
      } else if (prevDateBox.getSelectedIndex() == 2) {
        b.append(QUERY_VALUE_DATE_PREVIOUS);
      }
      if (prevDateBox.getSelectedIndex() == 3) {
        b.append(QUERY_VALUE_DATE_LAST_YEAR);
      }

      return b.toString();
    }

    /**
     * Body of fxr: for each source currency, the rate into the book currency on the latest FX date
     * not after ex's value date, plus a constant row giving the book currency itself a rate of 1
     * so accounts already in book currency still join. Example: rates on day 1 and day 5 with ex
     * on day 3 pick day 1.
     */
    public String buildCurrentFxQuery() {
      StringBuilder b = new StringBuilder();
      b.append("SELECT id_currency_from\n"
              + "                , fxrate\n"
              + "         FROM   common.fxrate_hst f\n"
              + "         WHERE  f.value_date <= (SELECT value_date\n"
              + "                                 FROM ex)\n"
              + "                AND f.value_date = (SELECT Max(value_date)\n"
              + "                                    FROM   common.fxrate_hst\n"
              + "                                    WHERE  id_currency_from = f.id_currency_from\n"
              + "                                           AND id_currency_into = f.id_currency_into\n"
              + "                                           AND value_date <= (SELECT value_date FROM ex))\n"
              + "                AND id_currency_into = '" + BOOK_CURRENCY + "'\n"
              + "         UNION ALL\n"
              + "         SELECT '" + BOOK_CURRENCY + "'\n"
              + "                , 1\n"
              + "         FROM   dual");
      return b.toString();
    }

    /**
     * Body of fxr_p: the same rate selection, measured against ex_p's value date.
     */
    public String buildPrevFxQuery() {
      StringBuilder b = new StringBuilder();
      b.append("SELECT id_currency_from\n"
              + "                , fxrate\n"
              + "         FROM   common.fxrate_hst f\n"
              + "         WHERE  f.value_date <= (SELECT value_date\n"
              + "                                 FROM ex_p)\n"
              + "                AND f.value_date = (SELECT Max(value_date)\n"
              + "                                    FROM   common.fxrate_hst\n"
              + "                                    WHERE  id_currency_from = f.id_currency_from\n"
              + "                                           AND id_currency_into = f.id_currency_into\n"
              + "                                           AND value_date <= (SELECT value_date FROM ex_p))\n"
              + "                AND id_currency_into = '" + BOOK_CURRENCY + "'\n"
              + "         UNION ALL\n"
              + "         SELECT '" + BOOK_CURRENCY + "'\n"
              + "                , 1\n"
              + "         FROM   dual");
      return b.toString();
    }

    /**
     * Body of scope: the current rows of the selected scope code. The code is placed as a quoted
     * literal, and a null selection throws before any SQL is sent.
     */
    public String buildScopeQuery() {
      Scope scope = (Scope) scopeBox.getSelectedItem();

      return "SELECT *\n"
              + "         FROM   cfe.accounting_scope\n"
              + "         WHERE  id_status = 'C'\n"
              + "                AND id_accounting_scope_code = '" + scope.idAccountingScopeCode + "'";
    }

    /**
     * Body of i: each instrument row at ex's value and posting date, with its reference id plus
     * the chosen grouping columns. Attributes are LEFT joined per box as c1 to c4, so an
     * instrument without that attribute still appears with a null value; the value column is named
     * by getCompatibleID.
     */
    private String buildInstrumentQuery() {
      StringBuilder b = new StringBuilder();
      b.append("SELECT a.id_instrument_ref\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , a.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , a.id_currency\n");
      }
      Attribute attribute;
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c1.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c2.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c3.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c4.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      // Instrument history is read only at the exact date pair chosen by ex, and instrument_ref
      // supplies the id_instrument used by the attribute joins.
      b.append("         FROM   ex\n"
              + "                INNER JOIN cfe.instrument_hst a\n"
              + "                        ON a.value_date = ex.value_date\n"
              + "                           AND a.posting_date = ex.posting_date\n"
              + "                INNER JOIN cfe.instrument_ref b\n"
              + "                        ON a.id_instrument_ref = b.id_instrument_ref\n");
      // The join for box n is added under the same null check as its select column, so alias cn
      // exists exactly when the box has a selection.
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c1\n"
                + "                       ON c1.value_date = ex.value_date\n"
                + "                          AND c1.posting_date = ex.posting_date\n"
                + "                          AND c1.id_instrument = b.id_instrument\n"
                + "                          AND c1.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c2\n"
                + "                       ON c2.value_date = ex.value_date\n"
                + "                          AND c2.posting_date = ex.posting_date\n"
                + "                          AND c2.id_instrument = b.id_instrument\n"
                + "                          AND c2.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c3\n"
                + "                       ON c3.value_date = ex.value_date\n"
                + "                          AND c3.posting_date = ex.posting_date\n"
                + "                          AND c3.id_instrument = b.id_instrument\n"
                + "                          AND c3.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c4\n"
                + "                       ON c4.value_date = ex.value_date\n"
                + "                          AND c4.posting_date = ex.posting_date\n"
                + "                          AND c4.id_instrument = b.id_instrument\n"
                + "                          AND c4.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      return b.toString();
    }

    /**
     * Body of i_p: the same instrument query read at ex_p's dates, with attribute joins keyed to
     * ex_p.
     */
    private String buildPrevInstrumentQuery() {
      StringBuilder b = new StringBuilder();
      b.append("SELECT a.id_instrument_ref\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , a.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , a.id_currency\n");
      }
      Attribute attribute;
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c1.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c2.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c3.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c4.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("         FROM   ex_p\n"
              + "                INNER JOIN cfe.instrument_hst a\n"
              + "                        ON a.value_date = ex_p.value_date\n"
              + "                           AND a.posting_date = ex_p.posting_date\n"
              + "                INNER JOIN cfe.instrument_ref b\n"
              + "                        ON a.id_instrument_ref = b.id_instrument_ref\n");
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c1\n"
                + "                       ON c1.value_date = ex_p.value_date\n"
                + "                          AND c1.posting_date = ex_p.posting_date\n"
                + "                          AND c1.id_instrument = b.id_instrument\n"
                + "                          AND c1.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c2\n"
                + "                       ON c2.value_date = ex_p.value_date\n"
                + "                          AND c2.posting_date = ex_p.posting_date\n"
                + "                          AND c2.id_instrument = b.id_instrument\n"
                + "                          AND c2.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c3\n"
                + "                       ON c3.value_date = ex_p.value_date\n"
                + "                          AND c3.posting_date = ex_p.posting_date\n"
                + "                          AND c3.id_instrument = b.id_instrument\n"
                + "                          AND c3.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c4\n"
                + "                       ON c4.value_date = ex_p.value_date\n"
                + "                          AND c4.posting_date = ex_p.posting_date\n"
                + "                          AND c4.id_instrument = b.id_instrument\n"
                + "                          AND c4.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      return b.toString();
    }

    /**
     * Body of c: balance per branch code in book currency. The scope's branch rows link each code
     * to its inferior accounts. d unions credit entries at +amount with debit entries at -amount
     * posted on or before ex's posting date. Each amount times its account currency's rate is
     * summed and rounded to 2 places. Example: credits 100, debits 30, rate 2 give (100 - 30) * 2
     * = 140.
     */
    private String buildBalanceQuery() {
      StringBuilder b = new StringBuilder();
      b.append("SELECT b.code\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , d.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , d.id_currency\n");
      }
      Attribute attribute;
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }

      b.append("                , Round(Sum(d.amount * fxr.fxrate), 2) balance_bc\n"
              + "         FROM   scope\n"
              + "                INNER JOIN cfe.ledger_branch_branch b\n"
              + "                        ON b.id_accounting_scope = scope.id_accounting_scope\n"
              + "                INNER JOIN cfe.ledger_account c\n"
              + "                        ON b.code_inferior = c.code\n"
              + "                           AND c.id_accounting_scope_code = scope.id_accounting_scope_code\n"
              + "                INNER JOIN (SELECT id_account_credit id_account\n");
      // The credit branch names its columns id_account and amount. UNION ALL takes its column
      // names from this first branch, so the debit rows' id_account_debit and -amount are read
      // under those names too.
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , i.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , i.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("                                           , amount\n"
              + "                                    FROM   cfe.ledger_account_entry\n"
              + "                                           INNER JOIN ex\n"
              + "                                                   ON ledger_account_entry.posting_date <= ex.posting_date\n");
      // The inner join to i keeps only entries whose instrument appears in i, so with grouping on,
      // entries without a matching instrument at ex's dates drop out of the balance.
      if (isComplexInstrument()) {
        b.append("INNER JOIN i\n"
                + "                                           ON ledger_account_entry.id_instrument_ref = i.id_instrument_ref");
      }
      // The debit branch must select the same number of columns in the same order as the credit
      // branch, so every conditional column above is repeated below under the same condition.
      b.append("                                 UNION ALL\n"
              + "                                    SELECT id_account_debit\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , i.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , i.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("                                           , -amount\n"
              + "                                    FROM   cfe.ledger_account_entry\n"
              + "                                           INNER JOIN ex\n"
              + "                                                   ON ledger_account_entry.posting_date <= ex.posting_date\n");
      if (isComplexInstrument()) {
        b.append("INNER JOIN i\n"
                + "                                           ON ledger_account_entry.id_instrument_ref = i.id_instrument_ref");
      }
      // An account whose currency has no rate in fxr drops out through this inner join.
      b.append("                          ) d\n"
              + "                        ON c.id_account = d.id_account\n"
              + "                INNER JOIN fxr\n"
              + "                        ON c.id_currency = fxr.id_currency_from\n"
              + "         GROUP  BY b.code");
      // The grouping columns follow b.code in the same order as the select list, because every
      // selected column that is not aggregated has to be grouped.
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , d.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , d.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      return b.toString();
    }

    /**
     * Body of c_p: the balance query for the comparison date, reading ex_p, i_p and fxr_p. It
     * produces the same column names as c, including balance_bc.
     */
    private String buildBalancePQuery() {
      StringBuilder b = new StringBuilder();
      b.append("SELECT b.code\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , d.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , d.id_currency\n");
      }
      Attribute attribute;
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }

      // The previous balance uses fxr_p, so amounts are converted at the rates valid on the
      // comparison date.
      b.append("                , Round(Sum(d.amount * fxr_p.fxrate), 2) balance_bc\n"
              + "         FROM   scope\n"
              + "                INNER JOIN cfe.ledger_branch_branch b\n"
              + "                        ON b.id_accounting_scope = scope.id_accounting_scope\n"
              + "                INNER JOIN cfe.ledger_account c\n"
              + "                        ON b.code_inferior = c.code\n"
              + "                           AND c.id_accounting_scope_code = scope.id_accounting_scope_code\n"
              + "                INNER JOIN (SELECT id_account_credit id_account\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , i_p.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , i_p.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i_p.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i_p.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i_p.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i_p.").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("                                           , amount\n"
              + "                                    FROM   cfe.ledger_account_entry\n"
              + "                                           INNER JOIN ex_p\n"
              + "                                                   ON ledger_account_entry.posting_date <= ex_p.posting_date\n");
      if (isComplexInstrument()) {
        b.append("INNER JOIN i_p\n"
                + "                                           ON ledger_account_entry.id_instrument_ref = i_p.id_instrument_ref");
      }
      b.append("                                 UNION ALL\n"
              + "                                    SELECT id_account_debit\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , i_p.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , i_p.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i_p.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i_p.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i_p.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i_p.").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("                                           , -amount\n"
              + "                                    FROM   cfe.ledger_account_entry\n"
              + "                                           INNER JOIN ex_p\n"
              + "                                                   ON ledger_account_entry.posting_date <= ex_p.posting_date\n");
      if (isComplexInstrument()) {
        b.append("INNER JOIN i_p\n"
                + "                                           ON ledger_account_entry.id_instrument_ref = i_p.id_instrument_ref");
      }
      b.append("                          ) d\n"
              + "                        ON c.id_account = d.id_account\n"
              + "                INNER JOIN fxr_p\n"
              + "                        ON c.id_currency = fxr_p.id_currency_from\n"
              + "         GROUP  BY b.code");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , d.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , d.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      return b.toString();
    }

    /**
     * Assembles the full WITH statement. The expressions come in dependency order: ex before fxr
     * and i, scope before c, and the _p twins only when a comparison date is chosen. Every
     * expression but the last ends with a comma; c is followed by one only when c_p comes next.
     */
    public String buildQuery() {
      StringBuilder b = new StringBuilder("WITH ");
      b.append(" ex\n"
              + "\tAS (").append(buildCurrentExQuery()).append("),\n");
      b.append(" fxr\n"
              + "\tAS (").append(buildCurrentFxQuery()).append("),\n");
      // ex_p and fxr_p are written only with a comparison date, matching the c_p references
      // further down.
      if (prevDateBox.getSelectedIndex() > 0) {
        b.append(" ex_p\n"
                + "\tAS (").append(buildPrevExQuery()).append("),\n");
        b.append(" fxr_p\n"
                + "\tAS (").append(buildPrevFxQuery()).append("),\n");
      }
      b.append("     scope\n"
              + "     AS (").append(buildScopeQuery()).append("),\n");
      // i_p is needed only when both grouping and a comparison date are on, the same conditions
      // under which buildBalancePQuery joins it.
      if (isComplexInstrument()) {
        b.append("     i\n"
                + "     AS (").append(buildInstrumentQuery()).append("), ");
        if (prevDateBox.getSelectedIndex() > 0) {
          b.append("     i_p\n"
                  + "     AS (").append(buildPrevInstrumentQuery()).append("), ");
        }
      }
      b.append("     c\n"
              + "     AS (").append(buildBalanceQuery()).append(")");
      if (prevDateBox.getSelectedIndex() >= 1) {
        b.append(",\n"
                + "     c_p\n"
                + "     AS (").append(buildBalancePQuery()).append(")\n");
      } else {
        b.append("\n");
      }
      // Final select: one row per branch, taken from self-referencing branch rows where code
      // equals code_inferior, with the grouping columns, an indented code and the description. The
      // hint text is passed to the database unchanged.
      b.append("SELECT /*+parallel*/ a.code                    code\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , c.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , c.id_currency\n");
      }
      Attribute attribute;
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c.").append(attribute.getCompatibleID()).append("\n");
      }
      // The indent is four spaces per level below 1, so a gl_level 3 branch shows eight spaces
      // before its code.
      b.append("                , Lpad(' ', 4 * ( a.GL_LEVEL - 1 ), ' ') || a.code format_code\n"
              + "                     , b.description\n");
      b.append("                     , c.balance_bc\n");
      if (prevDateBox.getSelectedIndex() >= 1) {
        b.append("                     , c_p.balance_bc balance_p_bc\n");
        // The difference is previous minus current with nulls read as 0: previous 100 and current
        // 120 give -20; previous 500 with no current balance gives 500.
        b.append("                     , nvl(c_p.balance_bc,0)-nvl(c.balance_bc,0) balance_d_bc\n");
      }
      b.append("FROM   scope\n"
              + "       INNER JOIN cfe.ledger_branch_branch a\n"
              + "               ON a.code = a.code_inferior\n"
              + "                  AND a.id_accounting_scope = scope.id_accounting_scope\n"
              + "       INNER JOIN cfe.ledger_branch b\n"
              + "               ON a.id_accounting_scope = b.id_accounting_scope\n"
              + "                  AND a.code = b.code\n");

      // With a comparison date, both balance sets are full outer joined, so codes with a balance
      // on only one date still appear. The grouping match applies to the c_p join: attribute
      // columns compare null-safely, while instrument type and currency use plain equality.
      if (prevDateBox.getSelectedIndex() >= 1) {
        b.append("       FULL OUTER JOIN c\n"
                + "               ON a.code = c.code\n"
                + "              FULL OUTER JOIN c_p\n"
                + "               ON a.code = c_p.code\n");
        if (instrumentTypeCheckBox.isSelected()) {
          b.append("           AND c_p.id_instrument_type=c.id_instrument_type\n");
        }
        if (currencyCheckBox.isSelected()) {
          b.append("           AND c_p.id_currency=c.id_currency\n");
        }
        attribute = (Attribute) attribute1Box.getSelectedItem();
        if (attribute != null) {
          b.append("           AND (c_p.").append(attribute.getCompatibleID()).append(" = c.").append(attribute.getCompatibleID()).append(" or (c_p.").append(attribute.getCompatibleID()).append(" IS NULL AND c.").append(attribute.getCompatibleID()).append(" is null) )\n");
        }
        attribute = (Attribute) attribute2Box.getSelectedItem();
        if (attribute != null) {
          b.append("           AND (c_p.").append(attribute.getCompatibleID()).append(" = c.").append(attribute.getCompatibleID()).append(" or (c_p.").append(attribute.getCompatibleID()).append(" IS NULL AND c.").append(attribute.getCompatibleID()).append(" is null) )\n");
        }
        attribute = (Attribute) attribute3Box.getSelectedItem();
        if (attribute != null) {
          b.append("           AND (c_p.").append(attribute.getCompatibleID()).append(" = c.").append(attribute.getCompatibleID()).append(" or (c_p.").append(attribute.getCompatibleID()).append(" IS NULL AND c.").append(attribute.getCompatibleID()).append(" is null) )\n");
        }
        attribute = (Attribute) attribute4Box.getSelectedItem();
        if (attribute != null) {
          b.append("           AND (c_p.").append(attribute.getCompatibleID()).append(" = c.").append(attribute.getCompatibleID()).append(" or (c_p.").append(attribute.getCompatibleID()).append(" IS NULL AND c.").append(attribute.getCompatibleID()).append(" is null) )\n");
        }

      } else {
        // Without a comparison date, only branches that have a current balance are listed.
        b.append("       INNER JOIN c\n"
                + "               ON a.code = c.code\n");
      }

      // An index above 0 limits depth to the digit of the chosen label, so 3 - Third gives
      // gl_level<=3; All gives gl_level>0.
      if (levelBox.getSelectedIndex() > 0) {
        b.append("WHERE gl_level<=" + levelBox.getSelectedItem().toString().substring(0, 1) + " \n");
      } else {
        b.append("WHERE gl_level>0 \n");
      }
      // Sorts rows by the codes of their level 1 to 7 branch rows that list them as inferior,
      // nulls first, then by code and the grouping columns, with attribute nulls last. Rows that
      // share the leading codes but lack a deeper one come before those that have it.
      b.append("ORDER  BY (SELECT code\n"
              + "                      FROM   cfe.ledger_branch_branch\n"
              + "                      WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                             AND code_inferior = a.code\n"
              + "                             AND gl_level = 1) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 2) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 3) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 4) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 5) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 6) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 7) NULLS FIRST\n");
      b.append("               , code\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("           , c.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("           , c.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("           , c.").append(attribute.getCompatibleID()).append(" NULLS LAST\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("           , c.").append(attribute.getCompatibleID()).append(" NULLS LAST\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("           , c.").append(attribute.getCompatibleID()).append(" NULLS LAST\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("           , c.").append(attribute.getCompatibleID()).append(" NULLS LAST\n");
      }
      // Logs the full statement every time it is built.
      logger.info(b.toString());
      return b.toString();
    }
  }

  /**
   * Variant for H2, which inlines the common table expressions as sub-queries.
   */
  public class QueryBuilderH2 extends QueryBuilder {

    /**
     * Inside this class this field hides the parent's BOOK_CURRENCY. The FX overrides here use it,
     * and it falls back to USD instead of NGN when the ETL option is absent.
     */
    private final String BOOK_CURRENCY = ETLOptionHashMap.containsKey("BOOK_CURRENCY") ? ETLOptionHashMap.get("BOOK_CURRENCY") : "USD";

    /**
     * fxr as a self-contained query: the ex query is inlined twice as a derived table, once for
     * the upper date limit and once inside the latest-rate sub-query.
     */
    @Override
    public String buildCurrentFxQuery() {
      return new StringBuilder()
              .append("SELECT id_currency_from\n"
                      + "                , fxrate\n"
                      + "         FROM   common.fxrate_hst f\n"
                      + "         WHERE  f.value_date <= (SELECT value_date\n"
                      + "                                 FROM (").append(buildCurrentExQuery()).append(") ex)\n")
              .append("                AND f.value_date = (SELECT Max(value_date)\n")
              .append("                                    FROM   common.fxrate_hst\n")
              .append("                                    WHERE  id_currency_from = f.id_currency_from\n")
              .append("                                           AND id_currency_into = f.id_currency_into\n")
              .append("                                           AND value_date <= (SELECT value_date FROM (").append(buildCurrentExQuery()).append(") ex))\n")
              .append("                AND id_currency_into = '").append(BOOK_CURRENCY).append("'\n")
              .append("         UNION ALL\n")
              .append("         SELECT '").append(BOOK_CURRENCY).append("'\n")
              .append("                , 1\n")
              .append("         FROM   dual")
              .toString();
    }

    /**
     * fxr_p as a self-contained query, with the previous-date ex query inlined in both places.
     */
    @Override
    public String buildPrevFxQuery() {
      return new StringBuilder()
              .append("SELECT id_currency_from\n"
                      + "                , fxrate\n"
                      + "         FROM   common.fxrate_hst f\n"
                      + "         WHERE  f.value_date <= (SELECT value_date\n"
                      + "                                 FROM (").append(buildPrevExQuery()).append(") ex_p)\n")
              .append("                AND f.value_date = (SELECT Max(value_date)\n")
              .append("                                    FROM   common.fxrate_hst\n")
              .append("                                    WHERE  id_currency_from = f.id_currency_from\n")
              .append("                                           AND id_currency_into = f.id_currency_into\n")
              .append("                                           AND value_date <= (SELECT value_date FROM (").append(buildPrevExQuery()).append(") ex_p))\n")
              .append("                AND id_currency_into = '").append(BOOK_CURRENCY).append("'\n")
              .append("         UNION ALL\n")
              .append("         SELECT '").append(BOOK_CURRENCY).append("'\n")
              .append("                , 1\n")
              .append("         FROM   dual")
              .toString();
    }

    /**
     * Private, so it does not override the parent's method; calls from this class's balance query
     * reach this version, which inlines the current ex query as a derived table named ex.
     */
    private String buildInstrumentQuery() {
      StringBuilder b = new StringBuilder();
      b.append("SELECT a.id_instrument_ref\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , a.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , a.id_currency\n");
      }
      Attribute attribute;
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c1.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c2.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c3.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c4.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("         FROM   (").append(buildCurrentExQuery()).append(") ex \n")
              .append("                INNER JOIN cfe.instrument_hst a\n")
              .append("                        ON a.value_date = ex.value_date\n")
              .append("                           AND a.posting_date = ex.posting_date\n")
              .append("                INNER JOIN cfe.instrument_ref b\n")
              .append("                        ON a.id_instrument_ref = b.id_instrument_ref\n");
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c1\n"
                + "                       ON c1.value_date = ex.value_date\n"
                + "                          AND c1.posting_date = ex.posting_date\n"
                + "                          AND c1.id_instrument = b.id_instrument\n"
                + "                          AND c1.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c2\n"
                + "                       ON c2.value_date = ex.value_date\n"
                + "                          AND c2.posting_date = ex.posting_date\n"
                + "                          AND c2.id_instrument = b.id_instrument\n"
                + "                          AND c2.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c3\n"
                + "                       ON c3.value_date = ex.value_date\n"
                + "                          AND c3.posting_date = ex.posting_date\n"
                + "                          AND c3.id_instrument = b.id_instrument\n"
                + "                          AND c3.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c4\n"
                + "                       ON c4.value_date = ex.value_date\n"
                + "                          AND c4.posting_date = ex.posting_date\n"
                + "                          AND c4.id_instrument = b.id_instrument\n"
                + "                          AND c4.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      return b.toString();
    }

    /**
     * Inlines the previous ex query but still names the derived table ex, so its join text matches
     * the current-date version line for line.
     */
    private String buildPrevInstrumentQuery() {
      StringBuilder b = new StringBuilder();
      b.append("SELECT a.id_instrument_ref\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , a.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , a.id_currency\n");
      }
      Attribute attribute;
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c1.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c2.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c3.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c4.attribute_value ").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("         FROM   (").append(buildPrevExQuery()).append(") ex \n")
              .append("                INNER JOIN cfe.instrument_hst a\n")
              .append("                        ON a.value_date = ex.value_date\n")
              .append("                           AND a.posting_date = ex.posting_date\n")
              .append("                INNER JOIN cfe.instrument_ref b\n")
              .append("                        ON a.id_instrument_ref = b.id_instrument_ref\n");
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c1\n"
                + "                       ON c1.value_date = ex.value_date\n"
                + "                          AND c1.posting_date = ex.posting_date\n"
                + "                          AND c1.id_instrument = b.id_instrument\n"
                + "                          AND c1.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c2\n"
                + "                       ON c2.value_date = ex.value_date\n"
                + "                          AND c2.posting_date = ex.posting_date\n"
                + "                          AND c2.id_instrument = b.id_instrument\n"
                + "                          AND c2.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c3\n"
                + "                       ON c3.value_date = ex.value_date\n"
                + "                          AND c3.posting_date = ex.posting_date\n"
                + "                          AND c3.id_instrument = b.id_instrument\n"
                + "                          AND c3.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                LEFT JOIN cfe.instrument_attribute_hst c4\n"
                + "                       ON c4.value_date = ex.value_date\n"
                + "                          AND c4.posting_date = ex.posting_date\n"
                + "                          AND c4.id_instrument = b.id_instrument\n"
                + "                          AND c4.id_attribute = '").append(attribute.idAttribute).append("'\n");
      }
      return b.toString();
    }

    /**
     * Gives the same columns as the parent's c, but scope, ex, i and fxr are inlined sub-queries.
     * The instrument query is inlined once per union branch, and ex once more in each, so the
     * statement grows with each grouping choice.
     */
    private String buildBalanceQuery() {
      StringBuilder b = new StringBuilder();
      b.append("SELECT b.code\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , d.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , d.id_currency\n");
      }
      Attribute attribute;
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }

      b.append("                , Round(Sum(d.amount * fxr.fxrate), 2) balance_bc\n"
                      + "         FROM (").append(buildScopeQuery()).append(")  scope\n")
              .append("                INNER JOIN cfe.ledger_branch_branch b\n")
              .append("                        ON b.id_accounting_scope = scope.id_accounting_scope\n")
              .append("                INNER JOIN cfe.ledger_account c\n")
              .append("                        ON b.code_inferior = c.code\n")
              .append("                           AND c.id_accounting_scope_code = scope.id_accounting_scope_code\n")
              .append("                INNER JOIN (SELECT id_account_credit id_account\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , i.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , i.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("                                           , amount\n")
              .append("                                    FROM   cfe.ledger_account_entry\n")
              .append("                                           INNER JOIN (").append(buildCurrentExQuery()).append(") ex\n")
              .append("                                                   ON ledger_account_entry.posting_date <= ex.posting_date\n");
      // The instrument sub-query is aliased i, so the i. column references above resolve against
      // it.
      if (isComplexInstrument()) {
        b.append("INNER JOIN (").append(buildInstrumentQuery()).append(") i\n")
                .append("                                           ON ledger_account_entry.id_instrument_ref = i.id_instrument_ref");
      }
      b.append("                                 UNION ALL\n"
              + "                                    SELECT id_account_debit\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , i.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , i.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("                                           , -amount\n")
              .append("                                    FROM   cfe.ledger_account_entry\n")
              .append("                                           INNER JOIN (").append(buildCurrentExQuery()).append(") ex\n")
              .append("                                                   ON ledger_account_entry.posting_date <= ex.posting_date\n");
      if (isComplexInstrument()) {
        b.append("INNER JOIN (").append(buildInstrumentQuery()).append(") i\n")
                .append("                                           ON ledger_account_entry.id_instrument_ref = i.id_instrument_ref");
      }
      // fxr is inlined here, and it carries two more copies of the ex query inside it.
      b.append("                          ) d\n")
              .append("                        ON c.id_account = d.id_account\n")
              .append("                INNER JOIN (").append(buildCurrentFxQuery()).append(") fxr\n")
              .append("                        ON c.id_currency = fxr.id_currency_from\n")
              .append("         GROUP  BY b.code");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , d.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , d.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      return b.toString();
    }

    /**
     * Comparison balance with scope, ex_p, the previous instrument query and fxr_p inlined. The
     * instrument sub-query is aliased i, so the i. column references written above resolve.
     */
    private String buildBalancePQuery() {
      StringBuilder b = new StringBuilder();
      b.append("SELECT b.code\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , d.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , d.id_currency\n");
      }
      Attribute attribute;
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }

      b.append("                , Round(Sum(d.amount * fxr_p.fxrate), 2) balance_bc\n"
                      + "         FROM   (").append(buildScopeQuery()).append(") scope\n")
              .append("                INNER JOIN cfe.ledger_branch_branch b\n")
              .append("                        ON b.id_accounting_scope = scope.id_accounting_scope\n")
              .append("                INNER JOIN cfe.ledger_account c\n")
              .append("                        ON b.code_inferior = c.code\n")
              .append("                           AND c.id_accounting_scope_code = scope.id_accounting_scope_code\n")
              .append("                INNER JOIN (SELECT id_account_credit id_account\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , i.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , i.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("                                           , amount\n")
              .append("                                    FROM   cfe.ledger_account_entry\n")
              .append("                                           INNER JOIN (").append(buildPrevExQuery()).append(") ex_p\n")
              .append("                                                   ON ledger_account_entry.posting_date <= ex_p.posting_date\n");
      if (isComplexInstrument()) {
        b.append("INNER JOIN (").append(buildPrevInstrumentQuery()).append(") i\n")
                .append("                                           ON ledger_account_entry.id_instrument_ref = i.id_instrument_ref");
      }
      b.append("                                 UNION ALL\n"
              + "                                    SELECT id_account_debit\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , i.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , i.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , i.").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("                                           , -amount\n")
              .append("                                    FROM   cfe.ledger_account_entry\n")
              .append("                                           INNER JOIN (").append(buildPrevExQuery()).append(") ex_p\n")
              .append("                                                   ON ledger_account_entry.posting_date <= ex_p.posting_date\n");
      if (isComplexInstrument()) {
        b.append("INNER JOIN (").append(buildPrevInstrumentQuery()).append(") i\n")
                .append("                                           ON ledger_account_entry.id_instrument_ref = i.id_instrument_ref");
      }
      b.append("                          ) d\n")
              .append("                        ON c.id_account = d.id_account\n")
              .append("                INNER JOIN (").append(buildPrevFxQuery()).append(") fxr_p\n")
              .append("                        ON c.id_currency = fxr_p.id_currency_from\n")
              .append("         GROUP  BY b.code");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , d.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , d.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , d.").append(attribute.getCompatibleID()).append("\n");
      }
      return b.toString();
    }

    /**
     * A single SELECT with every former common table expression inlined. It keeps the parent's
     * column list, level filter and ordering.
     */
    @Override
    public String buildQuery() {
      StringBuilder b = new StringBuilder("");
      b.append("SELECT /*+parallel*/ a.code                    code\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("                , c.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("                , c.id_currency\n");
      }
      Attribute attribute;
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c.").append(attribute.getCompatibleID()).append("\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("                , c.").append(attribute.getCompatibleID()).append("\n");
      }
      b.append("                , Lpad(' ', 4 * ( a.GL_LEVEL - 1 ), ' ') || a.code format_code\n"
              + "                     , b.description\n");
      b.append("                     , c.balance_bc\n");
      if (prevDateBox.getSelectedIndex() >= 1) {
        b.append("                     , c_p.balance_bc balance_p_bc\n");
        b.append("                     , nvl(c_p.balance_bc,0)-nvl(c.balance_bc,0) balance_d_bc\n");
      }
      b.append("FROM   (").append(buildScopeQuery()).append(") scope\n")
              .append("       INNER JOIN cfe.ledger_branch_branch a\n")
              .append("               ON a.code = a.code_inferior\n")
              .append("                  AND a.id_accounting_scope = scope.id_accounting_scope\n")
              .append("       INNER JOIN cfe.ledger_branch b\n")
              .append("               ON a.id_accounting_scope = b.id_accounting_scope\n")
              .append("                  AND a.code = b.code\n");

      // With a comparison date, both balance sub-queries are LEFT joined instead of full outer
      // joined, so every selected branch row is kept and gets null balances where a date has none.
      if (prevDateBox.getSelectedIndex() >= 1) {
        b.append("       LEFT JOIN (").append(buildBalanceQuery()).append(") c\n")
                .append("               ON a.code = c.code\n")
                .append("              LEFT JOIN (").append(buildBalancePQuery()).append(") c_p\n")
                .append("               ON a.code = c_p.code\n");
        if (instrumentTypeCheckBox.isSelected()) {
          b.append("           AND c_p.id_instrument_type=c.id_instrument_type\n");
        }
        if (currencyCheckBox.isSelected()) {
          b.append("           AND c_p.id_currency=c.id_currency\n");
        }
        attribute = (Attribute) attribute1Box.getSelectedItem();
        if (attribute != null) {
          b.append("           AND (c_p.").append(attribute.getCompatibleID()).append(" = c.").append(attribute.getCompatibleID()).append(" or (c_p.").append(attribute.getCompatibleID()).append(" IS NULL AND c.").append(attribute.getCompatibleID()).append(" is null) )\n");
        }
        attribute = (Attribute) attribute2Box.getSelectedItem();
        if (attribute != null) {
          b.append("           AND (c_p.").append(attribute.getCompatibleID()).append(" = c.").append(attribute.getCompatibleID()).append(" or (c_p.").append(attribute.getCompatibleID()).append(" IS NULL AND c.").append(attribute.getCompatibleID()).append(" is null) )\n");
        }
        attribute = (Attribute) attribute3Box.getSelectedItem();
        if (attribute != null) {
          b.append("           AND (c_p.").append(attribute.getCompatibleID()).append(" = c.").append(attribute.getCompatibleID()).append(" or (c_p.").append(attribute.getCompatibleID()).append(" IS NULL AND c.").append(attribute.getCompatibleID()).append(" is null) )\n");
        }
        attribute = (Attribute) attribute4Box.getSelectedItem();
        if (attribute != null) {
          b.append("           AND (c_p.").append(attribute.getCompatibleID()).append(" = c.").append(attribute.getCompatibleID()).append(" or (c_p.").append(attribute.getCompatibleID()).append(" IS NULL AND c.").append(attribute.getCompatibleID()).append(" is null) )\n");
        }

      } else {
        // Without a comparison date, only branches with a current balance are listed, as in the
        // parent.
        b.append("       INNER JOIN (").append(buildBalanceQuery()).append(") c\n")
                .append("               ON a.code = c.code\n");
      }

      if (levelBox.getSelectedIndex() > 0) {
        b.append("WHERE gl_level<=" + levelBox.getSelectedItem().toString().substring(0, 1) + " \n");
      } else {
        b.append("WHERE gl_level>0 \n");
      }
      b.append("ORDER  BY (SELECT code\n"
              + "                      FROM   cfe.ledger_branch_branch\n"
              + "                      WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                             AND code_inferior = a.code\n"
              + "                             AND gl_level = 1) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 2) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 3) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 4) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 5) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 6) NULLS FIRST\n"
              + "                     , (SELECT code\n"
              + "                        FROM   cfe.ledger_branch_branch\n"
              + "                        WHERE  id_accounting_scope = a.id_accounting_scope\n"
              + "                               AND code_inferior = a.code\n"
              + "                               AND gl_level = 7) NULLS FIRST\n");
      b.append("               , code\n");
      if (instrumentTypeCheckBox.isSelected()) {
        b.append("           , c.id_instrument_type\n");
      }
      if (currencyCheckBox.isSelected()) {
        b.append("           , c.id_currency\n");
      }
      attribute = (Attribute) attribute1Box.getSelectedItem();
      if (attribute != null) {
        b.append("           , c.").append(attribute.getCompatibleID()).append(" NULLS LAST\n");
      }
      attribute = (Attribute) attribute2Box.getSelectedItem();
      if (attribute != null) {
        b.append("           , c.").append(attribute.getCompatibleID()).append(" NULLS LAST\n");
      }
      attribute = (Attribute) attribute3Box.getSelectedItem();
      if (attribute != null) {
        b.append("           , c.").append(attribute.getCompatibleID()).append(" NULLS LAST\n");
      }
      attribute = (Attribute) attribute4Box.getSelectedItem();
      if (attribute != null) {
        b.append("           , c.").append(attribute.getCompatibleID()).append(" NULLS LAST\n");
      }
      // Unlike the parent, this version does not log the statement; refreshTable logs it only when
      // the query fails.
      return b.toString();
    }
  }
}

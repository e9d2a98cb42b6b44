package com.valsalia.etl.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One named database connection setting with its own pool of JDBC connections.
 */
public class ETLConnection {

    /** A quoted literal, which is kept, or a named parameter ":name". */
    private static final Pattern PARAMETER = Pattern.compile("'(?:[^']|'')*'|(?<![:\\w]):([A-Za-z_]\\w*)");

    public String name;
    public String driverClassName;
    public String url;
    public Properties properties;
    /** The most connections the pool opens. */
    public int maxConnections;
    /** Seconds to wait for a free connection of a full pool. */
    public int timeout;
    /**
     * One manager per connection setting, built from this object.
     */
    private final ETLConnectionManager manager;

    public ETLConnection(String name, String driverClassName, String url, Properties properties, int maxConnections, int timeout) {
        this.name = name;
        this.driverClassName = driverClassName;
        this.url = url;
        this.properties = properties;
        this.maxConnections = maxConnections;
        this.timeout = timeout;
        this.manager = new ETLConnectionManager(this);
    }

    /**
     * A connection of the pool; give it back with release.
     */
    public Connection getConnection() throws InterruptedException, SQLException, ClassNotFoundException {
        return manager.getConnection();
    }

    public void release(Connection connection) {
        manager.release(connection);
    }

    /**
     * Runs the query and returns {String[] columnLabels, Object[][] rows}.
     */
    public Object[] getResultSetData(String sql) throws InterruptedException, SQLException, ClassNotFoundException {
        // maxRows -1 reads every row. Three result rows give a data length of 4, because the
        // labels come first.
        Object[][] data = getResultSetData(sql, 0, -1, null);
        Object[][] rows = new Object[data.length - 1][];
        System.arraycopy(data, 1, rows, 0, rows.length);
        // The labels come from getColumnLabel and are therefore Strings, so they can go into a
        // String[].
        return new Object[]{Arrays.copyOf(data[0], data[0].length, String[].class), rows};
    }

    /**
     * Runs the query and returns its rows after a first row of column labels. Each ":name" in the
     * SQL (outside quotes) whose name the map holds is bound to that value. A fetchSize of 0
     * leaves the driver's default; maxRows < 0 reads all rows.
     */
    public Object[][] getResultSetData(String sql, int fetchSize, int maxRows, Map<String, Object> parameters) throws InterruptedException, SQLException, ClassNotFoundException {
        List<Object> values = new ArrayList<Object>();
        StringBuffer b = new StringBuffer();
        Matcher m = PARAMETER.matcher(sql);
        while (m.find()) {
            // Group 1 is set only for a ":name" match. A quoted literal and a name the map lacks
            // are copied unchanged, so "a = :x AND b = ':y'" with x mapped gives "a = ? AND b =
            // ':y'".
            if (m.group(1) != null && parameters != null && parameters.containsKey(m.group(1))) {
                values.add(parameters.get(m.group(1)));
                // Each occurrence gets its own "?", so a name used twice binds its value twice, in
                // text order.
                m.appendReplacement(b, "?");
            } else {
                // quoteReplacement keeps any "$" or "\" of the matched text literal.
                m.appendReplacement(b, Matcher.quoteReplacement(m.group()));
            }
        }
        m.appendTail(b);

        List<Object[]> rows = new ArrayList<Object[]>();
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(b.toString())) {
            statement.setFetchSize(fetchSize);
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData metaData = rs.getMetaData();
                Object[] labels = new Object[metaData.getColumnCount()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = metaData.getColumnLabel(i + 1);
                }
                rows.add(labels);
                // rows also holds the labels, so "size <= maxRows" lets exactly maxRows data rows
                // through. maxRows 2 stops at size 3; maxRows 0 returns only the labels.
                while ((maxRows < 0 || rows.size() <= maxRows) && rs.next()) {
                    Object[] row = new Object[labels.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        } finally {
            // The connection goes back to the pool even when preparing or reading fails.
            release(connection);
        }
        return rows.toArray(new Object[rows.size()][]);
    }
}

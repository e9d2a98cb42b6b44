package com.valsalia.etl;

import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.dom4j.Element;

/**
 * Inserts every row into a table: {@code <target mode="database" connection="NAME"
 * table="TABLE"/>}. The columns are named like the source fields; the values go in as
 * parameters.
 */
public class DatabaseTarget extends ETLTarget {

    public String connection;
    public String table;
    private ETLConnection etlConnection;
    private Connection con;
    private PreparedStatement statement;

    @Override
    public void read(Element e) {
        connection = e.attributeValue("connection");
        table = e.attributeValue("table");
    }

    /**
     * Takes a connection of the named connection's pool and prepares
     * {@code INSERT INTO TABLE (FIELD1, ...) VALUES (?, ...)}.
     */
    @Override
    public void open(SourceField[] fields) throws Exception {
        // The map yields null for an unknown name, so this fails before any SQL is built or a
        // connection is taken.
        etlConnection = ETLConnectionMap.get(connection);
        if (etlConnection == null) {
            throw new SQLException("No connection named " + connection);
        }
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (SourceField field : fields) {
            // The separator goes before every field but the first, so fields a and b give "a, b"
            // and "?, ?": one placeholder per field.
            columns.append(columns.length() > 0 ? ", " : "").append(field.name);
            values.append(values.length() > 0 ? ", ?" : "?");
        }
        con = etlConnection.getConnection();
        // Table and column names go into the SQL text as they are; only the row values are bound.
        statement = con.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")");
    }

    @Override
    public void write(Object[] row) throws SQLException {
        // Binds by position, row[i] to parameter i + 1, so a row must follow the order of the
        // fields given to open.
        for (int i = 0; i < row.length; i++) {
            statement.setObject(i + 1, row[i]);
        }
        statement.executeUpdate();
    }

    /**
     * Closes the statement and gives the connection back to its pool.
     */
    @Override
    public void close() throws SQLException {
        try {
            if (statement != null) {
                statement.close();
            }
        } finally {
            // Runs even when closing the statement throws, so the connection always goes back to
            // its pool.
            etlConnection.release(con);
        }
    }
}

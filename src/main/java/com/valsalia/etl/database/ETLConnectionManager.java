/*
 * Pools JDBC connections for one connection definition. getConnection reuses an idle connection,
 * or opens a new one while fewer than maxConnections are open. release returns a connection to the
 * idle queue, and remove closes it and forgets it. openConnections counts every pooled connection
 * and availableConnections holds the idle subset, while a daemon timer closes one idle connection
 * every 150 seconds so a quiet pool shrinks. close drains the pool and stops the timer.
 */
package com.valsalia.etl.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ETLConnectionManager {

    public final static Logger logger = Logger.getLogger(ETLConnectionManager.class.getName());
    ETLConnection con;
    /**
     * Idle connections ready for reuse; the queue is unbounded, and each entry is also in
     * openConnections.
     */
    final LinkedBlockingQueue<Connection> availableConnections;
    /**
     * Every pooled connection, whether handed out or idle; its capacity maxConnections caps the
     * pool, and it is the lock that serialises getConnection.
     */
    final LinkedBlockingQueue<Connection> openConnections;
    TimerTask timerTask;
    Timer timer;

    public ETLConnectionManager(ETLConnection con) {
        this.con = con;
        availableConnections = new LinkedBlockingQueue();
        openConnections = new LinkedBlockingQueue(con.maxConnections);
        // periodically close one idle connection
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // At most one idle connection is closed per tick, so five idle ones take five
                // ticks, 750 seconds, to clear; connections in use are not touched.
                Connection con = availableConnections.poll();
                if (con != null) {
                    remove(con);
                    logger.log(Level.FINE, "removed connection, now {0} are open and {1} are available.", new Object[]{openConnections.size(), availableConnections.size()});
                }
            }
        };
        // Daemon thread, so the timer does not keep the JVM alive; the first run is after 150000
        // ms, then every 150000 ms.
        timer = new Timer("Conn. Mon", true);
        timer.scheduleAtFixedRate(timerTask, 150_000, 150_000);
    }

    public Connection getConnection() throws InterruptedException, SQLException, ClassNotFoundException {
        Connection connection = null;
        // Holding this lock makes the check-then-open below atomic, so two callers cannot both see
        // free capacity and open past maxConnections.
        synchronized (openConnections) {
            // A new connection is opened only when none is idle and the cap is not reached; with
            // maxConnections 3, 3 open and none idle, the else branch waits instead.
            if (availableConnections.isEmpty() && openConnections.remainingCapacity() > 0) {
                connection = getUnpooledConnection();
                openConnections.offer(connection);
                logger.log(Level.FINE, "opened new connection, now {0} are open and {1} are available.", new Object[]{openConnections.size(), availableConnections.size()});
            } else {
                // Waits up to con.timeout seconds while still holding the lock; release does not
                // take it, so a connection returned meanwhile ends the wait.
                connection = availableConnections.poll(con.timeout, TimeUnit.SECONDS);
                // On timeout no connection is handed out, as every open one is in use elsewhere.
                if (connection == null) {
                    throw new SQLException("could not get an available connection within " + con.timeout + " seconds");
                }
                // For URLs with this prefix the reset is skipped; otherwise a failure to clear
                // warnings or restore auto-commit is ignored.
                if (!con.url.startsWith("jdbc:xls:file:")) {
                    try {
                        connection.clearWarnings();
                    } catch (Exception e) {
                    }
                    try {
                        connection.setAutoCommit(true);
                    } catch (Exception e) {
                    }
                }
                logger.log(Level.FINE, "reused conection, now {0} are open and {1} are available.", new Object[]{openConnections.size(), availableConnections.size()});
            }
        }
        return connection;
    }

    /**
     * Opens a connection outside the pool: getConnection calls it to grow the pool, but a
     * connection taken directly is not counted in openConnections.
     */
    public Connection getUnpooledConnection() throws InterruptedException, SQLException, ClassNotFoundException {
        Connection connection = null;
        Class.forName(con.driverClassName);
        connection = DriverManager.getConnection(con.url, con.properties);
        DatabaseMetaData metaData = connection.getMetaData();
        // A failing session statement here is only logged, and the connection is still returned.
        if (metaData.getDatabaseProductName().toLowerCase().contains("oracle")
                && metaData.getDatabaseProductVersion().contains("Release 11.2.0.4")) {
            logger.fine("ENABLE PARALLEL processing on Oracle.");
            Statement st = null;
            try {
                st = connection.createStatement();
                st.executeUpdate("ALTER SESSION ENABLE PARALLEL QUERY");
                st.executeUpdate("ALTER SESSION ENABLE PARALLEL DML");
                st.executeUpdate("ALTER SESSION ENABLE PARALLEL DDL");
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, null, ex);
            } finally {
                if (st != null) {
                    st.close();
                }
            }
        }
        if (metaData.getDatabaseProductName().toLowerCase().contains("oracle")) {
            logger.fine("set \"_b_tree_bitmap_plans\"=false");
            Statement st = null;
            try {
                st = connection.createStatement();
                st.executeUpdate("alter session set \"_b_tree_bitmap_plans\"=false");
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, null, ex);
            } finally {
                if (st != null) {
                    st.close();
                }
            }
        }
        return connection;
    }

    /**
     * Resets warnings and auto-commit, then queues the connection as idle; a closed connection, or
     * one whose state cannot be read, is removed instead, and null is ignored.
     */
    public void release(Connection connection) {
        if (connection != null) {
            try {
                if (connection.isClosed()) {
                    remove(connection);
                } else {
                    try {
                        connection.clearWarnings();
                    } catch (Exception e) {
                    }
                    try {
                        connection.setAutoCommit(true);
                    } catch (Exception e) {
                    }
                    availableConnections.offer(connection);
                    logger.log(Level.FINE, "released connection, now {0} are open and {1} are available.", new Object[]{openConnections.size(), availableConnections.size()});
                }
            } catch (SQLException ex) {
                remove(connection);
                logger.log(Level.SEVERE, "Release connection", ex);
            }
        }
    }

    /**
     * Dropping it from both queues frees one slot of capacity; a close failure is only logged.
     */
    public void remove(Connection connection) {
        availableConnections.remove(connection);
        openConnections.remove(connection);
        try {
            connection.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        logger.log(Level.FINEST, "removed connection, now {0} are open and {1} are available.", new Object[]{openConnections.size(), availableConnections.size()});
    }

    /**
     * Empties openConnections through remove, which also clears each connection from
     * availableConnections, then cancels the timer so no later tick runs.
     */
    public void close() {
        while (!openConnections.isEmpty()) {
            Connection connection = openConnections.poll();
            remove(connection);
            try {
                connection.close();
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
        timer.cancel();
        logger.log(Level.INFO, "closed all connections, now {0} are open and {1} are available.", new Object[]{openConnections.size(), availableConnections.size()});
    }
}

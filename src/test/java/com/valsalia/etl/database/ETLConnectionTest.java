/*
 * Checks ETLConnection's pool and its named-parameter queries, and how ETLConnectionMap reads a
 * connections file, each on its own named H2 in-memory database.
 */
package com.valsalia.etl.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection pool, the queries with named parameters and the connections file, on H2 in
 * memory.
 */
class ETLConnectionTest {

    static ETLConnection h2(String db, int maxConnections) {
        // The last argument is the 1 s timeout that the full-pool check waits for.
        return new ETLConnection(db, "org.h2.Driver", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", new Properties(), maxConnections, 1);
    }

    @Test
    void poolReusesReleasedCapsAtMaxAndDropsClosed() throws Exception {
        ETLConnection c = h2("pool", 2);
        Connection a = c.getConnection();
        c.release(a);
        // A released connection is handed out again rather than a new one being opened.
        assertSame(a, c.getConnection());
        Connection b = c.getConnection();
        assertNotSame(a, b);
        // Full pool: after the 1 s timeout no connection in use is handed out, nor a third opened.
        assertThrows(java.sql.SQLException.class, c::getConnection);
        b.close();
        c.release(b);
        c.release(a);
        // Of the two released connections, the open a is reused.
        assertSame(a, c.getConnection());
        Connection d = c.getConnection();
        // The closed b is not handed out again; a fresh connection is opened in its place.
        assertFalse(d == a || d == b || d.isClosed());
    }

    @Test
    void resultSetDataBindsNamedParameters() throws Exception {
        ETLConnection c = h2("query", 1);
        Connection con = c.getConnection();
        con.createStatement().execute("CREATE TABLE T(ID INT, NAME VARCHAR(9)); INSERT INTO T VALUES (1,'a'),(2,'b'),(3,'c'),(4,'d')");
        c.release(con);
        Map<String, Object> p = ETLConnectionHelper.map();
        p.put("lo", 2);
        p.put("name", "b");
        // The quoted ':lo' must stay literal text while :lo and :name outside quotes are bound; ID
        // 2 is dropped by NAME <> 'b'.
        String sql = "SELECT ID, ID::VARCHAR AS S, ':lo' AS Q FROM T WHERE ID >= :lo AND NAME <> :name ORDER BY ID";
        Object[][] all = c.getResultSetData(sql, 25, -1, p);
        // Row 0 holds the column labels.
        assertEquals("[[ID, S, Q], [3, 3, :lo], [4, 4, :lo]]", Arrays.deepToString(all));
        // A row limit of 1 gives the label row plus one data row.
        assertEquals(2, c.getResultSetData(sql, 25, 1, p).length);
        // Without parameters, the result is a two-element array of column names and rows.
        Object[] plain = c.getResultSetData("SELECT NAME FROM T WHERE ID = 1");
        assertArrayEquals(new String[]{"NAME"}, (String[]) plain[0]);
        assertArrayEquals(new Object[][]{{"a"}}, (Object[][]) plain[1]);
    }

    @Test
    void connectionsFileNamesConnectionsInOrder(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("connections.xml"), "<connections>"
                + "<connection name=\"z\" driverClassName=\"org.h2.Driver\" url=\"jdbc:h2:mem:z\" maxConnections=\"3\" timeout=\"7\">"
                + "<property name=\"user\" value=\"sa\"/></connection>"
                + "<connection name=\"a\" driverClassName=\"org.h2.Driver\" url=\"jdbc:h2:mem:a\"/></connections>").toFile();
        ETLConnectionMap.readFromFile(file);
        List<String> names = List.copyOf(ETLConnectionMap.keySet());
        // Names keep file order. Only the last two are checked because the map is static and may
        // already hold other entries.
        assertEquals(List.of("z", "a"), names.subList(names.size() - 2, names.size()));
        ETLConnection z = ETLConnectionMap.get("z");
        assertEquals("jdbc:h2:mem:z 3 7 sa", z.url + " " + z.maxConnections + " " + z.timeout + " " + z.properties.getProperty("user"));
        // maxConnections is 10 when the attribute is absent.
        assertEquals(10, ETLConnectionMap.get("a").maxConnections);
        assertFalse(ETLConnectionMap.containsKey("nope"));
        assertNull(ETLConnectionMap.get("nope"));
    }
}

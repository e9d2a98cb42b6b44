/*
 * Runs extractSchema.main against an in-memory H2 database shaped like the catalogue it queries.
 * The connection is described in a database.xml placed in a fixed home folder. The test builds the
 * table, view and alias, writes the connection file, runs main and compares the SQL file it
 * writes. It then removes both files and any folder it created.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * extractSchema on an H2 database that stands in for the Oracle catalogue: the view ALL_FUNCTIONS
 * and the function DBMS_METADATA.GET_DDL (an alias to ddl below).
 */
public class extractSchemaTest {

    /** Like Oracle's GET_DDL, the DDL starts on a new line. */
    public static String ddl(String type, String name, String owner) {
        // The leading newline puts the DDL on the line after the name comment in the written file.
        return "\n  CREATE OR REPLACE " + type + " \"" + owner + "\".\"" + name + "\"";
    }

    @Test
    void writesTheDdlOfEveryFsetlFunction() throws Exception {
        File home = new File("/home/user"), xml = new File(home, "database.xml"), sql = new File("/tmp/fsetl_FUNCTION.sql");
        // Skips rather than fails when either fixed file already exists.
        assumeFalse(xml.exists() || sql.exists(), "would overwrite a file it did not make");
        // True only when this call created the folder, so cleanup removes no folder that was
        // already there.
        boolean madeHome = home.mkdirs();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
        // connection extractSchema opens sees these tables.
        String url = "jdbc:h2:mem:oracle;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            c.createStatement().execute("CREATE TABLE F(FUNCTION_NAME VARCHAR(30), OWNER VARCHAR(30));"
                    + "INSERT INTO F VALUES ('F_ONE','FSETL'),('OTHER','SYS'),('F_TWO','FSETL');"
                    + "CREATE VIEW ALL_FUNCTIONS AS SELECT FUNCTION_NAME, OWNER FROM F;"
                    + "CREATE SCHEMA DBMS_METADATA; CREATE ALIAS DBMS_METADATA.GET_DDL FOR 'extractSchemaTest.ddl'");
            Files.writeString(xml.toPath(), "<connections><connection name=\"FxF Union Bank\" driverClassName=\"org.h2.Driver\" url=\""
                    + url + "\" maxConnections=\"2\" timeout=\"5\"><property name=\"user\" value=\"sa\"/></connection></connections>");
            extractSchema.main(new String[0]);
            // Only the two FSETL functions appear, in table order; each is a name line, then the
            // ddl text, then a semicolon.
            assertEquals("--F_ONE\n  CREATE OR REPLACE FUNCTION \"FSETL\".\"F_ONE\";\n"
                    + "--F_TWO\n  CREATE OR REPLACE FUNCTION \"FSETL\".\"F_TWO\";\n", Files.readString(sql.toPath()));
        } finally {
            xml.delete();
            sql.delete();
            if (madeHome) {
                home.delete();
            }
        }
    }
}

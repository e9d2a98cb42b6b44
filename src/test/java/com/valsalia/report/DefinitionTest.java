/*
 * Writes report definitions with Definition.writeDefinition and reads them back with
 * ReportHelper.getDefinitionIdList, while user.home points at a temp folder. It also checks that a
 * constraint naming an unknown type class is refused.
 */
package com.valsalia.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefinitionTest {

    @Test
    void definitionListReadsBackWhatWriteDefinitionWrote(@TempDir Path dir) throws Exception {
        // ReportHelper makes its standard folder below user.home when it is loaded
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            readsBack(dir);
        } finally {
            // Restored even when an assertion fails, so later tests see the real home.
            System.setProperty("user.home", oldHome);
        }
    }

    void readsBack(Path dir) throws Exception {
        // The SQL contains line breaks and "<", which must survive the round trip unchanged.
        Definition balances = new Definition("balances", "SELECT code,\n  SUM(balance) AS balance_bc\nFROM t WHERE a < 1",
                "file:/defs.xml", "H2");
        balances.constrains.add(new Constraint("CODE", "Account Code", "java.lang.String"));
        balances.fields.add(new Field("BALANCE_BC", "Balance", Definition.SUM, ""));
        balances.fields.add(new Field("CODE", "Code", null, "Ascending NULLS last"));
        // A definition without a URL or constraints, to check that absent values read back as null
        // and empty.
        Definition plain = new Definition("plain", "SELECT 1", null, "H2");
        File file = dir.resolve("defs.xml").toFile();

        Definition.writeDefinition(file, Arrays.asList(balances, plain));
        List<Definition> read = ReportHelper.getDefinitionIdList(file);

        assertEquals(2, read.size());
        Definition d = read.get(0);
        assertEquals("balances", d.id);
        assertEquals(balances.sqlStr, d.sqlStr);
        assertEquals("file:/defs.xml", d.url);
        assertEquals("H2", d.connectionName);
        assertEquals("Account Code", d.constrains.get(0).label);
        // The type name is read back as a Class, not as text.
        assertEquals(String.class, d.constrains.get(0).type);
        // The constant written from Definition.SUM is read back as Function.SUM.
        assertEquals(Function.SUM, d.fields.get(0).function);
        // An empty sort stays "" rather than becoming null.
        assertEquals("", d.fields.get(0).sort);
        assertNull(d.fields.get(1).function);
        assertEquals("Ascending NULLS last", d.fields.get(1).sort);
        assertNull(read.get(1).url);
        assertTrue(read.get(1).constrains.isEmpty());
        // LedgerTool appends a new definition and writes the list back
        read.add(new Definition("new", "SELECT 2", null, "H2"));
        Definition.writeDefinition(file, read);
        // Writing replaces the file's contents, so reading gives 3 definitions, not 5.
        assertEquals(3, ReportHelper.getDefinitionIdList(file).size());
    }

    @Test
    void unknownConstraintClassIsRefused() {
        // The type name is resolved as a class when the constraint is constructed.
        assertThrows(ClassNotFoundException.class, () -> new Constraint("CODE", "Code", "no.such.Type"));
    }
}

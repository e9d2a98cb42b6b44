/*
 * Round-trips a FixFormatReport through save and the file constructor. A template workbook, one
 * record set and one cell mapping are written to an .frxml file and read back into a new report.
 * The record set's definition carries SQL, a SUM field and two constraint rows. Assertions compare
 * the read copy field by field, including the template path, its loaded workbook and the file it
 * came from.
 */
package com.valsalia.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixFormatReportTest {

    @Test
    void readsBackWhatItSaved(@TempDir Path dir) throws Exception {
        File template = dir.resolve("template.xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream os = new FileOutputStream(template)) {
            wb.createSheet("Balance").createRow(0).createCell(0).setCellValue("Assets");
            wb.write(os);
        }
        FixFormatReport report = new FixFormatReport();
        report.assignExcelTemplate(template);
        // The SQL holds a line break, so the equality check on the read copy shows the break
        // survives the file.
        Definition definition = new Definition("d1", "SELECT code\n, balance_bc FROM t", null, "H2");
        Constraint code = new Constraint("CODE", "Account Code", "java.lang.String");
        Constraint currency = new Constraint("ID_CURRENCY", "Currency", "java.lang.String");
        definition.constrains.add(code);
        definition.constrains.add(currency);
        definition.fields.add(new Field("BALANCE_BC", "BALANCE_BC", Definition.SUM, ""));
        // The second row carries the literal text "IS NULL" as a value, which must read back as
        // that same text.
        for (String[] row : new String[][]{{"1000", "EUR"}, {"2000", "IS NULL"}}) {
            HashMap<Constraint, String> values = new HashMap<Constraint, String>();
            values.put(code, row[0]);
            values.put(currency, row[1]);
            definition.contraintsList.add(values);
        }
        RecordSet recordSet = new RecordSet("H2", "$Balance_GL_Latest_1000-2000", definition);
        recordSet.cache = false;
        report.recordSets.put(recordSet.id, recordSet);
        report.fieldMappings.add(new FieldMapping("Balance", "B3", recordSet.id, "BALANCE_BC"));
        File file = dir.resolve("report.frxml").toFile();

        report.save(file);
        FixFormatReport read = new FixFormatReport(file);

        assertEquals(template.getAbsolutePath(), read.templateFile.getAbsolutePath());
        assertEquals("Balance", read.workbook.getSheetName(0));
        RecordSet rs = read.recordSets.get(recordSet.id);
        assertEquals("H2", rs.connectionName);
        assertFalse(rs.cache);
        assertEquals(definition.sqlStr, rs.definition.sqlStr);
        assertEquals(Function.SUM, rs.definition.fields.get(0).function);
        assertEquals(2, rs.definition.contraintsList.size());
        // Lookups into the read maps use the constraints of the read definition, taken by
        // position, as keys rather than the original objects.
        Constraint readCurrency = rs.definition.constrains.get(1);
        assertEquals("ID_CURRENCY", readCurrency.id);
        assertEquals("EUR", rs.definition.contraintsList.get(0).get(readCurrency));
        assertEquals("2000", rs.definition.contraintsList.get(1).get(rs.definition.constrains.get(0)));
        assertEquals("IS NULL", rs.definition.contraintsList.get(1).get(readCurrency));
        FieldMapping mapping = read.fieldMappings.first();
        // A mapping prints as "cell > recordSetId.fieldId"; the sheet name is kept apart in
        // sheetName.
        assertEquals("Balance B3 > $Balance_GL_Latest_1000-2000.BALANCE_BC", mapping.sheetName + " " + mapping);
        assertEquals(file, read.file);
    }
}

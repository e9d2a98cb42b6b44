/*
 * Writes a 300-row .xls with one sheet named "MBR320.1" at a fixed path under a home directory,
 * runs ExcelToolsBug.main with no arguments and expects it not to throw. The test is skipped when
 * that workbook already exists, and it deletes what it made afterwards.
 */
package com.valsalia.report;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelToolsBugTest {

    @Test
    void shiftsTheRowsOfSheetMbr320() throws Exception {
        File file = new File("/home/someuser/.valsalia/report/fxf_cbn/CNB_01_all.xls");
        assumeFalse(file.exists(), "would overwrite a workbook it did not make");
        File made = file;
        // Climbs to the highest missing ancestor so the final delete removes just the directories
        // mkdirs creates; with the parent present, made stays the file itself.
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        file.getParentFile().mkdirs();
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            HSSFSheet sheet = workbook.createSheet("MBR320.1");
            for (int r = 0; r < 300; r++) {
                sheet.createRow(r).createCell(0).setCellValue(r);
            }
            workbook.write(out);
        }
        try {
            assertDoesNotThrow(() -> ExcelToolsBug.main(new String[0]));
        } finally {
            FileUtils.forceDelete(made);
        }
    }
}

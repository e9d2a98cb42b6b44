/*
 * Opens a fixed .xls workbook, looks up one sheet by name and shifts its rows up 100 times;
 * nothing is saved, and try-with-resources closes the stream and workbook.
 */
package com.valsalia.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelToolsBug {

    /**
     * @param args the command line arguments
     * @throws java.io.FileNotFoundException
     */
    public static void main(String[] args) throws FileNotFoundException, IOException {
        String fileName = "/home/someuser/.valsalia/report/fxf_cbn/CNB_01_all.xls";
        int rowOffset = 11;
        final String sheetName = "MBR320.1";
        File file = new File(fileName);
        try (InputStream inputStream = new FileInputStream(file);
                HSSFWorkbook workbook = new HSSFWorkbook(inputStream)) {
        HSSFSheet sheet = workbook.getSheet(sheetName);
        for (int r=0; r<100; r++){
        // Each pass moves rows from index 12 through the last row up by one, so row 12 overwrites
        // row 11; row heights are left as they are.
        sheet.shiftRows(rowOffset + 1, sheet.getLastRowNum(), -1, false, false);
        }
        }
    }
}

package com.valsalia.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs after package: the jar that users run must open an .xls template with WorkbookFactory, as
 * FixReportWizard and FixFormatReport do, so it must keep poi's HSSF provider beside poi-ooxml's.
 */
class JarWorkbookProviderIT {

    @Test
    void builtJarOpensXlsTemplates(@TempDir Path dir) throws Exception {
        File xls = dir.resolve("template.xls").toFile();
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(xls)) {
            workbook.createSheet("Balance");
            workbook.write(out);
        }
        // The build must pass the packaged jar's path as the system property "jar"; without it new
        // File(null) throws NullPointerException.
        File jar = new File(System.getProperty("jar"));
        // The platform loader as parent hides the test classpath, so every poi class comes from
        // the jar alone.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            // Reached by reflection because the factory loaded here is a different class from the
            // one on the test classpath.
            Object workbook = loader.loadClass("org.apache.poi.ss.usermodel.WorkbookFactory")
                    .getMethod("create", File.class).invoke(null, xls);
            assertEquals("org.apache.poi.hssf.usermodel.HSSFWorkbook", workbook.getClass().getName());
            ((AutoCloseable) workbook).close();
        }
    }
}

package com.valsalia.report;

import com.valsalia.etl.database.ETLConnection;
import com.valsalia.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Shared state and file access of the report classes.
 */
public class ReportHelper {

    /** The connection the Ledger Tool queries; null until one is chosen. */
    public static ETLConnection defaultConnection = null;

    /** The standard definitions file, ~/.valsalia/report/FixReportDefinitions.xml. */
    public static File defaultDefinitionFile = Settings.getStandardConfigFile("report/FixReportDefinitions.xml");

    /**
     * Reads every definition of a definitions file, in file order, into a list that callers may
     * extend.
     *
     * @throws DocumentException when the file is no XML
     * @throws ClassNotFoundException when a constraint names an unknown class
     */
    public static List<Definition> getDefinitionIdList(File file) throws DocumentException, ClassNotFoundException {
        // The whole file is parsed first, so a missing file or bad XML ends in DocumentException
        // before any definition is built.
        Document document = new SAXReader().read(file);
        List<Definition> definitions = new ArrayList<Definition>();
        // Only direct children of the root named definition are read; other elements are skipped.
        for (Element element : document.getRootElement().elements("definition")) {
            // One bad definition stops the whole read; no partial list is returned.
            definitions.add(Definition.read(element));
        }
        return definitions;
    }
}

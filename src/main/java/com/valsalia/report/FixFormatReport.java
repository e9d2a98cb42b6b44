package com.valsalia.report;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A fix format report: an Excel template, the record sets that deliver its data and the mappings
 * of record set fields onto template cells. It is stored as a {@code .frxml} file:
 * {@code <fixreport template=".."><recordset id=".." connection=".." cache=".."><definition .../>
 * <values><row><value constraint="..">..</value></row></values></recordset><mapping sheet=".."
 * reference="B3" recordset=".." field=".."/></fixreport>}, one {@code row} per constraint map of
 * the definition.
 */
public class FixFormatReport {

    // The .frxml file this report was read from or saved to; null for a new report
    File file = null;
    File templateFile = null;
    Workbook workbook = null;
    // Record sets by id, in the order they were added
    LinkedHashMap<String, RecordSet> recordSets = new LinkedHashMap<String, RecordSet>();
    // One mapping per cell, ordered by sheet and reference
    TreeSet<FieldMapping> fieldMappings = new TreeSet<FieldMapping>();

    public FixFormatReport() {
    }

    /**
     * Reads a .frxml file and opens its template.
     */
    public FixFormatReport(File file) throws DocumentException, IOException, ClassNotFoundException {
        Element root = new SAXReader().read(file).getRootElement();
        // The template opens first; if it fails, no record set is read and no report is made.
        assignExcelTemplate(new File(root.attributeValue("template")));
        for (Element element : root.elements("recordset")) {
            Definition definition = Definition.read(element.element("definition"));
            RecordSet recordSet = new RecordSet(element.attributeValue("connection"), element.attributeValue("id"), definition);
            // parseBoolean gives true only for "true" in any case; a missing attribute gives
            // false.
            recordSet.cache = Boolean.parseBoolean(element.attributeValue("cache"));
            HashMap<String, Constraint> constraints = new HashMap<String, Constraint>();
            for (Constraint c : definition.constrains) {
                // With duplicate constraint ids, stored values are matched to the first
                // constraint.
                constraints.putIfAbsent(c.id, c);
            }
            Element values = element.element("values");
            if (values != null) {
                for (Element row : values.elements("row")) {
                    HashMap<Constraint, String> valueMap = new HashMap<Constraint, String>();
                    for (Element value : row.elements("value")) {
                        // A value whose constraint id is unknown goes under the key null; save
                        // drops it, since it writes only the definition's constraints.
                        valueMap.put(constraints.get(value.attributeValue("constraint")), value.getText());
                    }
                    // A row without values still adds an empty map, so the number of rows is kept.
                    definition.contraintsList.add(valueMap);
                }
            }
            // A later record set with the same id replaces the earlier one but keeps the earlier
            // position.
            recordSets.put(recordSet.id, recordSet);
        }
        for (Element element : root.elements("mapping")) {
            // TreeSet keeps the element already held when an equal mapping is added, so the first
            // one read wins.
            fieldMappings.add(new FieldMapping(element.attributeValue("sheet"), element.attributeValue("reference"),
                    element.attributeValue("recordset"), element.attributeValue("field")));
        }
        // Set only after the whole file was read.
        this.file = file;
    }

    /**
     * Opens the Excel template (.xls or .xlsx) read-only.
     */
    public void assignExcelTemplate(File templateFile) throws IOException {
        // Opened read-only and with no password, so saving a report never writes to the template.
        this.workbook = WorkbookFactory.create(templateFile, null, true);
        this.templateFile = templateFile;
    }

    /**
     * Writes this report to a .frxml file.
     */
    public void save(File file) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("fixreport")
                .addAttribute("template", templateFile != null ? templateFile.getAbsolutePath() : null);
        for (RecordSet recordSet : recordSets.values()) {
            Element element = root.addElement("recordset")
                    .addAttribute("id", recordSet.id)
                    .addAttribute("connection", recordSet.connectionName)
                    .addAttribute("cache", String.valueOf(recordSet.cache));
            recordSet.definition.save(element);
            Element values = element.addElement("values");
            for (HashMap<Constraint, String> valueMap : recordSet.definition.contraintsList) {
                Element row = values.addElement("row");
                for (Constraint c : recordSet.definition.constrains) {
                    // Only constraints with a value are written. A row without any still gets an
                    // empty row element and reads back as an empty map.
                    if (valueMap.get(c) != null) {
                        row.addElement("value").addAttribute("constraint", c.id).addText(valueMap.get(c));
                    }
                }
            }
        }
        for (FieldMapping mapping : fieldMappings) {
            root.addElement("mapping")
                    .addAttribute("sheet", mapping.sheetName)
                    .addAttribute("reference", mapping.reference)
                    .addAttribute("recordset", mapping.recordSetId)
                    .addAttribute("field", mapping.fieldName);
        }
        Definition.write(document, file);
        // Set only after the file was written.
        this.file = file;
    }
}

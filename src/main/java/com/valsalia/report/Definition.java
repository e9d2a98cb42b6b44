package com.valsalia.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The content of a fix report: an SQL statement on a named connection, the constraints that select
 * its rows and the fields it returns. The definitions file holds one element per definition:
 * {@code <definition id=".." url=".." connection=".."><sql>..</sql><constraint id=".." label=".."
 * class=".."/><field id=".." label=".." function="SUM" sort=".."/></definition>}.
 */
public class Definition {

    /** The function of a field whose values are summed. */
    public static final Function SUM = Function.SUM;

    String id;
    String sqlStr;
    String url;
    String connectionName;
    List<Constraint> constrains = new ArrayList<Constraint>();
    List<Field> fields = new ArrayList<Field>();
    // One map per selected row, giving each constraint its value.
    List<HashMap<Constraint, String>> contraintsList = new ArrayList<HashMap<Constraint, String>>();

    public Definition(String id, String sqlStr, String url, String connectionName) {
        this.id = id;
        this.sqlStr = sqlStr;
        this.url = url;
        this.connectionName = connectionName;
    }

    /**
     * Reads a definition element with its constraints and fields.
     *
     * @throws ClassNotFoundException when a constraint names an unknown class
     */
    static Definition read(Element element) throws ClassNotFoundException {
        // elementText gives null when there is no sql element; save writes that as an empty
        // section.
        Definition definition = new Definition(element.attributeValue("id"), element.elementText("sql"),
                element.attributeValue("url"), element.attributeValue("connection"));
        for (Element e : element.elements("constraint")) {
            definition.constrains.add(new Constraint(e.attributeValue("id"), e.attributeValue("label"), e.attributeValue("class")));
        }
        for (Element e : element.elements("field")) {
            String function = e.attributeValue("function");
            definition.fields.add(new Field(e.attributeValue("id"), e.attributeValue("label"),
                    function != null ? Function.valueOf(function) : null, e.attributeValue("sort")));
        }
        return definition;
    }

    /**
     * Adds this definition as a child element of parent; null values leave their attribute out.
     */
    Element save(Element parent) {
        Element element = parent.addElement("definition")
                .addAttribute("id", id)
                .addAttribute("url", url)
                .addAttribute("connection", connectionName);
        // A null SQL is written as empty CDATA, so it reads back as "" and not as null.
        element.addElement("sql").addCDATA(sqlStr != null ? sqlStr : "");
        for (Constraint c : constrains) {
            element.addElement("constraint")
                    .addAttribute("id", c.id)
                    .addAttribute("label", c.label)
                    .addAttribute("class", c.type.getName());
        }
        for (Field f : fields) {
            element.addElement("field")
                    .addAttribute("id", f.id)
                    .addAttribute("label", f.label)
                    .addAttribute("function", f.function != null ? f.function.name() : null)
                    .addAttribute("sort", f.sort);
        }
        return element;
    }

    /**
     * Writes the definitions file, replacing its content.
     */
    public static void writeDefinition(File file, List<Definition> definitions) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("definitions");
        for (Definition definition : definitions) {
            definition.save(root);
        }
        write(document, file);
    }

    /**
     * Writes an indented document; the text of CDATA sections is kept as it is.
     */
    static void write(Document document, File file) throws IOException {
        OutputFormat format = OutputFormat.createPrettyPrint();
        // Pretty printing trims text by default; switching that off keeps the whitespace of SQL
        // and values.
        format.setTrimText(false);
        // The stream replaces any earlier content of the file and is closed even when writing
        // fails.
        try (OutputStream os = new FileOutputStream(file)) {
            XMLWriter writer = new XMLWriter(os, format);
            writer.write(document);
            writer.flush();
        }
    }

    @Override
    public String toString() {
        // Lists and trees show a definition by its id.
        return id;
    }
}

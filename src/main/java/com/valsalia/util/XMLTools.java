package com.valsalia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.logging.Logger;

import org.ccil.cowan.tagsoup.Parser;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Reads HTML as XHTML and writes documents to temp files.
 */
public class XMLTools {

    /** The namespace TagSoup gives every HTML element; XPaths name it with the prefix "html". */
    public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

    /**
     * Reads HTML, well formed or not, with TagSoup into a dom4j Document. XPaths on the document
     * and its nodes know the prefix "html", e.g. "//html:div[@class='title']".
     */
    public static Document parseHtml(InputStream in) throws SAXException, DocumentException {
        DocumentFactory factory = new DocumentFactory();
        // The prefix is bound in the factory so XPaths built from the document or its nodes
        // resolve "html". TagSoup puts every element in the XHTML namespace, so unprefixed element
        // names match nothing.
        factory.setXPathNamespaceURIs(Collections.singletonMap("html", XHTML_NAMESPACE));
        // TagSoup repairs broken markup as it parses, e.g. "<li>a<li>b" gives two li elements.
        SAXReader reader = new SAXReader(new Parser());
        reader.setDocumentFactory(factory);
        return reader.read(in);
    }

    /**
     * Writes the document, indented, to a new temp file and logs its path.
     */
    public static File writeTempXMLFile(Document document) throws IOException {
        // Each call gets a new name, so earlier files are never overwritten, and nothing here
        // deletes them.
        File file = File.createTempFile("etl", ".xml");
        try (OutputStream out = new FileOutputStream(file)) {
            XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
            writer.write(document);
            // Flushed before the stream closes so everything buffered reaches the file.
            writer.flush();
        }
        Logger.getLogger(XMLTools.class.getName()).info("wrote " + file.getAbsolutePath());
        return file;
    }
}

/*
 * Checks XMLTools.parseHtml and writeTempXMLFile on loose HTML, and FileUtils.isParentOfFile on
 * paths that do and do not stay inside a folder.
 */
package com.valsalia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLToolsTest {

    @Test
    void htmlPrefixNamesTheXhtmlNamespace() throws Exception {
        Document d = XMLTools.parseHtml(new ByteArrayInputStream(
                "<html><body><div class=a><span>x</span><p>open".getBytes(StandardCharsets.UTF_8)));
        assertEquals("x", d.selectSingleNode("//html:div[@class='a']/html:span").getText());
        Element div = (Element) d.selectSingleNode("//html:div");
        assertEquals("open", div.selectSingleNode("html:p").getText());
        // Elements are in the namespace bound to the html prefix, so an unprefixed name matches
        // nothing.
        assertNull(d.selectSingleNode("//div"));
        File file = XMLTools.writeTempXMLFile(d);
        try {
            assertEquals("open", new SAXReader().read(file).getRootElement().element("body").element("div").elementText("p"));
        } finally {
            file.delete();
        }
    }

    @Test
    void parentOfFileComparesCanonicalPaths(@TempDir Path dir) throws Exception {
        File report = Files.createDirectories(dir.resolve("report/sub")).toFile();
        assertTrue(FileUtils.isParentOfFile(dir.resolve("report").toFile(), new File(report, "t.xls")));
        // report/sub/../../t.xls resolves to dir/t.xls, which lies outside report, so the result
        // is false.
        assertFalse(FileUtils.isParentOfFile(dir.resolve("report").toFile(), new File(report, "../../t.xls")));
        // A folder does not count as its own parent.
        assertFalse(FileUtils.isParentOfFile(report, report));
    }
}

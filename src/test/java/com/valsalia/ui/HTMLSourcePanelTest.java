/*
 * Exercises HTMLSourcePanel, a form for an HTML source with URL, XPath and regex fields plus a
 * grid of field rows that buttons add and remove. field finds a text field by the label attached
 * to it, and rows reads the id of each grid row. canonical turns an element into a sorted map, so
 * a source can be compared after a setContent and getContent round trip.
 */
package com.valsalia.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.valsalia.etl.ETLSource;
import com.valsalia.swingui.Find;
import com.valsalia.swingui.GridBagPane;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class HTMLSourcePanelTest {

    final HTMLSourcePanel panel = new HTMLSourcePanel();

    JTextField field(String label) {
        // Throws when no label has that exact text, so a renamed label fails the test here.
        return (JTextField) Find.all(panel, JLabel.class).stream().filter(l -> l.getText().equals(label)).findFirst().orElseThrow().getLabelFor();
    }

    /** The label of each field row, in the order shown. */
    List<String> rows() {
        GridBagPane grid = (GridBagPane) Find.all(panel, JScrollPane.class).get(0).getViewport().getView();
        List<String> rows = new ArrayList<>();
        // Each row takes five grid components, the first being the text field that holds the row's
        // id, so the loop steps by five.
        for (int i = 0; i < grid.getComponentCount(); i += 5) {
            rows.add(((JTextField) grid.getComponent(i)).getText());
        }
        return rows;
    }

    /** An element's attributes and its field children by id, without regard to order. */
    static String canonical(Element e) {
        // Sorted keys make attribute order and child order irrelevant; each child's entry is its
        // own canonical map, keyed by its id.
        TreeMap<String, Object> m = new TreeMap<>();
        e.attributes().forEach(a -> m.put(a.getName(), a.getValue()));
        e.elements().forEach(f -> m.put(f.attributeValue("id"), canonical(f)));
        return m.toString();
    }

    @Test
    void addsAndRemovesFieldRows() {
        for (String label : new String[]{"List URL", "List XPath:", "List Regex:", "Element Url:"}) {
            assertNotNull(field(label), label);
        }
        // A new panel starts with one row, so one removal leaves none.
        Find.click(panel, "remove field");
        assertEquals(List.of(), rows());
        Find.click(panel, "add field");
        Find.click(panel, "add field");
        // New rows are numbered from 1 after the removal, and the next removal takes the last row.
        assertEquals(List.of("element1", "element2"), rows());
        Find.click(panel, "remove field");
        assertEquals(List.of("element1"), rows());
    }

    @Test
    void showsASourceOfAProcessFileAndSavesItBack() throws Exception {
        Element source = DocumentHelper.parseText("<processes><process id=\"quotes\">"
                + "<source mode=\"html\" url=\"http://127.0.0.1:8080/list.html\" xpath=\"//html:a/@href\" regex=\"\\d+\" page=\"http://127.0.0.1:8080/d${id}.html\">"
                + "<field id=\"f_name\" xpath=\"//html:h1\" regex=\"\" type=\"0\" format=\"\"/>"
                + "<field id=\"f_price\" xpath=\"//html:td[2]\" regex=\"[0-9.]+\" type=\"2\" format=\"#.##\"/>"
                + "</source></process></processes>").getRootElement().element("process").element("source");
        panel.setContent(ETLSource.getInstance(source));
        assertEquals("http://127.0.0.1:8080/list.html", field("List URL").getText());
        assertEquals("http://127.0.0.1:8080/d${id}.html", field("Element Url:").getText());
        // Sorted because the order of the grid's rows is not checked.
        assertEquals(List.of("f_name", "f_price"), rows().stream().sorted().collect(Collectors.toList()));

        Element saved = panel.getContent().save(DocumentHelper.createElement("process"));
        // Compares the saved source with the parsed one attribute by attribute, including both
        // field elements.
        assertEquals(canonical(source), canonical(saved));
    }
}

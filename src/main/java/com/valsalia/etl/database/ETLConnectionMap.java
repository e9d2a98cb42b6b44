package com.valsalia.etl.database;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The connections read from connections files, by name:
 * {@code <connections><connection name="N" driverClassName=".." url=".." maxConnections="4"
 * timeout="30"><property name="user" value="sa"/></connection></connections>}.
 */
public class ETLConnectionMap {

    /**
     * Keeps read order for keySet; a name read again replaces its value but keeps its first
     * position.
     */
    private static final LinkedHashMap<String, ETLConnection> connections = new LinkedHashMap<String, ETLConnection>();

    /**
     * Adds every connection of the file; a name read before is replaced. maxConnections defaults
     * to 10 and timeout to 30 seconds.
     */
    public static synchronized void readFromFile(File file) throws DocumentException, MalformedURLException, IOException {
        Document document = new SAXReader().read(file.toURI().toURL());
        for (Element e : document.getRootElement().elements("connection")) {
            Properties properties = new Properties();
            for (Element p : e.elements("property")) {
                // Properties refuses null keys and values, so a property without a name or value
                // throws here.
                properties.setProperty(p.attributeValue("name"), p.attributeValue("value"));
            }
            // A non-numeric maxConnections or timeout throws NumberFormatException; connections
            // read earlier from the file stay added.
            ETLConnection connection = new ETLConnection(e.attributeValue("name"), e.attributeValue("driverClassName"),
                    e.attributeValue("url"), properties, Integer.parseInt(e.attributeValue("maxConnections", "10")),
                    Integer.parseInt(e.attributeValue("timeout", "30")));
            // A connection without a name is stored under the key null.
            connections.put(connection.name, connection);
        }
    }

    /**
     * The connection of that name, or null.
     */
    public static synchronized ETLConnection get(String name) {
        return connections.get(name);
    }

    public static synchronized boolean containsKey(String name) {
        return connections.containsKey(name);
    }

    /**
     * The names of the connections in the order they were read.
     */
    public static synchronized Set<String> keySet() {
        // A copy, so callers can iterate while another file is read.
        return new LinkedHashSet<String>(connections.keySet());
    }
}

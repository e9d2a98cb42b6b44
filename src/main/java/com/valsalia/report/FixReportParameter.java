/*
 * Holds one report parameter's definition exactly as given to the constructor, plus a map of
 * values.
 */
package com.valsalia.report;

import java.util.TreeMap;

public class FixReportParameter {

    String id;
    String label;
    String description;
    String className;
    String format;
    String connectionKey;
    String query;
    /**
     * Starts empty, is not set by the constructor, and keeps its keys in natural String order.
     */
    TreeMap<String, Object> values = new TreeMap<String, Object>();

    public FixReportParameter(String id, String label, String description, String className, String format, String connectionKey, String query) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.className = className;
        this.format = format;
        this.connectionKey = connectionKey;
        this.query = query;
    }
}

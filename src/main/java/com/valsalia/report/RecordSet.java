package com.valsalia.report;

/**
 * The data of a report: a definition run on a named connection. The constraint values of the
 * selected rows are kept in the definition's contraintsList.
 */
public class RecordSet {

    String connectionName;
    String id;
    Definition definition;
    boolean cache = true;

    public RecordSet(String connectionName, String id, Definition definition) {
        this.connectionName = connectionName;
        this.id = id;
        this.definition = definition;
    }

    @Override
    public String toString() {
        // Returns the id, so a record set turned into text shows its id; null when the id is null.
        return id;
    }
}

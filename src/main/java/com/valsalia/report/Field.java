/*
 * Holds one report field's id, label, function and sort key; fields order by id ignoring case and
 * print as their id.
 */
package com.valsalia.report;

public class Field implements Comparable<Field> {

    String id;
    String label;
    Function function;
    String sort;

    public Field(String id, String label, Function function, String sort) {
        this.id = id;
        this.label = label;
        this.function = function;
        this.sort = sort;
    }

    /**
     * Package-private blank field: empty strings and no function.
     */
    Field() {
        this.id = "";
        this.label = "";
        this.function = null;
        this.sort = "";

    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public int compareTo(Field o) {
        return id.compareToIgnoreCase(o.id);
    }
}

package com.valsalia.etl;

/**
 * One column of a source; the rows of getData hold the values in the order of getFields.
 */
public class SourceField {

    /**
     * DatabaseTarget puts this name into its INSERT as a column name.
     */
    public String name;

    public SourceField(String name) {
        this.name = name;
    }
}

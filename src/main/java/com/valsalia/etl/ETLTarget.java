package com.valsalia.etl;

import org.dom4j.Element;

/**
 * Where a process writes its rows to: open, then write once per row, then close.
 */
public abstract class ETLTarget {

    /**
     * Makes the target that a {@code <target mode="...">} element describes and reads its
     * settings; mode "database" gives a DatabaseTarget.
     *
     * @throws IllegalArgumentException for any other mode
     */
    public static ETLTarget getInstance(Element e) {
        ETLTarget target;
        // The mode is compared case sensitively; a missing mode reaches the exception as "null".
        if ("database".equals(e.attributeValue("mode"))) {
            target = new DatabaseTarget();
        } else {
            throw new IllegalArgumentException("unknown target mode " + e.attributeValue("mode"));
        }
        target.read(e);
        return target;
    }

    /**
     * Reads the settings from a target element.
     */
    public abstract void read(Element e);

    /**
     * Gets ready for rows of these columns.
     */
    public abstract void open(SourceField[] fields) throws Exception;

    /**
     * Called once per row between open and close; a thrown exception in ETLProcessList skips only
     * that row.
     */
    public abstract void write(Object[] row) throws Exception;

    public abstract void close() throws Exception;
}

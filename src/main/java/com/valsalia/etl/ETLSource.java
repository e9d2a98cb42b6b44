package com.valsalia.etl;

import org.dom4j.Element;

/**
 * Where a process reads its rows from. execute starts the reading; then getData returns one row
 * at a time while hasMoreData is true.
 */
public abstract class ETLSource {

    /**
     * Makes the source that a {@code <source mode="...">} element describes and reads its
     * settings; mode "html" gives an HTMLSource.
     *
     * @throws IllegalArgumentException for any other mode
     */
    public static ETLSource getInstance(Element e) {
        ETLSource source;
        // The mode is compared case sensitively; a missing mode reaches the exception as "null".
        if ("html".equals(e.attributeValue("mode"))) {
            source = new HTMLSource();
        } else {
            throw new IllegalArgumentException("unknown source mode " + e.attributeValue("mode"));
        }
        // Settings are read before the source is returned, so the caller always gets a configured
        // source.
        source.read(e);
        return source;
    }

    /**
     * The columns, in the order in which getData fills a row.
     */
    public abstract SourceField[] getFields();

    /**
     * Reads the settings from a source element.
     */
    public abstract void read(Element e);

    public abstract boolean hasMoreData();

    /**
     * Writes the settings as the source element of the process element r, and returns it.
     */
    public abstract Element save(Element r);

    /**
     * Must run before the first hasMoreData.
     */
    public abstract void execute();

    public abstract Object[] getData();
}

package com.valsalia.etl;

import java.util.HashMap;

/**
 * The runtime options of the program, e.g. CREATEDATE or those set with -o KEY=VALUE.
 */
public class ETLOptionHashMap {

    /**
     * Every access goes through the synchronized methods, so several threads may set and read
     * options.
     */
    private static final HashMap<String, String> options = new HashMap<String, String>();

    public static synchronized void put(String key, String value) {
        options.put(key, value);
    }

    public static synchronized String get(String key) {
        return options.get(key);
    }

    public static synchronized boolean containsKey(String key) {
        return options.containsKey(key);
    }
}

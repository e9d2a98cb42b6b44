package com.valsalia.etl.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for queries on an ETLConnection.
 */
public class ETLConnectionHelper {

    /**
     * A new, empty map of named parameters for getResultSetData.
     */
    public static Map<String, Object> map() {
        // A new map on each call, so callers never share one.
        return new HashMap<String, Object>();
    }
}

package com.valsalia.report;

/**
 * The aggregate a report applies to a field; a field without one carries null.
 */
public enum Function {
    /**
     * The only aggregate; callers must test for null, since there is no NONE constant.
     */
    SUM
}

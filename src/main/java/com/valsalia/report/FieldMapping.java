/*
 * Maps a sheet and reference to one record set field, printed as reference >
 * recordSetId.fieldName.
 */
package com.valsalia.report;

class FieldMapping implements Comparable<FieldMapping> {

    String sheetName;
    String reference;
    String recordSetId;
    String fieldName;

    public FieldMapping(String sheetName, String reference, String recordSetId, String fieldName) {
        this.sheetName = sheetName;
        this.reference = reference;
        this.recordSetId = recordSetId;
        this.fieldName = fieldName;
    }

    @Override
    public String toString() {
        return reference + " > " + recordSetId + "." + fieldName;
    }

    /**
     * Only sheetName and reference feed the hash, as in equals; a null field adds 0, so hash = 67
     * * (67 * 7 + sheet hash) + reference hash.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + (this.sheetName != null ? this.sheetName.hashCode() : 0);
        hash = 67 * hash + (this.reference != null ? this.reference.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FieldMapping other = (FieldMapping) obj;
        if (this.sheetName == null ? other.sheetName != null : !this.sheetName.equals(other.sheetName)) {
            return false;
        }
        if (this.reference == null ? other.reference != null : !this.reference.equals(other.reference)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(FieldMapping o) {
        // Orders by sheet name ignoring case, then by reference with case.
        int compareTo = sheetName.compareToIgnoreCase(o.sheetName);
        return compareTo != 0 ? compareTo : reference.compareTo(o.reference);
    }
}

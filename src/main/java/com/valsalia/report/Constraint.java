package com.valsalia.report;

/**
 * One condition of a definition: the column id, its label, and the class of its values.
 */
public class Constraint {

    String id;
    String label;
    Class<?> type;

    /**
     * @throws ClassNotFoundException when className names no class
     */
    public Constraint(String id, String label, String className) throws ClassNotFoundException {
        this.id = id;
        this.label = label;
        // Loads and initializes the class by name; Definition.save writes it back with getName.
        this.type = Class.forName(className);
    }

    @Override
    public String toString() {
        // Lists and trees show a constraint by its id.
        return id;
    }
}

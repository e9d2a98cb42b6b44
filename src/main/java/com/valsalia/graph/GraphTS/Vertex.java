/*
 * Wraps one char label, set at construction; the field is public and mutable.
 */
package com.valsalia.graph.GraphTS;

class Vertex {

    public char label;

    public Vertex(char lab) {
        label = lab;
    }
}

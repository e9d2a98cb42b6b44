/*
 * Collects all components of a type below a container depth first, each parent before its
 * descendants, recursing into matches too. click presses the first button whose text equals the
 * given text and throws NoSuchElementException when none does.
 */
package com.valsalia.swingui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/** Finds components in a Swing tree, for the tests. */
public final class Find {

    public static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    public static void click(Container c, String text) {
        all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick();
    }
}

package com.valsalia.icon;

import javax.swing.ImageIcon;

/**
 * The 16x16 icons of the tool bars and buttons, loaded from the PNG resources beside this class.
 * The original art is missing, so each PNG is a blank placeholder.
 */
public class Icon16 {

    public static final ImageIcon DOCUMENT_NEW = load("document_new.png");
    public static final ImageIcon DOCUMENT_OPEN = load("document_open.png");
    public static final ImageIcon FILEFIND = load("filefind.png");
    public static final ImageIcon CONTROL_CENTER2 = load("control_center2.png");
    public static final ImageIcon REDO = load("redo.png");

    private static ImageIcon load(String name) {
        // The name is resolved against this class's package; for a missing resource getResource
        // returns null.
        return new ImageIcon(Icon16.class.getResource(name));
    }
}

/*
 * Base for panels that edit an ETLTarget: subclasses copy their form into a target with getContent
 * and fill the form from one with setContent.
 */
package com.valsalia.ui;

import com.valsalia.etl.ETLTarget;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public abstract class ETLTargetPanel extends JPanel {
    
    public ETLTargetPanel() {
        // The false argument turns double buffering off, and each layout region is separated by a
        // 6-pixel gap.
        super(new BorderLayout(6,6), false);            
    }
    
    public abstract ETLTarget getContent();
    public abstract void setContent(ETLTarget t);
    
}

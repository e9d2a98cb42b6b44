package com.valsalia.ui;

import com.valsalia.etl.ETLSource;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Base for editors of one ETLSource: getContent builds a source from the fields, setContent fills
 * the fields from one.
 */
public abstract class ETLSourcePanel extends JPanel {

    public ETLSourcePanel() {
        // 6-pixel gaps between regions; false turns off double buffering.
        super(new BorderLayout(6,6), false);
    }

    /**
     * Each editor decides which fields of the source it shows and builds back from them.
     */
    public abstract ETLSource getContent();
    public abstract void setContent(ETLSource s);

}

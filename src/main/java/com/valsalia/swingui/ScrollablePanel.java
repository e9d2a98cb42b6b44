package com.valsalia.swingui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel for a JScrollPane that can follow the width of the viewport or keep its own.
 */
public class ScrollablePanel extends JPanel implements Scrollable {

    /**
     * How the panel's width relates to the viewport: FIT tracks the viewport width, NONE keeps
     * the panel's preferred width and scrolls when it is wider.
     */
    public enum ScrollableSizeHint {
        NONE, FIT
    }

    private ScrollableSizeHint scrollableWidth = ScrollableSizeHint.FIT;

    public void setScrollableWidth(ScrollableSizeHint scrollableWidth) {
        this.scrollableWidth = scrollableWidth;
        // The scroll pane has to lay out again for the new width rule to take effect.
        revalidate();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // The viewport asks for the panel's whole preferred size.
        return getPreferredSize();
    }

    /**
     * Scrolls by a tenth of the visible area.
     */
    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // E.g. a view 300 pixels high scrolls 30 pixels per step; never less than 1 when the view
        // is tiny.
        return Math.max(1, getScrollableBlockIncrement(visibleRect, orientation, direction) / 10);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // One block is a whole visible height or width.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return scrollableWidth == ScrollableSizeHint.FIT;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // The panel keeps its preferred height: taller than the view it scrolls, shorter it is not
        // stretched.
        return false;
    }
}

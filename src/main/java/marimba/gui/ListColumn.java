package marimba.gui;

/**
 * A column of a ListWidget: its label, its left edge and its width.
 */
class ListColumn {
    String lbl;
    /**
     * x is the column's left edge, and lbl is its label.
     */
    int x;
    int width;
}

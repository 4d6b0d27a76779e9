package marimba.gui;

/**
 * Lays out the children of a widget.
 *
 * @see marimba.gui.Widget#layout
 */
public interface WidgetLayoutMgr {
    /**
     * Positions the children of the widget.
     */
    void layout(Widget widget);
}

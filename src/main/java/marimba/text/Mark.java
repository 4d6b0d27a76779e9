package marimba.text;

/**
 * A position in the text of a view that moves with inserts and deletes before it. The view keeps
 * its marks in a list linked through next, and sets view to null when it lets them go.
 */
public class Mark {
    public TextView view;
    public int pos;
    /**
     * Package private, so only marimba.text code relinks the list.
     */
    Mark next;

    public Mark(TextView view, int pos) {
	this.view = view;
	this.pos = pos;
    }
}

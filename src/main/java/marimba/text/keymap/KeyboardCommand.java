/*
 * Named keymap entry with an integer code; executing it posts an action event carrying itself and
 * the original key to the widget.
 */
package marimba.text.keymap;

import java.awt.Event;

import marimba.gui.Widget;

public class KeyboardCommand extends KeymapItem {

    String name;
    int code;


    public boolean execute(Widget w, java.awt.Event e) {
        Event event = new Event(e.target, Event.ACTION_EVENT, this);
        event.key = e.key;
        return w.postEvent(event);
    }


    public String toString() {
        return this.getClass().getName() + '[' + this.name + ", code = " + this.code + ']';
    }

    public KeyboardCommand(String name, int code) {
        this.name = name;
        this.code = code;
    }


    public int hashCode() {
        // Hashes by name alone, so the code plays no part in the hash.
        return name.hashCode();
    }



    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

}

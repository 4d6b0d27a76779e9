/*
 * Adapts AWT 1.1 events to the 1.0 Event model used by the handler and panel. convertToOld maps
 * each supported AWTEvent type to an Event with the matching old id, target, key, position and
 * modifiers, and returns null for types it does not map. convertEvent adds key filtering: presses
 * of keys that produce typed characters are dropped, and the typed event is delivered as KEY_PRESS
 * instead. ignoreKeyRelease counts dropped presses whose typed event has not come yet. postEvent
 * runs the conversion and hands any result to the panel's postEvent.
 */
package marimba.gui;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.List;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

class PlayerEventHandler11 extends PlayerEventHandler {

    // number of key release events still to be dropped
    int ignoreKeyRelease;

    /**
     * Pairs of 1.1 virtual key codes and 1.0 Event key constants for keys without a character;
     * getOldEventKey searches it in order.
     */
    private static final int[][] actionKeyCodes = new int[][] {
        {KeyEvent.VK_HOME, Event.HOME}, 
        {KeyEvent.VK_END, Event.END}, 
        {KeyEvent.VK_PAGE_UP, Event.PGUP}, 
        {KeyEvent.VK_PAGE_DOWN, Event.PGDN}, 
        {KeyEvent.VK_UP, Event.UP}, 
        {KeyEvent.VK_DOWN, Event.DOWN}, 
        {KeyEvent.VK_LEFT, Event.LEFT}, 
        {KeyEvent.VK_RIGHT, Event.RIGHT}, 
        {KeyEvent.VK_F1, Event.F1}, 
        {KeyEvent.VK_F2, Event.F2}, 
        {KeyEvent.VK_F3, Event.F3}, 
        {KeyEvent.VK_F4, Event.F4}, 
        {KeyEvent.VK_F5, Event.F5}, 
        {KeyEvent.VK_F6, Event.F6}, 
        {KeyEvent.VK_F7, Event.F7}, 
        {KeyEvent.VK_F8, Event.F8}, 
        {KeyEvent.VK_F9, Event.F9}, 
        {KeyEvent.VK_F10, Event.F10}, 
        {KeyEvent.VK_F11, Event.F11}, 
        {KeyEvent.VK_F12, Event.F12}, 
        {KeyEvent.VK_PRINTSCREEN, Event.PRINT_SCREEN}, 
        {KeyEvent.VK_SCROLL_LOCK, Event.SCROLL_LOCK}, 
        {KeyEvent.VK_CAPS_LOCK, Event.CAPS_LOCK}, 
        {KeyEvent.VK_NUM_LOCK, Event.NUM_LOCK}, 
        {KeyEvent.VK_PAUSE, Event.PAUSE},
        {KeyEvent.VK_INSERT, Event.INSERT}
    };

    /**
     * The new Event's target is the AWT source; only key and mouse events keep the time stamp, the
     * rest get 0.
     */
    Event convertToOld(AWTEvent e) {
        int type  = e.getID();
        Object obj = e.getSource();
        switch (type) {
        case ComponentEvent.COMPONENT_MOVED:
            {
                // Only frame and dialog moves are reported, with the new location; moves of other
                // components fall through to null.
                if ((obj instanceof Frame) || (obj instanceof Dialog)) {
                    Point p = ((Component)obj).getLocation();
                    return new Event(obj, 0, Event.WINDOW_MOVED, p.x, p.y, 0, 0);
                }
                break;
            }
        case WindowEvent.WINDOW_DEICONIFIED: 
        case WindowEvent.WINDOW_ICONIFIED:
        case WindowEvent.WINDOW_CLOSING: 
            {
                // The 1.1 window id is passed through unchanged as the Event id.
                return new Event(obj, type, null);
            }
        case KeyEvent.KEY_PRESSED:
        case KeyEvent.KEY_RELEASED:
            {
                KeyEvent ke = (KeyEvent)e;
                // Action keys get KEY_ACTION ids; other keys keep the 1.1 press or release id.
                if (ke.isActionKey()) {
                    type = (type == KeyEvent.KEY_PRESSED) ? 
                            Event.KEY_ACTION : Event.KEY_ACTION_RELEASE;
                }
                int key = ke.getKeyCode();
                // Shift, Control and Alt pressed or released on their own yield no event.
                if ((key == KeyEvent.VK_SHIFT) || 
                    (key == KeyEvent.VK_CONTROL) || 
                    (key == KeyEvent.VK_ALT)) {
                    return null;
                }
                // BUTTON1_MASK is cleared from the modifiers; the key comes from getOldEventKey.
                return new Event(obj, ke.getWhen(), type, 0, 0, getOldEventKey(ke), ke.getModifiers() & ~InputEvent.BUTTON1_MASK);
            }
            
        case MouseEvent.MOUSE_PRESSED:
        case MouseEvent.MOUSE_RELEASED:
        case MouseEvent.MOUSE_ENTERED:
        case MouseEvent.MOUSE_EXITED:
        case MouseEvent.MOUSE_DRAGGED:
        case MouseEvent.MOUSE_MOVED:
            {
                MouseEvent me = (MouseEvent) e;
                // Mouse ids pass through unchanged and the AWT click count is copied.
                Event evt = new Event(obj, me.getWhen(), type, me.getX(), me.getY(), 0, me.getModifiers() & ~InputEvent.BUTTON1_MASK);
                evt.clickCount = me.getClickCount();
                return evt;
            }
        case AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED:
            {
                AdjustmentEvent ae = (AdjustmentEvent) e;
                int aType;
                // Each adjustment kind becomes a scroll id carrying the new value as an Integer;
                // unknown kinds give no event.
                switch (ae.getAdjustmentType()) {
                case AdjustmentEvent.BLOCK_DECREMENT: 
                    aType = Event.SCROLL_PAGE_UP; 
                    break;
                case AdjustmentEvent.BLOCK_INCREMENT:
                    aType = Event.SCROLL_PAGE_DOWN;
                    break;
                case AdjustmentEvent.TRACK:
                    aType = Event.SCROLL_ABSOLUTE;
                    break;
                case AdjustmentEvent.UNIT_DECREMENT:
                    aType = Event.SCROLL_LINE_UP;
                    break;
                case AdjustmentEvent.UNIT_INCREMENT: 
                    aType = Event.SCROLL_LINE_DOWN;
                    break;
                default: 
                    return null;
                }
                return new Event(obj, aType, new Integer(ae.getValue()));
            }
        case ItemEvent.ITEM_STATE_CHANGED:
            {
                ItemEvent ie = (ItemEvent) e;
                Object  val = null;
                // Lists report select or deselect with the item; a Choice reports ACTION_EVENT
                // with the item; any other source reports ACTION_EVENT with a Boolean of the new
                // selected state.
                if (obj instanceof List) {
                    type = (ie.getStateChange() == ItemEvent.SELECTED) ?
                        Event.LIST_SELECT : Event.LIST_DESELECT;
                    val = ie.getItem();
                } else {
                    type = Event.ACTION_EVENT;
                    if (obj instanceof Choice) {
                        val = ie.getItem();
                    } else {
                        val = new Boolean(ie.getStateChange() == ItemEvent.SELECTED);
                    }
                }
                return new Event(obj, type, val);
            }
        case ActionEvent.ACTION_PERFORMED:
            {
                String cmd;
                // Buttons and menu items use their label as the argument, other sources the action
                // command.
                if (obj instanceof Button) {
                    cmd = ((Button) obj).getLabel(); 
                } else {
                    if (obj instanceof MenuItem) {
                        cmd = ((MenuItem) obj).getLabel(); 
                    } else {
                        cmd = ((ActionEvent) e).getActionCommand();
                    }
                }
                return new Event(obj, 0, type, 0, 0, 0, ((ActionEvent) e).getModifiers(), cmd);
            }
        case FocusEvent.FOCUS_GAINED:
            {
                return new Event(obj, Event.GOT_FOCUS, null);
            }
        case FocusEvent.FOCUS_LOST:
            {
                return new Event(obj, Event.LOST_FOCUS, null);
            }
        }
        return null;
    }

    PlayerEventHandler11() {
    	super();
    }

    PlayerEventHandler11(PlayerPanel target, boolean compress) {
    	super(target, compress);
    }

    /**
     * Linear scan of actionKeyCodes; keys not found return their character, so VK_HOME gives
     * Event.HOME and 'a' gives 'a'.
     */
    static int getOldEventKey(KeyEvent e) {
        int keyCode = e.getKeyCode();
        for (int i = 0; i < actionKeyCodes.length; i++) {
            if (actionKeyCodes[i][0] == keyCode) {
                return actionKeyCodes[i][1];
            }
        }
        return e.getKeyChar();
    }

    Event convertEvent(AWTEvent e) {
        Event evt = convertToOld(e);
        if (e instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) e;
            switch (e.getID()) {
            case KeyEvent.KEY_PRESSED:
                {
                    // Null conversions and control presses are delivered from the press itself and
                    // leave the counter alone.
                    if ((evt == null) || evt.controlDown()) {
                        // no special handling for ctrl+keys
                        break;
                    }
                    // Plain character presses and presses with exactly Alt held are dropped and
                    // counted, except Delete outside UNIX. Example: typing 'a' drops the press
                    // (count 1); the typed event lowers the count to 0 and becomes KEY_PRESS 'a';
                    // the release, seeing 0, is delivered.
                    if (((evt.id == Event.KEY_PRESS) || (evt.modifiers == Event.ALT_MASK)) &&
                        (UNIX || (ke.getKeyCode() != KeyEvent.VK_DELETE))) {
                        // delivered through the key typed event instead
                        ignoreKeyRelease++;
                        return null;
                    }
                    break;
                }
            case KeyEvent.KEY_TYPED:
                {
                    if (ke.isActionKey()) {
                        // Only printed; processing continues.
                        System.err.println("ERROR: key typed is action key!\nSend a bug report to bug-reports@support.example with this error message!");
                    }
                    // A typed carriage return is delivered as '\n'.
                    if (ke.getKeyChar() == '\r') {
                        ke.setKeyChar('\n');
                    }
                    // Typed events with control held, alone or with shift, are dropped; the ctrl
                    // press was already delivered above.
                    if ((((KeyEvent) e).getModifiers() & ~Event.SHIFT_MASK) == Event.CTRL_MASK) {
                        return null;
                    }
                    // Lowered before the control-character test, so a dropped control character
                    // still balances its press.
                    ignoreKeyRelease--;
                    int ch = getOldEventKey(ke);
                    // Characters 0 to 26 other than newline, tab and backspace give no event.
                    if ((ch <= 26) && (ch != '\n') && (ch != '\t') && (ch != '\b')) {
                        // other control characters are not delivered
                        return null;
                    }
                    // Built with the typed character and the press id, giving one KEY_PRESS per
                    // typed character.
                    evt = new Event(ke.getSource(), ke.getWhen(), Event.KEY_PRESS, 0, 0, ch, ke.getModifiers() & ~InputEvent.BUTTON1_MASK); 
                    break;
                }
            case KeyEvent.KEY_RELEASED:
                {
                    // A release that arrives while a dropped press still awaits its typed event is
                    // dropped too, and lowers the count.
                    if (ignoreKeyRelease > 0) {
                        ignoreKeyRelease--;
                        return null;
                    }
                }
            }
        }
        return evt;
    }


    /**
     * Posts an event to the queue.
     */
    synchronized boolean postEvent(AWTEvent e) {
        // Runs under this handler's lock, so conversions and the shared counter are serialized; a
        // dropped event is still reported with true.
        Event evt = convertEvent(e);
        if (evt != null) {
            return target.postEvent(evt);
        }
        return true;
    }
}

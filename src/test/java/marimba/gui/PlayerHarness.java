package marimba.gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import marimba.persist.TextPersistentState;

/**
 * Plays presentations in a real PlayerFrame for the tests: a presentation is
 * written in the text form, encoded with TextPersistentState -encode, loaded
 * through Presentation.getPresentation(URL), and driven with AWT events
 * dispatched to the player as the window system would.
 */
public class PlayerHarness {
    /**
     * Created on first use and reused by every later call in this VM. Tests therefore share it,
     * and play() keeps its files apart by name.
     */
    static File dir;

    /** A new folder for the files of one test. */
    public static File dir() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("player").toFile();
        }
        return dir;
    }

    /** Writes a file into the test folder. */
    public static File write(String name, byte data[]) throws Exception {
        File f = new File(dir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** Encodes a presentation in the text form into name.gui and returns its URL. */
    public static URL encode(String name, String text) throws Exception {
        // ISO-8859-1 turns each character into one byte.
        File txt = write(name + ".txt", text.getBytes("ISO-8859-1"));
        File gui = new File(dir(), name + ".gui");
        // Writes the encoded form into name.gui beside the text file.
        TextPersistentState.main(new String[] {"-encode", txt.getPath(), gui.getPath()});
        return gui.toURI().toURL();
    }

    /** Plays a presentation given in the text form in a new PlayerFrame. */
    public static PlayerFrame play(String text) throws Exception {
        // nanoTime gives each call its own file names, so earlier presentations are not
        // overwritten.
        return play(encode("p" + System.nanoTime(), text));
    }

    public static PlayerFrame play(URL url) throws Exception {
        return play(new PlayerFrame(false), url);
    }

    /** Plays in the given frame, e.g. an application's subclass that handles the widgets' events. */
    public static PlayerFrame play(PlayerFrame f, URL url) throws Exception {
        // The presentation is set before the frame is shown, so the first paint already has it.
        f.player.setPresentation(Presentation.getPresentation(url));
        f.show();
        waitFor(() -> f.player.isShowing());
        settle();
        return f;
    }

    /** Waits up to five seconds for the condition. */
    public static boolean waitFor(BooleanSupplier cond) throws Exception {
        // Polls every 20 ms. On timeout it returns false rather than throwing, so callers that
        // ignore the result simply go on.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Lets the AWT queue and the player's event thread run dry. */
    public static void settle() throws Exception {
        // The first empty task returns only after everything queued before it has run on the AWT
        // thread. The last one flushes what the players posted back meanwhile.
        EventQueue.invokeAndWait(() -> {});
        Thread.sleep(150);
        // a loaded machine may still hold events in a player's queue
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            waitFor(() -> drained(w));
        }
        EventQueue.invokeAndWait(() -> {});
    }

    /**
     * True while the thread runs inside java.awt.Dialog code, such as a modal show().
     */
    static boolean inDialog(Thread t) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().equals("java.awt.Dialog")) {
                return true;
            }
        }
        return false;
    }

    static boolean drained(Component c) {
        if (c instanceof PlayerPanel && ((PlayerPanel) c).evtHandler != null) {
            // a thread held in a modal dialog keeps its queue
            PlayerEventHandler h = ((PlayerPanel) c).evtHandler;
            Thread t = h.evtThread;
            // A player is still busy while its handler holds both a queue and a thread, unless
            // that thread is held in a dialog.
            if (h.evtQueue != null && t != null && !inDialog(t)) {
                return false;
            }
        }
        // Searches nested containers too, so a player inside an applet or an embedded panel is
        // found.
        if (c instanceof java.awt.Container) {
            for (Component k : ((java.awt.Container) c).getComponents()) {
                if (!drained(k)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void dispatch(Component c, AWTEvent e) throws Exception {
        // invokeAndWait dispatches on the AWT thread and returns once the event was handled, which
        // keeps events in order.
        EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
    }

    /** Presses and releases the mouse at x, y of the player, clicks times in a row. */
    public static void click(PlayerFrame f, int x, int y, int clicks) throws Exception {
        click(f, x, y, clicks, 0);
    }

    public static void click(PlayerFrame f, int x, int y, int clicks, int mods) throws Exception {
        click(f.player, x, y, clicks, mods);
    }

    /** The same in any player panel, e.g. a dialog's. */
    public static void click(PlayerPanel c, int x, int y, int clicks, int mods) throws Exception {
        long t = System.currentTimeMillis();
        // The move comes first, so the player sees the pointer at x, y before the press.
        dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_MOVED, t, mods, x, y, 0, false));
        for (int i = 1; i <= clicks; i++) {
            // The click count rises 1..clicks, so the nth press counts as an n-fold click. All
            // events share the time t.
            dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mods | InputEvent.BUTTON1_MASK, x, y, i, false));
            dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, mods | InputEvent.BUTTON1_MASK, x, y, i, false));
        }
        settle();
    }

    /** Moves the mouse, without a button, to x, y of the player. */
    public static void move(PlayerFrame f, int x, int y) throws Exception {
        Component c = f.player;
        dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
    }

    /** Drags the mouse from one point of the player to another. */
    public static void drag(PlayerFrame f, int x0, int y0, int x1, int y1) throws Exception {
        Component c = f.player;
        long t = System.currentTimeMillis();
        int b = InputEvent.BUTTON1_MASK;
        dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_MOVED, t, 0, x0, y0, 0, false));
        dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, b, x0, y0, 1, false));
        // Each step is settled before the next, so every drag stage is handled on its own.
        settle();
        dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, b, (x0 + x1) / 2, (y0 + y1) / 2, 0, false));
        settle();
        dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, b, x1, y1, 0, false));
        settle();
        dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, b, x1, y1, 1, false));
        settle();
    }

    /** Presses and releases a key with the modifiers, typing its character if it has one. */
    public static void key(PlayerFrame f, int code, char ch, int mods) throws Exception {
        Component c = f.player;
        long t = System.currentTimeMillis();
        dispatch(c, new KeyEvent(c, KeyEvent.KEY_PRESSED, t, mods, code, ch));
        // KEY_TYPED is sent only for keys with a character, with key code VK_UNDEFINED as AWT
        // does.
        if (ch != KeyEvent.CHAR_UNDEFINED) {
            dispatch(c, new KeyEvent(c, KeyEvent.KEY_TYPED, t, mods, KeyEvent.VK_UNDEFINED, ch));
        }
        dispatch(c, new KeyEvent(c, KeyEvent.KEY_RELEASED, t, mods, code, ch));
        settle();
    }

    /** Types the characters of a string. */
    public static void type(PlayerFrame f, String s) throws Exception {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int code = KeyEvent.getExtendedKeyCodeForChar(ch);
            // Shift is added only for upper-case letters. Shifted symbols such as "!" go without
            // it.
            key(f, code, ch, Character.isUpperCase(ch) ? InputEvent.SHIFT_MASK : 0);
        }
    }

    /** The point of the player at dx, dy inside the widget, through its parents' scrolling up to its popup. */
    public static java.awt.Point at(Widget w, int dx, int dy) {
        // Walks up the parents, adding each one's x, y and, above the widget itself, its scroll
        // tx, ty. The walk stops after a PopupWidget. Example: dx 5 in a widget at x 20, whose
        // parent is at x 100 and scrolled to tx -30, gives 5 + 20 + 100 - 30 = 95.
        for (Widget p = w; p != null; p = (p instanceof PopupWidget) ? null : p.parent) {
            dx += p.x + (p != w ? p.tx : 0);
            dy += p.y + (p != w ? p.ty : 0);
        }
        return new java.awt.Point(dx, dy);
    }

    /** The widget of the played presentation with the dotted name. */
    public static Widget widget(PlayerFrame f, String name) {
        return f.util.getWidget(name);
    }

    public static void close(PlayerFrame f) {
        // Hidden before it is disposed; a hidden player stops its timed steps.
        f.hide();
        f.dispose();
    }
}

/*
 * Sends bytes written to the stream into a TextWidget as appended characters. flush() schedules
 * one timer tick about half a second later, and that tick moves the widget's focus to the end of
 * its text.
 */
package marimba.gui;

import java.io.OutputStream;

import marimba.util.Timer;
import marimba.util.TimerClient;

public
class TextOutputStream extends OutputStream implements TimerClient {
    protected TextWidget text;
    protected boolean notified;

    public TextOutputStream(TextWidget text) {
        this.text = text;
    }

    public synchronized long tick(long tick, Object arg) {
        notified = false;
        text.focus(text.getLength());
        return -1L;
    }

    public void write(int b) {
        text.append((char) b);
    }

    public void write(byte[] b, int off, int len) {
        text.append(new String(b, 0, off, len));
    }

    public synchronized void flush() {
        // The notified flag keeps repeated flushes from queuing more than one pending tick. tick()
        // clears the flag.
        if (!notified) {
            notified = true;
            Timer.master.add(this, System.currentTimeMillis() + 500L, null);
        }
    }
}

/*
 * Runs desktop shortcut requests one at a time on a low-priority background thread. addRequest
 * appends to a linked queue headed by first and forks a worker if none is running; run drains the
 * queue through getNext. When the queue stays empty for two seconds, getNext clears thread so the
 * next addRequest forks a fresh worker. Icons that are not .bmp are converted to a .bmp beside the
 * source before the native shortcut call. The queue and thread field are changed only under this
 * object's lock.
 */
package marimba.desktop;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.gui.ImageCache;
import marimba.io.FastOutputStream;
import marimba.util.ThreadUtil;

/**
 * Processes queued menu and shortcut requests for the Windows desktop
 * on a background thread.
 */
class MenuServer implements Runnable {
    static final boolean debug = false;

    WindowsDesktop dt;
    Thread thread;
    MenuRequest first = null;

    // Constructor
    public MenuServer(WindowsDesktop dt) {
        this.dt = dt;
    }

    /**
     * Detaches and returns the head request. If the queue is still empty after one wait of at most
     * 2000 ms, it clears thread and returns null, which ends run. Clearing thread under the same
     * lock tells addRequest to fork a new worker.
     */
    synchronized MenuRequest getNext() {
        if (first == null) {
            try {
                wait(2000);
            } catch (InterruptedException x) {}
            if (first == null) {
                thread = null;
                return null;
            }
        }
        MenuRequest mr = first;
        first = first.next;
        mr.next = null;
        return mr;
    }


    String translateIcon(String iconName) {
        // Translate the icon file into .bmp.
        //
        String translatedIconName = iconName + ".bmp";

        // If the source file is gone, it may already have been translated.
        if (!new File(iconName).exists()) {
            if (new File(translatedIconName).exists()) {
                return translatedIconName;
            }
            else {
                return null;
            }
        }

        try {
            Image img = ImageCache.get(new URL("file:///" + iconName.replace('\\', '/')));

            OutputStream fout = new FastOutputStream(translatedIconName);
            boolean success = new BMP(img).write(fout);
            fout.close();

            if (success) {
                // The source is deleted only after a successful write, which is why a missing
                // source falls back to an existing .bmp above.
                new File(iconName).delete();

                return translatedIconName;
            }
        }
        catch (MalformedURLException ex) {
        }
        catch (IOException ex) {
            // failed to convert...
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }


    /**
     * Walks to the tail so requests are handled in arrival order; notifyAll wakes a worker waiting
     * in getNext.
     */
    synchronized void addRequest(MenuRequest r) {
        if (thread == null) {
            thread = ThreadUtil.forkSystem("MenuServer", this);
            thread.setPriority(Thread.MIN_PRIORITY);
        }

        if (first != null) {
            MenuRequest tmp = first;
            while (tmp.next != null) {
                tmp = tmp.next;
            }
            tmp.next = r;
        }
        else {
            first = r;
        }

        notifyAll();
    }

    /**
     * Handles queued requests until the queue stays empty.
     */
    public void run() {
        MenuRequest r;
        while((r = getNext()) != null) {
            if (r instanceof ClearMenuRequest) {
                dt.clearMenuShortcuts_n(r.group);
            }
            else {
                if (r.iconPath != null && !r.iconPath.endsWith(".bmp")) {
                    // If conversion fails, iconPath becomes null and the native call below
                    // receives null.
                    r.iconPath = translateIcon(r.iconPath);
                }

                if (r.menuShortcut)
                    dt.addMenuShortcut_n(r.program, r.group, r.name, r.args, r.iconPath);
                else
                    dt.addShortcut_n(r.program, r.name, r.args, r.iconPath);
            }
            Thread.yield();
        }
    }
}

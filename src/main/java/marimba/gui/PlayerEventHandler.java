/*
 * Runs one worker thread that delivers queued AWT 1.0 events and batched repaints to a
 * PlayerPanel. Callers post events with postEvent, which links them into a singly linked queue
 * through each event's evt field. Callers request repaints with repaint, which merges rectangles
 * into a pending RectList. Both start the thread if none runs, or wake it with notifyAll. The
 * thread loops in run, taking one event at a time from getEvent, which decides under the object's
 * lock whether to return a queued event, the whole pending repaint list, or a synthesized rest,
 * wake or focus event; after five idle seconds it returns null so the thread ends. run updates
 * mouse and focus state, then hands the event to the panel's handleEvent and, if it is unhandled,
 * to the panel's parent.
 */
package marimba.gui;

import java.awt.Component;
import java.awt.Event;

class PlayerEventHandler implements Runnable, WidgetConstants {

    /**
     * The time a motion event is held back before it is processed,
     * so that following motion events can be merged into it.
     */
    static final int MOTION_EVENT_DELAY = 20;

    /**
     * The minimum time that has to pass between two repaints.
     */
    static final long MIN_UPDATE_INTERVAL = 50;

    /**
     * The maximum time that may pass between two repaints
     * while events are waiting in the queue.
     */
    static final long MAX_UPDATE_INTERVAL = 500;

    /**
     * The repaint event.
     */
    static final int REPAINT_EVENT = 3285555;

    /**
     * Whether thread priorities are allowed.
     */
    static final boolean THREAD_PRIORITIES_ALLOWED = checkThreadPriorities();

    /**
     * When true, getEvent leaves control-Tab releases unchanged.
     */
    public boolean preventTabFix = false;
    /**
     * Whether GOT_FOCUS was last delivered; while false, getEvent synthesizes GOT_FOCUS ahead of
     * key and mouse-down events.
     */
    boolean focus;
    /**
     * Set once REST_EVENT is returned so it is not repeated; the next queued event clears it and
     * produces WAKE_EVENT first.
     */
    boolean rest;
    /**
     * Pointer over the panel; rest timing only runs while true.
     */
    boolean inside;
    /**
     * Button held; it also stops rest timing and drops repeated MOUSE_DOWN events.
     */
    boolean down;
    boolean compress;

    /**
     * Time of the last counted press, compared with the next press for click counting.
     */
    long tm;

    int count;
    /**
     * Last mouse position seen, used for click distance and for synthesized events.
     */
    int x;
    int y;

    ThreadGroup evtGroup;
    Thread evtThread;
    /**
     * Head of the event queue, null when empty.
     */
    Event evtQueue;

    PlayerPanel target;

    /**
     * Time the last queued event was taken; rest delay is counted from here.
     */
    long lastEvent;
    long lastUpdate;
    /**
     * Due time of the next repaint, 0 when none is scheduled.
     */
    long nextUpdate;

    /**
     * Pending repaint rects, null when none; getEvent tests this for null to know a repaint is
     * owed.
     */
    RectList rects;

    /**
     * Checks whether two rects may be merged
     * to reduce the number of repaints.
     */
    boolean join(Rect r1, Rect r2) {
        // Overlapping rects merge even across different widgets; add then picks the widget for the
        // result.
        if (r1.intersects(r2.x, r2.y, r2.width, r2.height)) {
            return true;
        }
        if (r1.w != r2.w) {
            return false;
        }
        int x1 = Math.min(r1.x, r2.x);
        int x2 = Math.max(r1.x + r1.width, r2.x + r2.width);
        int y1 = Math.min(r1.y, r2.y);
        int y2 = Math.max(r1.y + r1.height, r2.y + r2.height);
        // Disjoint rects of one widget merge only when their bounding box is under twice their
        // summed areas. Example: 10x10 rects at x=0 and x=20 give a 30x10 box, 300 < 400, so they
        // merge; at x=0 and x=100 the box is 1100, so they stay apart.
        if (2 * (r1.width * r1.height + r2.width * r2.height) <= (x2 - x1) * (y2 - y1)) {
            return false;
        }
        return true;
    }

    /**
     * Keeps the creating thread's group for the worker thread; a SecurityException leaves it null.
     */
    PlayerEventHandler() {
        try {
            evtGroup = Thread.currentThread().getThreadGroup();
        } catch (SecurityException e) {
            evtGroup = null;
        }
    }

    PlayerEventHandler(PlayerPanel target, boolean compress) {
        this();
        this.target = target;
        this.compress = compress;
    }

    /**
     * Adds a rectangle to the list of pending repaint rects.
     */
    synchronized void add(Rect r) {
        if (rects != null) {
            // The new rect is compared with each pending one; the first that joins is removed and
            // merged into r.
            for (int i = 0 ; i < rects.nrects ; i++) {
                Rect r2 = rects.rects[i];
                if (join(r, r2)) {
                    rects.delete(i);
                    // the merged rect keeps a widget only if that widget
                    // contains both rects, otherwise it gets none
                    if ((r.w == null) || (r2.w == null)) {
                        r.w = null;
                    } else if (r.w != r2.w) {
                        Widget w;
                        // Walks up from r2.w looking for r.w; if found, r.w already contains both
                        // rects and is kept.
                        for (w = r2.w.parent; (w != null) && (w != r.w); w = w.parent);
                        if (w == r.w) {
                            // r.w is an ancestor of r2.w
                        } else {
                            for (w = r.w.parent; (w != null) && (w != r2.w); w = w.parent);
                            if (w == r2.w) {
                                // r2.w is an ancestor of r.w
                                r.w = r2.w;
                            } else {
                                r.w = null;
                            }
                        }
                    }
                    r.add(r2.x, r2.y, r2.width, r2.height);
                    // A merged rect loses its optimize flag.
                    r.optimize = false;
                    // r is re-added because the grown rect may now join other pending rects;
                    // recursion stops once none joins.
                    add(r);
                    return;
                }
            }
        } else {
            // The first rect creates the list; getEvent sets rects back to null when it hands the
            // list out.
            rects = new RectList();
        }
        rects.add(r);
    }

    /**
     * Queues a repaint of an area of a widget, to be done
     * after the given delay.
     */
    synchronized void repaint(long time, Widget c, int x, int y, int width, int height) {
        // Due time is the requested delay from now, but never sooner than MIN_UPDATE_INTERVAL
        // after the last repaint. Example: now 1000, delay 0, last repaint at 980 gives 1030.
        time = Math.max(System.currentTimeMillis() + time, lastUpdate + MIN_UPDATE_INTERVAL);
        add(new Rect(c, x, y, width, height));
        // nextUpdate only moves earlier. A running thread is woken so getEvent recomputes its
        // wait.
        if ((nextUpdate == 0) || (nextUpdate > time)) {
            nextUpdate = time;
            if (evtThread == null) {
                try {
                    evtThread = new Thread(evtGroup, this, "PlayerEventHandler");
                } catch (SecurityException e) {
                    evtThread = new Thread(this, "PlayerEventHandler");
                }
                evtThread.start();
            } else {
                notifyAll();
            }
        }
    }

    /**
     * Checks whether thread priorities are allowed.
     */
    static boolean checkThreadPriorities() {
        return false;
    }

    /**
     * Handles events until getEvent returns null, which also clears evtThread so the next
     * postEvent or repaint starts a fresh thread. A continue in the first switch drops the event
     * without delivering it.
     */
    public void run() {
        Event evt;
        while ((evt = getEvent()) != null) {
            switch (evt.id) {
            case Event.MOUSE_DOWN:
                // A second press while the button is already down is dropped.
                if (down) {
                    continue;
                }
                // presses close in time and place count as multiple clicks
                if ((evt.when - tm < 250) && (Math.abs(evt.x-x) < 5) && (Math.abs(evt.y-y) < 5)) {
                    // Example: last press at 1000 ms at (100,100), new press at 1200 ms at
                    // (102,101) gives count 2; x and y are the last mouse position seen, not only
                    // the last press.
                    count++;
                } else {
                    count = 1;
                }
                tm = evt.when;
                down = true;
                break;
            case Event.MOUSE_UP:
                down = false;
                break;
            case Event.MOUSE_MOVE:
            case Event.MOUSE_ENTER:
                inside = true;
                break;
            case Event.MOUSE_EXIT:
                inside = false;
                break;
            case Event.GOT_FOCUS:
                target.logHook("eventHandler: GOT_FOCUS");
                if (!JDK10 && target.hookEnabled && !target.hookFocus) {
                    // hand the focus on to the key hook
                    target.hook.requestFocus();
                    target.hookFocus = true;
                    target.logHook("eventHandler: hook.requestFocus()");
                }
                // A repeated GOT_FOCUS is dropped, so the panel sees focus only when it changes.
                if (!focus) {
                    focus = true;
                } else {
                    continue;
                }
                break;
            case Event.LOST_FOCUS:
                target.logHook("eventHandler: LOST_FOCUS");
                if (!JDK10 && target.hookEnabled && target.hookFocus) {
                    target.logHook("ignore LOST_FOCUS -- hook has focus!");
                    // ignore focus events on hook
                    continue;
                } else {
                    // Likewise, a LOST_FOCUS without focus is dropped.
                    if (focus) {
                        focus = false;
                    } else {
                        continue;
                    }
                }
                break;
            case REPAINT_EVENT:
                {
                    // arg holds the list detached by getEvent, so painting needs no lock; a
                    // failing rect is printed and the rest still paint.
                    RectList list = (RectList)evt.arg;
                    for (int i = 0 ; i < list.nrects ; i++) {
                        Rect r = list.rects[i];
                        try {
                            target.update(r.w, r.optimize, r.x, r.y, r.width, r.height);
                        } catch (ThreadDeath tt) {
                            throw tt;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    // Repaint events are never passed to handleEvent.
                    continue;
                }
            }
            switch (evt.id) {
            case Event.MOUSE_DOWN:
            case Event.MOUSE_UP:
            case Event.MOUSE_DRAG:
                // Stamps the count gathered on MOUSE_DOWN so the following drags and release carry
                // the same click count.
                evt.clickCount = count;
                // no break here
            case Event.MOUSE_MOVE:
            case Event.MOUSE_ENTER:
            case Event.MOUSE_EXIT:
                x = evt.x;
                y = evt.y;
                break;
            }
            try {
                // Unhandled events go to the panel's parent; any failure other than ThreadDeath is
                // printed so the worker thread keeps running.
                if (!target.handleEvent(evt)) {
                    Component parent = target.getParent();
                    if (parent != null) {
                        parent.postEvent(evt);
                    }
                }
            } catch (ThreadDeath tt) {
                throw tt;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Sets the panel and merge flag for a handler made with the no-argument constructor; postEvent
     * refuses every event until target is set.
     */
    public void init(PlayerPanel target, boolean compress) {
        this.target = target;
        this.compress = compress;
    }

    /**
     * Gets the next event from the event queue, possibly waiting for it.
     * This method is synchronized.
     */
    synchronized Event getEvent() {
        try {
            long time;
            // Order of choice: with nothing pending it ends the thread or times a rest. With only
            // repaints pending it waits for nextUpdate. With events queued, the repaint list goes
            // first only after MAX_UPDATE_INTERVAL since the last one; otherwise the head event is
            // taken.
            for (;;) {
                time = System.currentTimeMillis();
                if ((evtQueue == null) && THREAD_PRIORITIES_ALLOWED) {
                    try {
                        evtThread.setPriority(Thread.NORM_PRIORITY);
                    } catch (Throwable e) {
                        /* can ignore */
                    }
                }
                if (rects == null) {
                    if (evtQueue == null) {
                        // No rest is timed while resting, pressed or outside, so the thread waits
                        // up to five seconds and then ends unless work arrived.
                        if (rest || down || !inside) {
                            wait(5000);
                            if ((evtQueue != null) || (rects != null)) {
                                continue;
                            }
                            evtThread = null;
                            return null;
                        }
                        // Example: last event at 1000, tip time 800, now 1500 leaves a 300 ms wait
                        // before REST_EVENT.
                        long delay = lastEvent + target.getTipTime() - time;
                        if (delay <= 0) {
                            rest = true;
                            // mouse has rested long enough
                            return new Event(target, time, REST_EVENT, x, y, 0, 0);
                        }
                        wait(delay);
                        continue;
                    }
                } else {
                    if (evtQueue == null) {
                        long delay = nextUpdate - time;
                        if (delay <= 0) {
                            // The list is detached and nextUpdate reset, so rects added while run
                            // paints start a new list and schedule.
                            RectList rects = this.rects;
                            nextUpdate = 0;
                            lastUpdate = time;
                            this.rects = null;
                            return new Event(target, time, REPAINT_EVENT, 0, 0, 0, 0, rects);
                        }
                        wait(delay);
                        continue;
                    }
                    // Keeps a steady stream of events from holding back repaints: after
                    // MAX_UPDATE_INTERVAL the list goes ahead of the queue.
                    if (time - lastUpdate > MAX_UPDATE_INTERVAL) {
                        RectList rects = this.rects;
                        nextUpdate = 0;
                        lastUpdate = time;
                        this.rects = null; 
                        return new Event(target, time, REPAINT_EVENT, 0, 0, 0, 0, rects);
                    }
                }
                break;
            }
            // The head is read but not yet unlinked; synthesized events returned below leave it
            // queued for the next call.
            Event evt = evtQueue;
            if (((evt.id == Event.MOUSE_DRAG) ||
                 (evt.id == Event.MOUSE_MOVE)) &&
                (evt.when + MOTION_EVENT_DELAY > time)) {
                // Waiting releases the lock, so postEvent can merge later motion into this head
                // while it is also the tail.
                wait(evt.when + MOTION_EVENT_DELAY - time);
            }
            lastEvent = time;
            if (rest) {
                rest = false;
                // the mouse rest is over
                return new Event(target, time, WAKE_EVENT, x, y, 0, 0);
            }

            if (!focus) {
                // kludge alert: we must ensure that
                //               we got a got focus event before anything other
                switch (evt.id) {
                case Event.KEY_ACTION:
                case Event.KEY_ACTION_RELEASE:
                case Event.KEY_PRESS:
                case Event.KEY_RELEASE:
                case Event.MOUSE_DOWN:
                    // The head stays queued; run sets focus on this GOT_FOCUS, so the next call
                    // delivers the original event.
                    return new Event(target, time, Event.GOT_FOCUS, x, y, 0, 0);
                }
            } else if (PC) {
                // double tab handling!!!
                switch(evt.id) {
                    case Event.KEY_RELEASE:
                        if (JDK10) {
                            // The event stays at the head rewritten as KEY_PRESS, so it is
                            // returned now and again on the next call, which unlinks it.
                            if (!preventTabFix && evt.key == Event.TAB && evt.controlDown()) {
                                    evt.id  = Event.KEY_PRESS;
                                    evt.when = System.currentTimeMillis();
                                    return evt;
                            }
                        } 
                        break;
                }
            }

            // Unlinks the head; only this path removes an event from the queue.
            evtQueue = evt.evt;
            return evt;
        } catch (InterruptedException t) {
            // An interrupt ends the thread the same way as the idle timeout.
            evtThread = null;
            return null;
        }
    }

    /**
     * Posts an event to the queue.
     */
    synchronized boolean postEvent(Event evt) {
        // Events for other components are refused, and the caller gets false.
        if (evt.target != target) {
            return false;
        }
        // With an empty queue, the event becomes the head and the thread is started or woken.
        if (evtQueue == null) {
            evtQueue = evt;
            evt.evt = null;
            if (evtThread == null) {
                try {
                    evtThread = new Thread(evtGroup, this, "PlayerEventHandler");
                } catch (SecurityException e) {
                    evtThread = new Thread(this, "PlayerEventHandler");
                }
                if (THREAD_PRIORITIES_ALLOWED) {
                    try {
                        evtThread.setPriority(Thread.NORM_PRIORITY + 1);
                    } catch (Throwable e) {
                        /* can ignore */
                    }
                }
                evtThread.start();
            } else {
                if (THREAD_PRIORITIES_ALLOWED) {
                    try {
                        evtThread.setPriority(Thread.NORM_PRIORITY + 1);
                    } catch (Throwable e) {
                        /* can ignore */
                    }
                }
                notifyAll();
            }
            return true;
        }
        // Walks to the tail; the queue is singly linked through evt and ends at null.
        Event tail = evtQueue;
        while (tail.evt != null) {
            tail = tail.evt;
        }
        // merge consecutive motion events of the same kind
        if (compress && 
            (evt.id == tail.id) &&
            ((tail.id == Event.MOUSE_DRAG) ||
             (tail.id == Event.MOUSE_MOVE))) {
            // Example with compress: MOVE at (10,10) then MOVE at (12,11) leaves one MOVE at
            // (12,11) with the newer time. Only the tail merges, so MOVE, DRAG, MOVE stay three
            // events.
            tail.when = evt.when;
            tail.x = evt.x;
            tail.y = evt.y;
            tail.modifiers = evt.modifiers;
        } else {
            evt.evt = tail.evt;
            tail.evt = evt;
        }
        return true;
    }
}

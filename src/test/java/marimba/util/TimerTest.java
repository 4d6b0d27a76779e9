/*
 * Tests Timer, where a client is added with a due time and an argument, its tick is called at that
 * time, and tick returns the next time or -1 to stop. The first test starts several timed entries
 * on one Client and checks counts and lateness after a fixed wait. It shows that adding the same
 * client and argument again replaces the time, that an entry can re-add or remove itself from its
 * own tick, and that tick never runs while the timer's lock is held. The second test removes one
 * of two looping clients. The last test checks ThreadUtil.forkSystem and dumpThreadGroups.
 */
package marimba.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.Test;

public class TimerTest {
    /**
     * Logs each tick as arg@lateness; "a" ticks three times 20ms apart, "again" adds itself anew
     * from its first tick and returns -1, "self" removes itself from its tick, "loop" ticks every
     * 5ms until removed.
     */
    static class Client implements TimerClient {
        Timer timer;
        Vector log = new Vector();
        Vector late = new Vector();
        /**
         * The time the next "a" tick is due; each "a" tick records how late it came in late, then
         * sets due to 20 ms after the current time.
         */
        long due;
        boolean locked;

        Client(Timer timer) {
            this.timer = timer;
        }

        int count(Object arg) {
            int n = 0;
            for (int i = 0; i < log.size(); i++) {
                n += log.elementAt(i).equals(arg) ? 1 : 0;
            }
            return n;
        }

        public long tick(long time, Object arg) {
            // Set if any tick runs while the calling thread holds the timer's monitor.
            locked |= Thread.holdsLock(timer);
            log.addElement(arg);
            if ("a".equals(arg)) {
                late.addElement(new Long(time - due));
                due = time + 20;
                // Asks for the next tick until "a" has ticked three times, then returns -1.
                return count(arg) < 3 ? due : -1;
            }
            if ("again".equals(arg) && count(arg) == 1) {
                // Re-added from inside its first tick while this tick returns -1, so the second
                // "again" tick comes only from the new add.
                timer.add(this, time + 20, arg);
            }
            if ("self".equals(arg)) {
                // Removes itself but still returns time + 5; the test expects a single tick, so
                // the removal must win over the returned time.
                timer.remove(this, arg);
            }
            return "loop".equals(arg) || "self".equals(arg) ? time + 5 : -1;
        }
    }

    @Test
    public void ticksAtReturnedTimesUntilMinusOne() throws Exception {
        Timer timer = new Timer();
        Client c = new Client(timer);
        c.due = System.currentTimeMillis() + 30;
        timer.add(c, c.due, "a");
        // The second add of "b" replaces the 10-second time with 10 ms, so "b" ticks exactly once
        // within the 400 ms wait.
        timer.add(c, System.currentTimeMillis() + 10000, "b");
        timer.add(c, System.currentTimeMillis() + 10, "b");
        timer.add(c, System.currentTimeMillis() + 10, "again");
        timer.add(c, System.currentTimeMillis() + 30, "gone");
        // Removed before it is due, so "gone" never ticks.
        timer.remove(c, "gone");
        timer.add(c, System.currentTimeMillis() + 10, "self");
        Thread.sleep(400);
        assertEquals(3, c.count("a"));
        assertEquals("adding again replaces the time", 1, c.count("b"));
        assertEquals("added again from its own tick", 2, c.count("again"));
        assertEquals(0, c.count("gone"));
        assertEquals("removed while ticking", 1, c.count("self"));
        for (int i = 0; i < 3; i++) {
            long l = ((Long)c.late.elementAt(i)).longValue();
            // Each "a" tick must arrive no earlier than due and less than 100 ms after it.
            assertTrue("tick " + i + " late by " + l, l >= 0 && l < 100);
        }
        assertFalse("tick called with the timer locked", c.locked);
    }

    @Test
    public void removeStopsAClient() throws Exception {
        Timer timer = new Timer();
        Client c = new Client(timer);
        Client other = new Client(timer);
        timer.add(c, System.currentTimeMillis(), "loop");
        timer.add(other, System.currentTimeMillis(), "loop");
        Thread.sleep(50);
        timer.remove(c);
        // The 20 ms pause lets any tick still running for c finish before n is taken; c's count
        // must then stay at n while the other client keeps ticking.
        Thread.sleep(20);
        int n = c.count("loop");
        int m = other.count("loop");
        assertTrue(n > 2);
        Thread.sleep(100);
        assertEquals(n, c.count("loop"));
        assertTrue("the other client goes on", other.count("loop") > m);
        // The other client is removed as well, so its 5 ms loop stops when the test ends.
        timer.remove(other);
    }

    @Test
    public void forkSystemStartsANamedThreadInTheSystemGroup() throws Exception {
        Thread t = ThreadUtil.forkSystem("probe", new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
            }
        });
        assertSame(ThreadUtil.systemGroup, t.getThreadGroup());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The groups are dumped while the probe thread is still asleep, so its entry appears in
        // the output.
        ThreadUtil.dumpThreadGroups(new PrintStream(log, true), ThreadUtil.systemGroup);
        // Interrupting ends the 5-second sleep, so join returns without waiting it out.
        t.interrupt();
        t.join();
        assertTrue(log.toString(), log.toString().contains("  - Thread[probe, 5]"));
    }
}

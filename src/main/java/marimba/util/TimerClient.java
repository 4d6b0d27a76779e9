package marimba.util;

/**
 * A client of a Timer. The timer calls tick when the client is due.
 *
 * @see marimba.util.Timer
 */
public interface TimerClient {
    /**
     * Called by the timer when this client is due.
     *
     * @param time the current time in milliseconds
     * @param arg the argument the client was added with
     * @return the absolute time of the next tick, or -1 (or 0) to stop ticking
     */
    long tick(long time, Object arg);
}

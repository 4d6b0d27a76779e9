package marimba.gui;

import marimba.util.TimerClient;

/**
 * A client of the old Clock: a TimerClient.
 *
 * @see marimba.gui.Clock
 */
public interface ClockClient extends TimerClient {
}

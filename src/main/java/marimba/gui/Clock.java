package marimba.gui;

import marimba.util.Timer;

//----------------------------------------------------------------
// Clock
//----------------------------------------------------------------

/**
 * Subclass of marimba.util.Timer that emulates the old Clock class.
 * Calls on the master Clock are forwarded to the master Timer.
 */
public class Clock extends Timer
{
    /**
     * Construction of this shared instance prints the warning once at class load.
     */
    public static final Clock master = new Clock();

    //----------------------------------------------------------------
    // constructor
    //----------------------------------------------------------------
    
    /**
     * Prints a message warning the user to use Timer instead. 
     */
    public Clock() {
	System.err.println("WARNING: Clock no longer supported, use Timer instead");
    }

    //----------------------------------------------------------------
    // add 
    //----------------------------------------------------------------

    /**
     * Adds a clock client.
     *
     *@param cc The clock client. The general rules of ClockClient apply.
     */
    public void add(ClockClient cc) {
	// The master clock keeps no clients itself; they go to the shared Timer master.
	if(this == master) {
		Timer.master.add(cc);
		return;
	}
	super.add(cc);
    }

    /**
     * Adds a clock client, given an arg.
     *
     *@param cc The clock client. The general rules of ClockClient apply.
     */
    public void add(ClockClient cc, long millis, Object arg) {
	if(this == master) {
		Timer.master.add(cc, millis, arg);
		return;
	}
	super.add(cc, millis, arg);
    }

    //----------------------------------------------------------------
    // remove 
    //----------------------------------------------------------------

    /**
     * Removes a clock client.
     *
     *@param cc The clock client. The general rules of ClockClient apply.
     */
    public void remove(ClockClient cc) {
	if(this == master) {
		// Removing without an arg passes null as the arg.
		Timer.master.remove(cc, null);
		return;
	}
	super.remove(cc, null);
    }

    /**
     * Removes a clock client, given an arg.
     *
     *@param cc The clock client. The general rules of ClockClient apply.
     */
    public synchronized void remove(ClockClient cc, Object arg) {
	if(this == master) {
		Timer.master.remove(cc, arg);
		return;
	}
	super.remove(cc, arg);
    }
}

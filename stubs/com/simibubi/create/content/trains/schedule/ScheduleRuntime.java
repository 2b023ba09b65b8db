// Stand-in for Create (not the real code): only what this mod uses.
package com.simibubi.create.content.trains.schedule;

/** A train's schedule state; here only pausing and the interrupted trip. */
public class ScheduleRuntime {
    public boolean paused;
    public boolean interrupted;

    /** The train was moved off its route; the current trip starts over. */
    public void transitInterrupted() {
        interrupted = true;
    }
}

/* Stand-in for the platform's chassis utilities: a stop watch measuring milliseconds. */
package com._1c.chassis.gears.time;

import java.util.concurrent.TimeUnit;

/**
 * Measures the time between {@link #start()} and {@link #stop()}.
 */
public final class StopWatch {
    private final TimeUnit unit;
    private long startNanos;
    private boolean started;

    private StopWatch(TimeUnit unit) {
        this.unit = unit;
    }

    /**
     * @return a stopped stop watch whose {@link #stop()} reports milliseconds
     */
    public static StopWatch newMillisInstance() {
        return new StopWatch(TimeUnit.MILLISECONDS);
    }

    /**
     * Starts (or restarts) the measurement.
     */
    public void start() {
        startNanos = System.nanoTime();
        started = true;
    }

    /**
     * Stops the measurement.
     *
     * @return the time elapsed since {@link #start()}, in this stop watch's unit
     * @throws IllegalStateException if the stop watch was not started
     */
    public long stop() {
        if (!started) {
            throw new IllegalStateException("Stop watch was not started");
        }
        started = false;
        return unit.convert(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
    }
}

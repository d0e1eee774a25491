package com.tm.speedtest;

/**
 * Abstract base class for speed test tasks.
 */
abstract class SpeedTestTask implements Runnable {
    /**
     * Cancel the running test.
     */
    public abstract void cancel();
}

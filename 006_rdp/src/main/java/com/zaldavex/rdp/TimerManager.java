/*
 * Runs a background thread that wakes every interval milliseconds and advances a set of retry
 * counters, one per flag value. Each wake increments every counter. When a counter reports its
 * limit reached, it is restarted and each registered TimeElapsedListener is called with it on that
 * thread. addTimerForFlags maps a flag value to an attempt limit and then creates or restarts the
 * matching counter.
 */
package com.zaldavex.rdp;

import java.util.Enumeration;
import java.util.Vector;

class TimerManager implements Runnable {

    /**
     * Limits count ticks, not time. For example, 240 / 6 gives 40 ticks for flag 128, and 12 / 6
     * gives 2 ticks for flag 512.
     */
    static final int FLAG_128_DELAY = 240 / 6;
    static final int FLAG_512_DELAY = 12 / 6;
    static final int FLAG_256_DELAY = 720 / 6;
    static final int DEFAULT_DELAY = 360 / 6;
    static final int FLAG_1_DELAY = 360 / 6;
    static final int FLAG_4_DELAY = 360 / 6;
    static final int FLAG_8_DELAY = 360 / 6;
    static final int FLAG_16_DELAY = 360 / 6;
    static final int FLAG_1024_DELAY = 360 / 6;
    static final int FLAG_2048_DELAY = 30 / 6;
    static final int FLAG_4096_DELAY = 720 / 6;
    private int interval;
    private Vector listeners = new Vector();
    private Vector timers = new Vector();

    public TimerManager(int interval) {
        this.interval = interval;
        // The thread starts inside the constructor and its loop has no exit, so each instance
        // keeps one thread running.
        new Thread(this).start();
    }

    public void addListener(TimeElapsedListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.addElement(listener);
    }

    public void removeListener(TimeElapsedListener listener) {
        if (listeners.contains(listener)) {
            listeners.removeElement(listener);
        }
    }

    public void addTimerForFlags(int flags) {
        int maxAttempts;
        switch (flags) {
            case 128:
                maxAttempts = FLAG_128_DELAY;
                break;
            case 256:
                maxAttempts = FLAG_256_DELAY;
                break;
            case 512:
                maxAttempts = FLAG_512_DELAY;
                break;
            case 4096:
                maxAttempts = FLAG_4096_DELAY;
                break;
            case 2048:
                maxAttempts = FLAG_2048_DELAY;
                break;
            case 1024:
                maxAttempts = FLAG_1024_DELAY;
                break;
            case 16:
                maxAttempts = FLAG_16_DELAY;
                break;
            case 8:
                maxAttempts = FLAG_8_DELAY;
                break;
            case 4:
                maxAttempts = FLAG_4_DELAY;
                break;
            case 2:
            // Flags 1 and 2 share one limit. Unknown values fall to DEFAULT_DELAY, which is also
            // 60 ticks.
            case 1:
                maxAttempts = FLAG_1_DELAY;
                break;
            default:
                maxAttempts = DEFAULT_DELAY;
        }
        addOrResetTimer(flags, maxAttempts);
    }

    /**
     * Keeps at most one counter per flag value. An existing counter has its counts cleared and its
     * limit replaced instead of a second one being added.
     */
    public void addOrResetTimer(int flags, int maxAttempts) {
        int p = timers.size();
        if (p > 0) {
            for (int i = 0; i < p; i++) {
                RetryCounter timer = (RetryCounter) timers.elementAt(i);
                if (timer != null && timer.kind == flags) {
                    timer.resetAttempts();
                    timer.resetCount();
                    timer.setMaxAttempts(maxAttempts);
                    return;
                }
            }
        }
        RetryCounter timer = new RetryCounter(flags, maxAttempts);
        timers.addElement(timer);
    }

    public void removeTimers(int flags) {
        int p = timers.size();
        if (p <= 0) {
            return;
        }
        for (int i = 0; i < p; i++) {
            RetryCounter timer = (RetryCounter) timers.elementAt(i);
            if (timer != null && timer.kind == flags) {
                timers.removeElementAt(i);
                p--;
            }
        }
    }

    public void clearTimers() {
        Enumeration i = timers.elements();
        while (i.hasMoreElements()) {
            RetryCounter timer = (RetryCounter) i.nextElement();
            timers.removeElement(timer);
            i = timers.elements();
        }
    }

    public void run() {
        while(true) {
            try {
                // An interrupt only cuts the sleep short, and the tick still runs.
                Thread.sleep(interval);
            }
            catch (InterruptedException ex) {}
            checkTimers();
        }
    }

    private void checkTimers() {
        // Iterates over a copy, so listeners may add or remove counters during their callbacks
        // without disturbing this pass.
        Enumeration i = ((Vector) timers.clone()).elements();
        while (i.hasMoreElements()) {
            RetryCounter timer = (RetryCounter)i.nextElement();
            if (timer != null) {
                timer.incrementAttempts();
                if (timer.limitReached()) {
                    // Attempts restart before any listener is called, so the count begins again
                    // for the next period.
                    timer.resetAttempts();
                    Enumeration j = listeners.elements();
                    while (j.hasMoreElements()) {
                        TimeElapsedListener l = (TimeElapsedListener)j.nextElement();
                        if (l != null) {
                            l.timeElapsed(timer);
                        }
                    }
                }
            }
        }
    }

}

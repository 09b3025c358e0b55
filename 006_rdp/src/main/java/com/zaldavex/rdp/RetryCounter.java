package com.zaldavex.rdp;

/**
 * A timer of TimerManager: counts ticks for one kind of wait (a bit flag, see ErrorDialog) up to
 * maxAttempts. attempts counts toward the limit; count is every tick since the counter was armed.
 */
class RetryCounter {
    int kind;
    int maxAttempts;
    int attempts;
    int count;

    RetryCounter(int kind, int maxAttempts) {
        this.kind = kind;
        this.maxAttempts = maxAttempts;
    }

    void resetAttempts() {
        attempts = 0;
    }

    void resetCount() {
        count = 0;
    }

    void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    void incrementAttempts() {
        attempts++;
        count++;
    }

    boolean limitReached() {
        return attempts >= maxAttempts;
    }
}

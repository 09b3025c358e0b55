/*
 * Holds connection and request counters, byte totals, a queue length and timestamps as plain
 * mutable fields, each read and written only through its own getter and setter. No setter checks
 * or derives anything: peakCount is not raised when activeCount grows, and totalTime is not
 * computed from the start and end times, so callers keep these values consistent themselves.
 */
package com.zaldavex.vps.http;

public class ConnectionStats {
    /**
     * Counts are int and byte totals are long; setters store any value given, negatives included.
     */
    private int requestCount;
    private int activeCount;
    private int idleCount;
    private int peakCount;
    private long bytesSent;
    private long bytesReceived;
    /**
     * The time fields are plain longs whose unit and meaning are fixed by the callers that set
     * them; none is filled in automatically.
     */
    private long startTime;
    private int queueLength;
    private long endTime;
    private long lastTime;
    private long totalTime;
    

    
    public void setActiveCount(int activeCount) {
        this.activeCount = activeCount;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public void setIdleCount(int idleCount) {
        this.idleCount = idleCount;
    }

    public int getIdleCount() {
        return idleCount;
    }

    public void setPeakCount(int peakCount) {
        this.peakCount = peakCount;
    }

    public int getPeakCount() {
        return peakCount;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }


    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }


    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    public int getRequestCount() {
        return requestCount;
    }
    
    public void setQueueLength(int queueLength) {
        this.queueLength = queueLength;
    }

    public int getQueueLength() {
        return queueLength;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getTotalTime() {
        return totalTime;
    }
    
}

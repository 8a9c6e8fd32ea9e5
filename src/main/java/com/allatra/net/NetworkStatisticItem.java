/*
 * Holds one operation's start time, end time, size and outcome, which the monitor reads to time
 * and classify it.
 */
package com.allatra.net;

public class NetworkStatisticItem {

    private long startTime;
    public boolean useForSpeedCalculation = false;
    public boolean useForDelayCalculation = false;
    private boolean interrupted = false;
    private long bitsTransmitted = 0; // bits
    /**
     * 0 means not yet ended; succeeded, getTime and getKbitPerSec all treat it so.
     */
    private long endTime = 0; // ms

    public NetworkStatisticItem() {
        startTime = System.currentTimeMillis();
    }

    public void setBytesTransmitted(long bytes) {
        bitsTransmitted = 8 * bytes;
    }

    public long getBytesTransmitted() {
        return bitsTransmitted / 8;
    }

    public boolean succeeded() {
        return (endTime != 0 && !interrupted);
    }

    public boolean getInterrupted() {
        return interrupted;
    }

    /**
     * Does nothing once ended, and stop does nothing after this, so whichever comes first decides
     * the outcome.
     */
    public void interrupt() {
        if (endTime == 0) {
            endTime = System.currentTimeMillis();
            interrupted = true;
        }
    }

    public void stop() {
        if (!interrupted) {
            endTime = System.currentTimeMillis();
        }
    }

    public long getTime() {
        return (endTime != 0) ? (endTime - startTime) : 0;
    }

    public long getTimeFromStart() {
        long curTime = System.currentTimeMillis();
        return curTime - startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getKbitPerSec() {
        long kbitPerSec = 0;
        if (endTime != 0) {
            long duration = endTime - startTime;
            if (duration == 0)
                duration = 1;
            // Bits per millisecond equal kBit per second: 16000 bytes in 1000 ms gives 128000 /
            // 1000 = 128; a zero duration becomes 1 ms so there is no division by zero.
            kbitPerSec = bitsTransmitted / duration;
        }

        return kbitPerSec;
    }
}

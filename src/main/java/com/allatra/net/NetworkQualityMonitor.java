/*
 * Tracks the timing and size of network operations and grades connection quality from them. A
 * caller gets an id from reportNetworkOperationStart, may report progress and byte counts, and
 * then closes the operation with reportNetworkOperationEnd or reportNetworkError. Closing moves
 * the record from the open-operation map into a queue of finished records. Each close also updates
 * lifetime counters and running averages kept in SharedPreferences, so the totals outlive the
 * process, while the queue feeds the "last" figures for a sliding window of mLastPeriod
 * milliseconds. getQuality and getLastQuality pass one set of figures or the other through the
 * same grading rules.
 */
package com.allatra.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public class NetworkQualityMonitor {
    static private final String PREFERENCE_NUM_OF_OPERATIONS = "number_of_operations";
    static private final String PREFERENCE_NUM_OF_LARGE_OPERATIONS = "number_of_large_operations";
    static private final String PREFERENCE_NUM_OF_SMALL_OPERATIONS = "number_of_short_operations";
    static private final String PREFERENCE_AVERAGE_KBIT_PER_SEC = "average_kbitpersec";
    static private final String PREFERENCE_AVERAGE_DELAY = "average_delay";
    static private final String PREFERENCE_NUM_OF_ERRORS = "number_of_errors";

    /**
     * Default sliding window: 1000 * 60 * 2 = 120000 ms, which is two minutes.
     */
    static private final long DEFAULT_MEASUREMENT_PERIOD = 1000 * 60 * 2;

    /**
     * Finished operations under 2000 bytes are delay samples and those over 10000 bytes are speed
     * samples; sizes from 2000 to 10000 inclusive feed neither average.
     */
    static private final int SMALL_FILE_SIZE = 2000; // bytes
    static private final int LARGE_FILE_SIZE = 10000; // bytes

    /**
     * Delay grades use strict less-than and speed grades use greater-or-equal, so 499 ms is
     * excellent but 500 ms is only good, and 50 kBit/s is excellent while 49 is good.
     */
    static private final int EXCELLENT_DELAY_LIMIT = 500; // msec
    static private final int GOOD_DELAY_LIMIT = 1000; // msec
    static private final int EXCELLENT_SPEED_LIMIT = 50; // kBit/s
    static private final int GOOD_SPEED_LIMIT = 20; // kBit/s

    /**
     * Codes returned by getQuality and getLastQuality; UNKNOWN_QUALITY means there are too few
     * samples to grade.
     */
    static public final int BAD_QUALITY = 3; // red
    static public final int GOOD_QUALITY = 2; // yellow
    static public final int EXCELLENT_QUALITY = 1; // green
    static public final int UNKNOWN_QUALITY = 0; // unknown

    /**
     * Created on the first getInstance call; later calls ignore the Context they pass.
     */
    static private NetworkQualityMonitor instance = null;

    private SharedPreferences preferences;
    /**
     * An entry is removed on end or error, so a second end or error for the same id finds nothing
     * and does nothing.
     */
    private Map<Long, NetworkStatisticItem> operations; // operation id, statistics
    /**
     * Kept in the order records ended; refreshLastOperations trims from the head and depends on
     * that order.
     */
    private Queue<NetworkStatisticItem> lastOperations; // finished operations within the last period

    private static final String PREFERENCE_NAME = "connection_quality";
    private static final String LOG_TAG = "AllatraNetworkQualityMonitor";

    private long mLastPeriod = DEFAULT_MEASUREMENT_PERIOD;
    /**
     * Last id issued; it is pre-incremented, so the first id is 1.
     */
    private long operationCounter = 0;

    private NetworkQualityMonitor(Context ctx) {
        // Mode 0 is Context.MODE_PRIVATE; the totals stay in this preferences file across
        // restarts.
        preferences = ctx.getSharedPreferences(PREFERENCE_NAME, 0);
        operations = new HashMap<Long, NetworkStatisticItem>();
        lastOperations = new LinkedList<NetworkStatisticItem>();
    }

    // Main functions

    static public NetworkQualityMonitor getInstance(Context ctx) {
        if (instance == null)
            instance = new NetworkQualityMonitor(ctx);
        return instance;
    }

    /**
     * A new window applies at the next trim; records already dropped from the queue are not
     * brought back.
     */
    synchronized public void setPeriod(long period) {
        mLastPeriod = period;
    }

    synchronized public long getPeriod() {
        return mLastPeriod;
    }

    /**
     * Operations still open lose their records, so later end or error reports for them are
     * ignored; operationCounter is not reset, so ids keep rising.
     */
    synchronized public void clearHistory() {
        operations.clear();
        lastOperations.clear();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_NUM_OF_OPERATIONS, 0);
        editor.putInt(PREFERENCE_NUM_OF_LARGE_OPERATIONS, 0);
        editor.putInt(PREFERENCE_NUM_OF_SMALL_OPERATIONS, 0);
        editor.putLong(PREFERENCE_AVERAGE_KBIT_PER_SEC, 0);
        editor.putLong(PREFERENCE_AVERAGE_DELAY, 0);
        editor.putInt(PREFERENCE_NUM_OF_ERRORS, 0);
        // commit writes synchronously, so the reset is stored before the method returns.
        editor.commit();
    }

    // Functions for getting "total" measurements

    public int getNumberOfOperations() {
        // The total getters read preferences directly and return 0 when a key has never been
        // written.
        return preferences.getInt(PREFERENCE_NUM_OF_OPERATIONS, 0);
    }

    private int getNumberOfLargeOperations() {
        return preferences.getInt(PREFERENCE_NUM_OF_LARGE_OPERATIONS, 0);
    }

    private int getNumberOfSmallOperations() {
        return preferences.getInt(PREFERENCE_NUM_OF_SMALL_OPERATIONS, 0);
    }

    public long getAverageSpeed() {
        return preferences.getLong(PREFERENCE_AVERAGE_KBIT_PER_SEC, 0);
    }

    public int getNumberOfErrors() {
        return preferences.getInt(PREFERENCE_NUM_OF_ERRORS, 0);
    }

    public long getAverageDelay() {
        return preferences.getLong(PREFERENCE_AVERAGE_DELAY, 0);
    }

    // Functions for reporting network operation events

    synchronized public long reportNetworkOperationStart(String url) {
        try {
            // Creating the record here sets its start time to the moment of this call.
            NetworkStatisticItem oper = new NetworkStatisticItem();
            operations.put(++operationCounter, oper);
            Log.d(LOG_TAG, String.format(Locale.US, "Network operation %d start URL=%s", operationCounter, url));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return operationCounter;
    }

    synchronized public void reportNetworkOperationProgress(long operationId, String progressDescription) {
        try {
            NetworkStatisticItem oper = operations.get(operationId);
            if (oper != null) {
                // Only logs elapsed time; progress changes neither the record nor any statistic.
                Log.d(LOG_TAG, String.format(Locale.US, "Network operation %d %s, Duration: %.3f seconds",
                        operationId,
                        progressDescription,
                        (double) oper.getTimeFromStart() / 1000
                ));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    synchronized public void reportBytesTransmitted(long operationId, long bytesTransmitted) {
        try {
            // Logs even for unknown ids; each call replaces the stored count rather than adding to
            // it, so callers pass the running total.
            Log.d(LOG_TAG, String.format(Locale.US, "Network operation %d: %d bytes transferred", operationId, bytesTransmitted));
            NetworkStatisticItem oper = operations.get(operationId);
            if (oper != null) {
                oper.setBytesTransmitted(bytesTransmitted);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    synchronized public void reportNetworkOperationEnd(long operationId) {
        try {
            NetworkStatisticItem oper = operations.get(operationId);
            if (oper != null) {
                oper.stop();
                Log.d(LOG_TAG, String.format(Locale.US, "Network operation %d end, Duration: %.3f seconds, Speed: %d kBit/s",
                        operationId,
                        (double) oper.getTime() / 1000,
                        oper.getKbitPerSec()
                ));
                // Size is checked after stop using the last reported byte count; an operation with
                // no byte report counts as 0 bytes and so becomes a delay sample.
                if (oper.getBytesTransmitted() > LARGE_FILE_SIZE) {
                    oper.useForSpeedCalculation = true;
                    reportSpeed(oper.getKbitPerSec());
                }
                if (oper.getBytesTransmitted() < SMALL_FILE_SIZE) {
                    oper.useForDelayCalculation = true;
                    reportDelay(oper.getTime());
                }
                // Every successful end counts once toward the total, whatever its size.
                reportOperation();
                // Appended right after its end time is set, which keeps the queue ordered by end
                // time.
                lastOperations.add(oper);
                operations.remove(operationId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * An error counts as an operation and as an error but never as a speed or delay sample;
     * interrupt makes succeeded() false, so the last-period averages skip it.
     */
    synchronized public void reportNetworkError(long operationId) {
        try {
            Log.d(LOG_TAG, String.format(Locale.US, "Network operation %d error ", operationId));
            NetworkStatisticItem oper = operations.get(operationId);
            if (oper != null) {
                oper.interrupt();
                lastOperations.add(oper);
                reportOperation();
                reportError();
                operations.remove(operationId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Functions for getting "last" measurements

    synchronized public int getLastNumberOfOperations() {
        // Trims expired records first, so the count covers only the current window; interrupted
        // records are included.
        refreshLastOperations();
        return lastOperations.size();
    }

    /**
     * Does not trim by itself; callers run refreshLastOperations first.
     */
    private int getLastNumberOfLargeOperations() {
        int counter = 0;
        for (NetworkStatisticItem oper : lastOperations) {
            if (!oper.succeeded() || !oper.useForSpeedCalculation) {
                continue;
            }
            counter++;
        }
        return counter;
    }

    private int getLastNumberOfSmallOperations() {
        int counter = 0;
        for (NetworkStatisticItem oper : lastOperations) {
            if (!oper.succeeded() || !oper.useForDelayCalculation) {
                continue;
            }
            counter++;
        }
        return counter;
    }

    synchronized public long getLastAverageSpeed() {
        refreshLastOperations();
        int counter = 0;
        long res = 0;
        for (NetworkStatisticItem oper : lastOperations) {
            if (!oper.succeeded() || !oper.useForSpeedCalculation) {
                continue;
            }
            // Running mean in integer arithmetic: for samples 40 and 60, res goes to 40 and then
            // to (1*40+60)/2 = 50; each step truncates, so the result is never above the exact
            // mean.
            res = (counter * res + oper.getKbitPerSec()) / (counter + 1);
            counter++;
        }
        return res;
    }

    synchronized public long getLastAverageDelay() {
        refreshLastOperations();
        int counter = 0;
        long res = 0;
        for (NetworkStatisticItem oper : lastOperations) {
            if (!oper.succeeded() || !oper.useForDelayCalculation) {
                continue;
            }
            // Same incremental mean as the speed loop, over the durations in ms of small
            // successful operations; returns 0 when the window holds none.
            res = (counter * res + oper.getTime()) / (counter + 1);
            counter++;
        }
        return res;
    }

    synchronized public int getLastNumberOfErrors() {
        refreshLastOperations();
        int res = 0;
        for (NetworkStatisticItem oper : lastOperations) {
            // interrupted is set only by interrupt(), which reportNetworkError calls.
            if (!oper.getInterrupted()) {
                continue;
            }
            res++;
        }
        return res;
    }

    // Main functions for measuring quality

    synchronized public int getQuality() {
        // Grades the lifetime figures from preferences, which change only when operations finish
        // or clearHistory runs.
        return evaluateOverallQuality(getNumberOfLargeOperations(), getNumberOfSmallOperations(), getAverageSpeed(), getAverageDelay());
    }

    synchronized public int getLastQuality() {
        // This one trim covers the two count helpers, which do not trim themselves; the average
        // getters trim again.
        refreshLastOperations();
        return evaluateOverallQuality(getLastNumberOfLargeOperations(), getLastNumberOfSmallOperations(), getLastAverageSpeed(), getLastAverageDelay());
    }

    private int evaluateOverallQuality(int numLargeOperations, int numSmallOperations, long averageSpeed, long averageDelay) {
        int quality = UNKNOWN_QUALITY;
        // Both a speed sample and a delay sample are needed; many small requests with no transfer
        // over 10000 bytes leave the grade at UNKNOWN_QUALITY.
        if (numLargeOperations != 0 && numSmallOperations != 0) {
            int speedQuality = evaluateSpeedQuality(numLargeOperations, averageSpeed);
            int delayQuality = evaluateRoundTripTimeQuality(numSmallOperations, averageDelay);
            if (speedQuality != UNKNOWN_QUALITY && delayQuality != UNKNOWN_QUALITY) {
                quality = EXCELLENT_QUALITY;
                // The worse grade wins: speed EXCELLENT with delay GOOD gives GOOD, and any BAD
                // gives BAD.
                if (speedQuality == BAD_QUALITY || delayQuality == BAD_QUALITY) {
                    quality = BAD_QUALITY;
                } else if (speedQuality == GOOD_QUALITY || delayQuality == GOOD_QUALITY) {
                    quality = GOOD_QUALITY;
                }
            }
        }
        return quality;
    }

    private int evaluateSpeedQuality(int numOperations, long averageSpeed) {
        int quality = UNKNOWN_QUALITY;
        if (numOperations != 0) {
            quality = BAD_QUALITY;
            if (averageSpeed >= EXCELLENT_SPEED_LIMIT) {
                quality = EXCELLENT_QUALITY;
            } else if (averageSpeed >= GOOD_SPEED_LIMIT) {
                quality = GOOD_QUALITY;
            }
        }
        return quality;
    }

    private int evaluateRoundTripTimeQuality(int numOperations, long averageDelay) {
        int quality = UNKNOWN_QUALITY;
        if (numOperations != 0) {
            quality = BAD_QUALITY;
            if (averageDelay < EXCELLENT_DELAY_LIMIT) {
                quality = EXCELLENT_QUALITY;
            } else if (averageDelay < GOOD_DELAY_LIMIT) {
                quality = GOOD_QUALITY;
            }
        }
        return quality;
    }

    // Helper functions

    private void refreshLastOperations() {
        // element() throws on an empty queue, hence the early return and the emptiness check after
        // each poll.
        if (lastOperations.isEmpty())
            return;

        long curTime = System.currentTimeMillis();
        // Records that ended before curTime - mLastPeriod are dropped; with the default 120000 ms,
        // a record that ended 121 s ago goes and one that ended 119 s ago stays.
        long endTime = curTime - mLastPeriod;
        while (true) {
            // The head is the oldest record, so the first one inside the window ends the trim.
            if (lastOperations.element().getEndTime() >= endTime)
                break;
            lastOperations.poll();
            if (lastOperations.isEmpty())
                break;
        }
    }

    private void reportOperation() {
        // Read-modify-write of the persisted counter; only synchronized methods of this instance
        // call it.
        int newNumOperations = getNumberOfOperations() + 1;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_NUM_OF_OPERATIONS, newNumOperations);
        editor.commit();
    }

    private void reportError() {
        int errors = getNumberOfErrors();
        errors++;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_NUM_OF_ERRORS, errors);
        editor.commit();
    }

    private void reportDelay(long delay) {
        int numOperations = getNumberOfSmallOperations();
        numOperations++;

        Log.v(LOG_TAG, "Adding delay: " + delay); // For debug

        long averageDelay = getAverageDelay();
        // Incremental mean with the new count: a stored average of 300 over 2 samples plus a new
        // 600 gives (300*2+600)/3 = 400.
        averageDelay = (averageDelay * (numOperations - 1) + delay) / numOperations;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_NUM_OF_SMALL_OPERATIONS, numOperations);
        editor.putLong(PREFERENCE_AVERAGE_DELAY, averageDelay);
        editor.commit();
    }

    private void reportSpeed(long speed) { // speed in kBit/s
        long averageSpeed = getAverageSpeed();
        int numOperations = getNumberOfLargeOperations();
        // Same mean as reportDelay written with the old count: an average of 40 over 1 sample plus
        // a new 60 gives (40*1+60)/2 = 50, and the count becomes 2.
        averageSpeed = (averageSpeed * (numOperations) + speed) / (++numOperations);

        Log.v(LOG_TAG, "Adding speed report: " + speed); // For debug

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_NUM_OF_LARGE_OPERATIONS, numOperations);
        editor.putLong(PREFERENCE_AVERAGE_KBIT_PER_SEC, averageSpeed);
        editor.commit();

    }
}

/*
 * Estimates the offset between a server clock and the local clock by averaging each reported
 * server timestamp minus the local time at which it is processed. Callers feed timestamps through
 * updateServerTime and read the mean offset, its absolute value or an estimated current server
 * time. The debug flag also logs the latest sample and the average against a one-minute threshold.
 * reset discards all samples and the time zone.
 */
package de.seldelia.idm.remote.server.communication.api;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerTime {

    private static final Logger log = Logger.getLogger(ServerTime.class.getName());

    /**
     * If the Infoman time is about this value smaller than the server time, the clocks may not be synchronized (big deviation).
     */
    public static final long SERVERTIME_SMALLER_INFOMANTIME_DEVIATION_BIG = -60000;

    /**
     * If the Infoman time is about this value smaller than the server time, the clocks may not be synchronized (small deviation).
     */
    public static final long SERVERTIME_SMALLER_INFOMANTIME_DEVIATION_SMALL = -10000;

    /**
     * If the Infoman time is about this value greater than the server time, the clocks may not be synchronized (big deviation).
     */
    public static final long SERVERTIME_GREATER_INFOMANTIME_DEVIATION_BIG = 60000;

    /**
     * If the Infoman time is about this value greater than the server time, the clocks may not be synchronized (small deviation).
     */
    public static final long SERVERTIME_GREATER_INFOMANTIME_DEVIATION_SMALL = 10000;

    /**
     * Only stored and returned; no computation in this class uses it.
     */
    private TimeZone timeZone = null;
    /**
     * Running sum of server-minus-client offsets in milliseconds, with the sample count below;
     * positive means the server clock is ahead.
     */
    private long sumDiffs = 0;
    private long noDiffs = 0;
    /**
     * Counts updateServerTime calls since construction or reset; the seed from the long
     * constructor is not counted.
     */
    private long fromPing = 0;

    /**
     * Threshold for the warnings in analyze: 60000 ms, one minute.
     */
    final long maxDiffAlowed = 60000L;

    public ServerTime() {

    }

    /**
     * Seeds the average with one sample, so getDifference returns that offset until more arrive.
     */
    public ServerTime(long serverTime) {

        sumDiffs = serverTime - System.currentTimeMillis();
        noDiffs = 1;

    }

    public void setTimeZone(TimeZone tz) {

        timeZone = tz;

    }

    public void updateServerTime(long serverTime) {

        updateServerTime(serverTime, false);

    }

    /**
     * Every sample weighs equally and none expire, so after a clock jump the average only drifts
     * toward the new offset as samples accumulate; reset starts over.
     */
    public void updateServerTime(long serverTime, boolean debug) {

        sumDiffs += serverTime - System.currentTimeMillis();
        noDiffs++;
        fromPing++;

        if (debug) {

            analyze(serverTime);

        }

    }

    /**
     * Rounded mean offset, 0 before any sample. E.g. samples +3000 and +500 sum to 3500 over 2,
     * giving 1750; a sum of -5 over 2 gives -2.5, which Math.round takes to -2.
     */
    public long getDifference() {

        if (noDiffs > 0) {

            return Math.round((double) sumDiffs / (double) noDiffs);

        } else {

            return 0;

        }

    }

    public long getDifferenceAbs() {

        return Math.abs(getDifference());

    }

    /**
     * Local time shifted by the mean offset, recomputed on each call.
     */
    public long getServerTime() {

        return System.currentTimeMillis() + getDifference();

    }

    /**
     * False when the mean offset is exactly zero.
     */
    public boolean isServerTimeAhead() {

        return (getDifference() > 0);

    }

    public TimeZone getTimeZone() {

        return timeZone;

    }

    /**
     * Logs the latest sample first, then the running average, each as a warning above
     * maxDiffAlowed and as info otherwise; seconds come from integer division, so 61999 ms prints
     * as 61.
     */
    private void analyze(long serverTime) {

        String method = "analyze(): ";

        long clientTime = System.currentTimeMillis();
        long currentDiff = serverTime - clientTime;
        long diff = currentDiff;
        long absDiff = Math.abs(currentDiff);

        if (absDiff > maxDiffAlowed) {

            log.log(Level.WARNING, "{0}*** last server timestamp:", method);
            log.log(Level.WARNING, "{0}found unsynchronized time (differs more than {1}s):", new Object[] {method, maxDiffAlowed / 1000});
            log.log(Level.WARNING, "{0}server time: {1}", new Object[] {method, serverTime});
            log.log(Level.WARNING, "{0}client time: {1}", new Object[] {method, clientTime});

            if (diff > 0) {

                log.log(Level.WARNING, "{0}Server is {1}s ahead the client!", new Object[] {method, absDiff / 1000});

            } else {

                log.log(Level.WARNING, "{0}Server is {1}s behind the client!", new Object[] {method, absDiff / 1000});

            }

        } else {

            log.log(Level.INFO, "{0}current server time OK, is only {1}s diff to client", new Object[] {method, diff / 1000});

        }

        diff = getDifference();
        absDiff = getDifferenceAbs();

        if (absDiff > maxDiffAlowed) {

            log.log(Level.WARNING, "{0}*** average values:", method);
            log.log(Level.WARNING, "{0}found unsynchronized time (differs more than {1}s):", new Object[] {method, maxDiffAlowed / 1000});
            log.log(Level.WARNING, "{0}server time: {1}", new Object[] {method, getServerTime()});
            log.log(Level.WARNING, "{0}client time: {1}", new Object[] {method, clientTime});

            if (diff > 0) {

                log.log(Level.WARNING, "{0}Server is {1}s ahead the client!", new Object[] {method, absDiff / 1000});

            } else {

                log.log(Level.WARNING, "{0}Server is {1}s behind the client!", new Object[] {method, absDiff / 1000});

            }

        } else {

            log.log(Level.INFO, "{0}avarage server time OK, is only {1}s diff to client", new Object[] {method, diff / 1000});

        }


    }

    /**
     * Also clears the time zone, which no other method here resets.
     */
    public void reset() {

        timeZone = null;
        sumDiffs = 0;
        noDiffs = 0;
        fromPing = 0;

    }
    
}

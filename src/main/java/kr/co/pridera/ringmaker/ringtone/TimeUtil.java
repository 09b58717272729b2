/*
 * Gives milliseconds from the monotonic nanoTime clock, which suits measuring intervals but is not
 * a timestamp since the epoch.
 */
package kr.co.pridera.ringmaker.ringtone;

public class TimeUtil {
    public static long currentTimeMillis() {
        return System.nanoTime() / 1000000;
    }
}

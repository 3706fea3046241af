/*
 * Logger strategy that writes each message to logcat with its tag prefixed by one digit.
 */
package tw.com.zalverel.ah.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.orhanobut.logger.LogStrategy;

public class CustomLogCatStrategy implements LogStrategy {

    private int last;

    @Override
    public void log(int priority, @Nullable String tag, @NonNull String message) {
        Log.println(priority, randomKey() + tag, message);
    }

    /**
     * The digit always differs from the previous call's: a repeat is bumped by one, wrapping 9 to
     * 0. last starts at 0, so the first prefix is never 0.
     */
    private String randomKey() {
        int random = (int) (10 * Math.random());
        if (random == last) {
            random = (random + 1) % 10;
        }
        last = random;
        return String.valueOf(last);
    }
}

package fr.sydemex.holyquranpro.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Time helpers: a time kept in the app's preferences, and the player's timer labels and
 * progress bar conversions.
 */
public class Utilities {

    /**
     * Returns the time stored under key, or 0 when none was stored.
     */
    public static long getTime(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
    }

    public static void storeTime(Context context, String key, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, time).apply();
    }

    /**
     * Label text for a duration: 65000 gives "1:05" and 3723000 gives "1:02:03".
     */
    public String milliSecondsToTimer(long milliseconds) {
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Percentage of the track played, from 0 to 100.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        return (int) ((double) currentDuration / totalDuration * 100);
    }

    /**
     * Position in milliseconds for a percentage of totalDuration.
     */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) totalDuration * progress / 100);
    }
}

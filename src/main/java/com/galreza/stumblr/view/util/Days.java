/*
 * Counts whole calendar days between a time and now in the locale's calendar. It then picks the
 * today, yesterday or days-ago string, with the count filled into the last.
 */
package com.galreza.stumblr.view.util;

import android.content.res.Resources;

import com.brilliancemobility.couture.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Says how many calendar days ago a time was: today, yesterday or N days ago.
 */
public final class Days {

    private Days() {
    }

    public static String getDaysString(Resources res, long millis, Locale locale) {
        Calendar then = Calendar.getInstance(locale);
        then.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance(locale);
        // Both ends are moved to noon of their own day, so the hour within a day drops out. For
        // example, 23:00 yesterday against 01:00 today gives 1, not 0.
        long days = (startOfDay(now) - startOfDay(then)) / (24L * 60 * 60 * 1000);
        // Zero, and a negative count from a future time, both read as today.
        if (days <= 0) {
            return res.getString(R.string.today);
        }
        if (days == 1) {
            return res.getString(R.string.yesterday);
        }
        return res.getString(R.string.daysago, days);
    }

    private static long startOfDay(Calendar c) {
        Calendar day = (Calendar) c.clone();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}

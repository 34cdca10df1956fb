/*
 * Stand-in for the com.astrientlabs.android.util library: date formatting.
 */
package com.astrientlabs.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class Dates {

    private Dates() {
    }

    /** date in the SimpleDateFormat pattern, in the default locale and time zone. */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}

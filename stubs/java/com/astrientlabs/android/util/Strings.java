/*
 * Stand-in for the com.astrientlabs.android.util library: small string helpers used across the
 * app (null tests, human-readable sizes, file names made from URLs).
 */
package com.astrientlabs.android.util;

import java.util.Locale;

/**
 * Static string helpers.
 */
public class Strings {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    private Strings() {
    }

    /** True when value is null, empty or only white space. */
    public static boolean isNull(String value) {
        return value == null || value.trim().length() == 0;
    }

    /** value, or fallback when value is null, empty or blank. */
    public static String ifNull(String value, String fallback) {
        return isNull(value) ? fallback : value;
    }

    /** A size in bytes as text, e.g. 1536 -> "1.5 KB", 1572864 -> "1.5 MB" (1024 steps). */
    public static String getSizeString(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }

    /** Same as getFileName(url, false, ext). */
    public static String getFileName(String url, String ext) {
        return getFileName(url, false, ext);
    }

    /**
     * A file name safe for the file system, made from a URL and ending in ext.
     *
     * @param wholeUrl false: only the last segment of the URL's path is used (the query and
     *                 fragment dropped); true: host, path and query all go into the name, so URLs
     *                 that end alike (avatar URLs ".../avatar/512") still get distinct names.
     *                 An empty result falls back to the URL's hash.
     */
    public static String getFileName(String url, boolean wholeUrl, String ext) {
        String s = url == null ? "" : url.trim();
        int scheme = s.indexOf("://");
        if (scheme > -1) {
            s = s.substring(scheme + 3);
        }
        if (!wholeUrl) {
            int cut = s.length();
            int q = s.indexOf('?');
            if (q > -1) {
                cut = q;
            }
            int h = s.indexOf('#');
            if (h > -1 && h < cut) {
                cut = h;
            }
            s = s.substring(0, cut);
            while (s.endsWith("/")) {
                s = s.substring(0, s.length() - 1);
            }
            s = s.substring(s.lastIndexOf('/') + 1);
        }
        String name = s.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "_");
        if (name.length() == 0 || name.replace("_", "").length() == 0) {
            name = Integer.toHexString(url == null ? 0 : url.hashCode());
        }
        if (name.length() > 200) {
            name = Integer.toHexString(url.hashCode()) + "_" + name.substring(name.length() - 150);
        }
        if (ext != null && !name.toLowerCase(Locale.US).endsWith(ext.toLowerCase(Locale.US))) {
            name += ext;
        }
        return name;
    }
}

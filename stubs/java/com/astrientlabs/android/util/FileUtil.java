/*
 * Stand-in for the com.astrientlabs.android.util library: file copying.
 */
package com.astrientlabs.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Copies src to dest through a buffer of bufferSize bytes. When dest exists and overwrite is
     * false, an IOException is thrown and dest is left alone.
     */
    public static void copyFile(File src, File dest, long bufferSize, boolean overwrite) throws IOException {
        if (dest.exists() && !overwrite) {
            throw new IOException(dest + " exists");
        }
        byte[] buffer = new byte[(int) Math.max(1, Math.min(bufferSize, 1 << 20))];
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

/*
 * Stand-in for the Aviary photo editor library: the names of the editor's tools, passed to
 * FeatherActivity in the "tools-list" extra.
 */
package com.aviary.android.feather.library.filters;

/**
 * Holds the editor's tool names.
 */
public class FilterLoaderFactory {

    /** The editor's tools. */
    public enum Filters {
        EFFECTS, DRAWING, TEXT, MEME, ENHANCE, COLOR_SPLASH, TILT_SHIFT, CROP, BRIGHTNESS,
        CONTRAST, SATURATION, SHARPNESS, COLORTEMP, RED_EYE, WHITEN, ADJUST, BORDERS, BLEMISH
    }
}

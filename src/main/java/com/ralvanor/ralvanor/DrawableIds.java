package com.ralvanor.ralvanor;

// Drawable resource ids.
public abstract class DrawableIds {
    /**
     * Light and dark variants of the splash image.
     */
    public static int splashDrawable = R.drawable.splash;
    public static int splashDarkDrawable = R.drawable.splash_dark;
    public static int cancelIcon = R.drawable.ic_close;
}

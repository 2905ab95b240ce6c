/*
 * Thin static wrappers that pass info and debug messages to Android's Log under a tag.
 */
package com.dallavan.weather.utils;

import android.util.Log;

public class AppLog
{
    public static void info(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message)
    {
        Log.d(tag, message);
    }
}

/*
 * Loads the saved premium flag into a static field when the process starts. The shared preferences
 * helper is set up first, because the flag is read through it.
 */
package com.dallavan.weather;

import android.app.Application;

import com.dallavan.weather.utils.PrefsHelper;

public class MyApplication extends Application
{
    public static boolean isPremium = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        PrefsHelper.init(this);
        isPremium = PrefsHelper.getInstance().getBoolean("is_premium", false);
    }
}

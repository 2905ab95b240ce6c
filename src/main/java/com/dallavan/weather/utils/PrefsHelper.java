/*
 * A process-wide holder of one private SharedPreferences file with typed get and put pairs. init
 * must run before getInstance, which returns null until then; MyApplication.onCreate does this. A
 * second init replaces the instance.
 */
package com.dallavan.weather.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper
{
    private static PrefsHelper instance;
    private final SharedPreferences prefs;

    private PrefsHelper(Context context)
    {
        // This name is the same file PreferenceManager's default preferences use.
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context)
    {
        instance = new PrefsHelper(context.getApplicationContext());
    }

    public static PrefsHelper getInstance()
    {
        return instance;
    }

    /**
     * Reading a key stored under another type throws ClassCastException, so each key must keep one
     * type, for example the unit codes as ints.
     */
    public boolean getBoolean(String key, boolean defValue)
    {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value)
    {
        // apply changes memory at once and writes to disk later, so a read right after sees the
        // new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue)
    {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value)
    {
        prefs.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int defValue)
    {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value)
    {
        prefs.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue)
    {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value)
    {
        prefs.edit().putString(key, value).apply();
    }
}

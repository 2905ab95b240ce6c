// Stand-in for the maker's ad library (com.dallavan.core), which can't be had: no ad network.
// A loaded "interstitial" is a plain dialog naming its ad unit id; show() shows it only after load().
package com.dallavan.core;

import android.app.Activity;
import android.app.AlertDialog;

public class InterstitialAdHelper
{
    private final Activity activity;
    private String adUnitId;
    private boolean autoLoad;
    private boolean loaded;

    public InterstitialAdHelper(Activity activity)
    {
        this.activity = activity;
    }

    public InterstitialAdHelper setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
        return this;
    }

    public InterstitialAdHelper setAutoLoad(boolean autoLoad)
    {
        this.autoLoad = autoLoad;
        return this;
    }

    public void load()
    {
        loaded = true;
    }

    public void show()
    {
        if (!loaded)
        {
            return;
        }
        loaded = autoLoad;
        new AlertDialog.Builder(activity)
                .setTitle("Ad")
                .setMessage(adUnitId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

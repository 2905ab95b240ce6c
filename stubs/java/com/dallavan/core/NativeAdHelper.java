// Stand-in for the maker's ad library (com.dallavan.core), which can't be had: no ad network.
// The exit "ad" is a plain dialog naming its ad unit id, with an Exit button that runs the exit action.
// For premium users it shows nothing.
package com.dallavan.core;

import android.app.Activity;
import android.app.AlertDialog;

public class NativeAdHelper
{
    private final Builder builder;

    private NativeAdHelper(Builder builder)
    {
        this.builder = builder;
    }

    // Shows the exit ad; false when there is none (premium)
    public boolean handleBack()
    {
        if (builder.premium)
        {
            return false;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(builder.activity)
                .setTitle("Ad")
                .setMessage(builder.adUnitId)
                .setPositiveButton("Exit", (d, which) -> builder.exitAction.run());
        if (builder.showCloseButton)
        {
            dialog.setNegativeButton(android.R.string.cancel, null);
        }
        dialog.show();
        return true;
    }

    public boolean shouldShowExitAd()
    {
        return handleBack();
    }

    public static class Builder
    {
        private final Activity activity;
        private final String adUnitId;
        private final Runnable exitAction;
        private boolean premium;
        private boolean showCloseButton = true;

        public Builder(Activity activity, String adUnitId, Runnable exitAction)
        {
            this.activity = activity;
            this.adUnitId = adUnitId;
            this.exitAction = exitAction;
        }

        public Builder setPremium(boolean premium)
        {
            this.premium = premium;
            return this;
        }

        public Builder setShowCloseButton(boolean showCloseButton)
        {
            this.showCloseButton = showCloseButton;
            return this;
        }

        public NativeAdHelper build()
        {
            return new NativeAdHelper(this);
        }
    }
}

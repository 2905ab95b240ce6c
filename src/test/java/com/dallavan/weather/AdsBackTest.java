/*
 * Robolectric tests of MainActivity's ads on back and of how often the interstitial can show. Each
 * test starts a fresh app through AppTestBase.launch(false), which answers the location prompt
 * with a denial.
 */
package com.dallavan.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.dallavan.weather.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdsBackTest extends AppTestBase
{
    @Test
    public void backOnTheMainScreenShowsTheExitAdWhoseExitFinishes() throws Exception
    {
        // Without premium, back is expected to show both the native exit ad and the interstitial.
        // Pressing the positive button of the first dialog shown should finish the activity.
        MainActivity activity = launch(false);
        activity.onBackPressed();
        String shown = "";
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            shown += AppHost.dialog(dialog);
        }
        assertTrue(shown.contains("native-exit-ad") && shown.contains("interstitial-ad"));
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets posted main-looper work run before the check.
        AppHost.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void premiumBackFinishesAtOnceWithNoAds() throws Exception
    {
        // Set after the application has already read the flag, so it holds for this launch.
        MyApplication.isPremium = true;
        MainActivity activity = launch(false);
        activity.showInterstitialAd();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void interstitialLoadsAtStartAndAfterTheNetworkSettings() throws Exception
    {
        MainActivity activity = launch(false);
        // The second call is expected to show nothing, since one load gives a single showing. A
        // fresh load is expected after the activity result with request code 101.
        activity.showInterstitialAd();
        activity.showInterstitialAd();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        activity.onActivityResult(101, 0, null);
        activity.showInterstitialAd();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}

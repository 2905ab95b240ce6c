/*
 * Robolectric tests of the purchase dialog and the premium state on MainActivity. They cover the
 * dialog's price label and No thanks, a buy click without product details, and a purchase fed
 * straight into the activity's BillingHelper. They also cover when the reminder dialog comes back.
 */
package com.dallavan.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dallavan.weather.billing.BillingHelper;
import com.dallavan.weather.ui.MainActivity;
import com.weather.timeforecast.realaccurate.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

public class BillingTest extends AppTestBase
{
    /**
     * Puts the last No thanks sinceNoThanks ms in the past and display_count at 1. It then asks
     * three times for the purchase ad and returns how many new dialogs appeared.
     */
    private int purchaseDialogs(MainActivity activity, long sinceNoThanks)
    {
        prefs.putLong("last_interval_time", System.currentTimeMillis() - sinceNoThanks);
        prefs.putInt("display_count", 1);
        int before = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < 3; i++)
        {
            activity.showPurchaseAdIfDue();
        }
        return ShadowDialog.getShownDialogs().size() - before;
    }

    @Test
    public void purchaseDialogShowsAndNoThanksIsSaved() throws Exception
    {
        MainActivity activity = launch(false);
        assertFalse(MyApplication.isPremium);
        activity.showPurchaseDialog();
        // With no product details loaded, the price label is expected to read only "Remove ads
        // for".
        TextView price = latestDialog().findViewById(R.id.text_prixe);
        assertEquals("Remove ads for", price.getText().toString());
        latestDialog().findViewById(R.id.text_no_thank).performClick();
        assertFalse(latestDialog().isShowing());
        // No thanks should close the dialog and save a positive last_interval_time.
        assertTrue(prefs.getLong("last_interval_time", 0) > 0);
    }

    @Test
    public void buyingWithoutProductDetailsLaunchesNothing() throws Exception
    {
        MainActivity activity = launch(false);
        activity.showPurchaseDialog();
        // Clears earlier starts, so only an activity launched by the click would be seen; purchase
        // with null details reports an error instead.
        shadowOf(app).clearNextStartedActivities();
        latestDialog().findViewById(R.id.text_prixe).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(MyApplication.isPremium);
    }

    @Test
    public void reportedPurchaseMakesThePremiumUser() throws Exception
    {
        MainActivity activity = launch(false);
        // Reads the activity's billingHelper by reflection and feeds it an OK result (code 0) with
        // one remove-ads purchase, the path Play billing itself calls.
        Field helper = MainActivity.class.getDeclaredField("billingHelper");
        helper.setAccessible(true);
        ((BillingHelper) helper.get(activity)).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"com.toq.weather.remove_ads\"}", "")));
        // The premium flag is expected to be set at once, inside the callback.
        assertTrue(MyApplication.isPremium);
        AppHost.settle();
        assertTrue(shown(activity).contains("28.4 °C"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.showInterstitialAd();
        // As premium, neither the interstitial nor the reminder may show, even with counters that
        // do show one reminder without premium.
        assertEquals(0, purchaseDialogs(activity, 259200000L) + ShadowDialog.getShownDialogs().size() - dialogs);
        MyApplication.isPremium = false;
        // Clearing the static and rerunning onCreate checks that the flag was saved as is_premium.
        app.onCreate();
        assertTrue(MyApplication.isPremium);
    }

    @Test
    public void reminderShowsEveryThirdDisplayThreeDaysAfterNoThanks() throws Exception
    {
        MainActivity activity = launch(false);
        // After 259200000 ms (72 h), one of the three requests shows the reminder; after 86400000
        // ms (24 h), none does.
        assertEquals(1, purchaseDialogs(activity, 259200000L));
        assertEquals(0, purchaseDialogs(activity, 86400000L));
    }
}

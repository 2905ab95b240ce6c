/*
 * Wraps a Play Billing client tied to one activity and passes its callbacks on to the three
 * Listener methods. The constructor builds the client with this object as its purchase listener
 * and starts connecting at once, so onBillingConnected or onBillingError later reaches the
 * listener without any further call. queryProducts fetches the SkuDetails that purchase needs to
 * launch the buy flow. Purchase results come back through onPurchasesUpdated, and destroy ends the
 * connection.
 */
package com.dallavan.weather.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

// Connects to Play billing at once and reports to its listener
public class BillingHelper implements PurchasesUpdatedListener
{
    private final Activity activity;
    private final Listener listener;
    private final BillingClient billingClient;

    public interface Listener
    {
        void onBillingConnected();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onBillingError(String message, int errorCode);
    }

    public BillingHelper(Activity activity, Listener listener)
    {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connecting is asynchronous: the result arrives in this callback after the constructor
        // has returned.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    listener.onBillingConnected();
                }
                else
                {
                    // Setup failures, such as an unavailable billing service, pass the library's
                    // debug text and response code on unchanged.
                    listener.onBillingError(result.getDebugMessage(), result.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {

            }
        });
    }

    /**
     * Results go straight to responseListener, not to Listener. type is one of the library's
     * product types, such as in-app or subscription.
     */
    public void queryProducts(String type, List<String> skus, SkuDetailsResponseListener responseListener)
    {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(type)
                .setSkusList(skus)
                .build();
        billingClient.querySkuDetailsAsync(params, responseListener);
    }

    public void purchase(SkuDetails details)
    {
        // A null SkuDetails is reported as ITEM_UNAVAILABLE through onBillingError, and no buy
        // flow starts.
        if (details == null)
        {
            listener.onBillingError("No product details", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
    }

    public void destroy()
    {
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
    {
        // Only OK with a non-null list counts as purchases. A null list under OK, or any other
        // code such as a user cancel, goes to onBillingError. Pending purchases are enabled above,
        // so the list can hold purchases that are not paid yet.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            listener.onPurchasesUpdated(purchases);
        }
        else
        {
            listener.onBillingError(result.getDebugMessage(), result.getResponseCode());
        }
    }
}

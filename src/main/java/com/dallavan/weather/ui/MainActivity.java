/*
 * Runs the weather app's main screen: it picks a location and hands it to the main fragment, or to
 * WeatherService when that fragment is not shown. The location comes from a saved JSON model, a
 * one-shot fused GPS request, a NETWORK_PROVIDER listener, or an IP lookup used as the fallback
 * whenever the others fail or are unavailable. fetchLocation is the central entry point, and every
 * successful path ends in updateHomeWeather, which also persists fresh auto-detected models for
 * the cache. A static Handler lets other components post refresh and failure messages back here.
 * The activity also runs Play Billing for a remove-ads product, interstitial and native ads, and a
 * first-run unit setup screen that must finish before location work starts.
 */
package com.dallavan.weather.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dallavan.core.InterstitialAdHelper;
import com.dallavan.core.NativeAdHelper;
import com.dallavan.weather.MyApplication;
import com.dallavan.weather.billing.BillingHelper;
import com.dallavan.weather.billing.ProductIds;
import com.dallavan.weather.utils.AppLog;
import com.dallavan.weather.utils.AppUtils;
import com.dallavan.weather.utils.PrefsHelper;
import com.dallavan.weather.services.WeatherService;
import com.bstech.weatherlib.models.LocationModel;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.weather.timeforecast.realaccurate.R;

import java.lang.ref.WeakReference;
import java.util.List;

import lib.common.network.util.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements SetupCompleteListener so the setup fragment can call onSetupComplete
 * once units are chosen. Shared mutable state (currentLocation, forceRefresh, locationRequested)
 * is read and written from callbacks on the main thread, so the order in which those callbacks
 * fire decides which location wins.
 */
public class MainActivity extends AppCompatActivity implements SetupUnitValueFragment.SetupCompleteListener
{
    private static final String TAG = "WeatherApp";

    // Location
    private static final long LOCATION_INTERVAL_MS = 10000L;
    /**
     * The fused request asks for updates every 10 s but accepts them as often as every 5 s.
     * Because the callback removes updates after its first result, in practice only one fix is
     * used.
     */
    private static final long FASTEST_INTERVAL_MS = 5000L;
    // Request codes
    private static final int REQUEST_GPS_SETTINGS = 100;
    /**
     * The request codes come back through onActivityResult, which uses them to tell which settings
     * screen or resolution dialog the user is returning from.
     */
    private static final int REQUEST_NETWORK_SETTINGS = 101;
    private static final int REQUEST_RESOLVE_LOCATION = 102;
    private static final int REQUEST_WIFI_SETTINGS = 103;
    /**
     * The public message codes are what other components send through messageHandler; the handler
     * built in initPermissionsAndHandler maps each one to a refresh or failure path.
     */
    public static final int MSG_REFRESH_LOCATION = 122;
    public static final int MSG_FORCE_REFRESH = 123;
    public static final int MSG_LOCATION_FAILED = 124;
    /**
     * This is static so code outside the activity can post messages without holding a reference to
     * it. It stays null until initPermissionsAndHandler runs, and onDestroy sets it back to null.
     */
    public static Handler messageHandler;
    /**
     * This is read once, when the class loads, and only changes if other code assigns it.
     * onAutoLocateRequested branches on this copy rather than calling AppUtils.isAutoDetect again.
     */
    public static boolean autoLocate = AppUtils.isAutoDetect();
    public static boolean useDefaultLocation = true;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    private LocationCallback locationCallback;
    private Location lastLocation;
    /**
     * This is the location model currently shown or being built. Several paths replace the object
     * outright, so anyone holding an older reference will not see later changes.
     */
    private LocationModel currentLocation;
    private InterstitialAdHelper interstitialAd;
    private BillingHelper billingHelper;
    /**
     * Both prices stay empty until the billing product query returns. showPurchaseDialog checks
     * for empty strings to decide whether to fill in the price text at all.
     */
    private String removeAdsPrice = "";
    private String removeAdsDefaultPrice = "";
    /**
     * This is set only when the product query returns the remove-ads SKU; launchPurchase passes it
     * to the billing helper unchanged.
     */
    private SkuDetails purchaseDetails;
    private PrefsHelper prefs;
    private NativeAdHelper nativeAd;
    /**
     * When true, fetchLocation skips the loading spinner and showNetworkDialog skips its dialog,
     * in that case clearing the flag instead. MSG_FORCE_REFRESH sets it, and several location
     * paths reset it to false.
     */
    private boolean forceRefresh = false;
    /**
     * This is true once an IP lookup has been started and goes back to false when a fused request
     * begins. MSG_LOCATION_FAILED reads it so that a failure does not trigger a second IP lookup.
     */
    private boolean locationRequested = false;

    /**
     * Only ACCESS_FINE_LOCATION is checked. Without it, every location path here falls back to the
     * IP lookup.
     */
    private boolean isFineLocationGranted()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If there is no network the method does nothing: no task starts, locationRequested is left
     * unchanged, and no error is shown. Callers that need feedback when offline have to provide it
     * themselves.
     */
    private void requestLocationFromIp()
    {
        if (AppUtils.isNetworkAvailable(this))
        {
            AppLog.info(TAG, "getLocationFromIp");
            onLocationStart();
            locationRequested = true;
            // The task runs on the shared thread pool, so it does not wait behind other
            // AsyncTasks. Its result comes back to parseIpLocation on the main thread.
            new IpLocationTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows MainFragment, starts location either directly or after a Dexter permission prompt, and
     * installs the static message handler. It runs from onCreate when setup is already done, or
     * from onSetupComplete after the setup fragment finishes. The fragment is replaced before the
     * location work begins, so fetchLocation can find MainFragment and show its loading state.
     */
    @SuppressLint("HandlerLeak")
    private void initPermissionsAndHandler()
    {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.layout_main, new MainFragment())
                .commit();

        if (isFineLocationGranted())
        {
            fetchLocation(true);
        }
        else
        {
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new BasePermissionListener()
                    {
                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response)
                        {
                            super.onPermissionDenied(response);
                            // If the user refuses permission, the IP lookup is the only remaining
                            // source. With no network even that is impossible, so the user is sent
                            // to the network settings dialog instead.
                            if (AppUtils.isNetworkAvailable(getApplicationContext()))
                            {
                                requestLocationFromIp();
                            }
                            else
                            {
                                showNetworkSettingsDialog();
                            }
                        }

                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response)
                        {
                            super.onPermissionGranted(response);
                            fetchLocation(true);
                        }
                    })
                    .check();
        }
        // The no-argument Handler binds to the looper of the thread creating it, which is the main
        // thread here, so handleMessage always runs on the UI thread.
        messageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_REFRESH_LOCATION:
                        refreshLocation();
                        break;
                    case MSG_FORCE_REFRESH:
                        // Setting forceRefresh before refreshLocation makes fetchLocation skip the
                        // loading spinner and lets showNetworkDialog swallow one dialog.
                        forceRefresh = true;
                        refreshLocation();
                        break;
                    case MSG_LOCATION_FAILED:
                        // An IP lookup is tried only when location services are on and none has
                        // been requested since the last fused attempt. Otherwise the failure is
                        // final: the spinner stops and either the no-data dialog or a no-network
                        // toast appears.
                        if (isLocationEnabled() && !locationRequested)
                        {
                            // Get by ip
                            requestLocationFromIp();
                        }
                        else
                        {
                            onLocationError();
                            showNoDataDialog();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Builds the empty starting model, the platform NETWORK_PROVIDER listener, the fused client
     * with its callback, and the settings request that requestLocationUpdates checks first. This
     * has to run before anything that reads currentLocation or the clients, which is why onCreate
     * calls it before initPermissionsAndHandler.
     */
    private void initLocationClients()
    {
        currentLocation = new LocationModel();
        currentLocation.setId("current_location");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                AppLog.debug("xxxxxxx", "activity onLocationChanged");
                // The listener is single-shot: after the first non-null fix it updates the weather
                // and unregisters itself. Unlike the fused callback, it edits the existing
                // currentLocation in place, so earlier fields such as the id and status carry
                // over.
                if (location != null)
                {
                    // The distance check runs before the coordinates are overwritten, so it
                    // compares the new fix against the previous position. A status of 2 is not 0,
                    // which means updateHomeWeather will not persist this model.
                    if (isFarFromHome(location.getLatitude(), location.getLongitude()))
                    {
                        currentLocation.status = 2;
                    }
                    currentLocation.setLatitude(location.getLatitude());
                    currentLocation.setLongitude(location.getLongitude());
                    String cityName = AppUtils.geocodeCity(
                            getApplicationContext(),
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude());
                    // If reverse geocoding returns nothing, the previous address text stays on the
                    // model rather than being cleared.
                    if (!TextUtils.isEmpty(cityName))
                    {
                        currentLocation.address = cityName;
                    }
                    updateHomeWeather();
                    locationManager.removeUpdates(locationListener);
                }
                else
                {
                    requestLocationFromIp();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {

            }

            @Override
            public void onProviderEnabled(String provider)
            {
                AppLog.debug("xxxxxxx", "onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider)
            {
                AppLog.debug("xxxxxxx", "onProviderDisabled");
                // Losing the provider while waiting for a fix falls back to the IP lookup. The
                // listener is not removed here, so it stays registered until onLocationChanged or
                // onDestroy removes it.
                requestLocationFromIp();
            }
        };
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult result)
            {
                super.onLocationResult(result);
                AppLog.info(TAG, "onLocationResult");
                // The far-from-home check is made against the currentLocation that exists before
                // the replacement on the next line. For example, a previous model about 25 km away
                // yields status 2 on the new one.
                lastLocation = result.getLastLocation();
                boolean isFarFromHome = isFarFromHome(lastLocation.getLatitude(), lastLocation.getLongitude());
                currentLocation = new LocationModel();
                if (isFarFromHome)
                {
                    currentLocation.status = 2;
                }
                currentLocation.setLatitude(lastLocation.getLatitude());
                currentLocation.setLongitude(lastLocation.getLongitude());
                String cityName = AppUtils.geocodeCity(
                        getApplicationContext(),
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude());
                if (!TextUtils.isEmpty(cityName))
                {
                    currentLocation.address = cityName;
                }
                // In auto-detect mode the model gets type 0 and keeps whatever id the new
                // LocationModel starts with. Otherwise it gets type 1 and a unique id built from
                // the current time in milliseconds.
                if (AppUtils.isAutoDetect())
                {
                    currentLocation.setType(0);
                }
                else
                {
                    currentLocation.setType(1);
                    currentLocation.setId(System.currentTimeMillis() + "");
                }
                updateHomeWeather();
                // Removing updates after the first result makes the fused request one-shot, even
                // though locationRequest asks for a repeating interval.
                removeLocationUpdates();
            }

            @Override
            public void onLocationAvailability(LocationAvailability availability)
            {
                super.onLocationAvailability(availability);
                // When the fused provider reports that no location is available, the code does not
                // wait for it to recover; it switches to the IP lookup and stops the fused
                // updates.
                if (!availability.isLocationAvailable())
                {
                    AppLog.info(TAG, "onLocationAvailability");
                    requestLocationFromIp();
                    removeLocationUpdates();
                }
            }
        };
        locationRequest = new LocationRequest();
        locationRequest.setInterval(LOCATION_INTERVAL_MS);
        locationRequest.setFastestInterval(FASTEST_INTERVAL_MS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * The billing helper connects asynchronously. Product details are queried only after
     * onBillingConnected, so the prices and purchaseDetails stay empty until then.
     */
    private void initBilling()
    {
        billingHelper = new BillingHelper(this,
                new BillingHelper.Listener()
                {
                    @Override
                    public void onBillingConnected()
                    {
                        queryPurchases();
                    }

                    @Override
                    public void onPurchasesUpdated(List<Purchase> purchases)
                    {
                        AppLog.debug(TAG, "onPurchasesUpdated");
                        // Only the remove-ads SKU grants premium; any other purchase in the list
                        // is ignored. The flag is stored both in memory and in prefs under
                        // is_premium.
                        for (Purchase purchase : purchases)
                        {
                            if (purchase.getSkus().contains("com.toq.weather.remove_ads"))
                            {
                                AppLog.info(TAG, "You are Premium! Congratulations!!!");
                                MyApplication.isPremium = true;
                                prefs.putBoolean("is_premium", true);
                                // If the main fragment is showing, it is reset and asked to reload
                                // with a null location, which lets its ad-dependent layout be
                                // rebuilt for a premium user.
                                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
                                if (currentFragment instanceof MainFragment)
                                {
                                    ((MainFragment) currentFragment).reset();
                                    ((MainFragment) currentFragment).showLocation(null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onBillingError(String message, int errorCode)
                    {

                    }
                });
    }

    /**
     * Restores the last saved model, choosing the home key or the default-location key according
     * to the current detect mode. Status 1 keeps updateHomeWeather from re-saving the same model.
     * The 500 ms delay and the non-empty id check match the cache shortcut in fetchLocation. A
     * parse failure is only logged, and currentLocation is left as it was.
     */
    private void loadCachedLocation()
    {
        try
        {
            String jsonString;
            if (AppUtils.isAutoDetect())
            {
                jsonString = prefs.getString("home_location_model", null);
            }
            else
            {
                jsonString = prefs.getString("default_location_model", null);
            }
            if (!TextUtils.isEmpty(jsonString))
            {
                currentLocation = AppUtils.parseLocationModel(jsonString);
                currentLocation.status = 1;
                if (!TextUtils.isEmpty(currentLocation.getId()))
                {
                    new Handler().postDelayed(this::updateHomeWeather, 500);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * purchaseDetails is set only when queryPurchases received the remove-ads SKU, so this depends
     * on that query having completed.
     */
    private void launchPurchase()
    {
        billingHelper.purchase(purchaseDetails);
    }

    /**
     * Despite its name, this queries in-app product details rather than owned purchases. Ownership
     * arrives separately through onPurchasesUpdated.
     */
    private void queryPurchases()
    {
        billingHelper.queryProducts(
                "inapp",
                ProductIds.getSkus(),
                (result, skuDetailsList) ->
                {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                    {
                        // Process the result.
                        for (SkuDetails skuDetails : skuDetailsList)
                        {
                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();
                            // Two SKUs feed the purchase dialog. The remove-ads SKU supplies both
                            // the buyable details and the displayed price, while the ".def" SKU
                            // supplies only a reference price, which the dialog shows struck
                            // through.
                            if ("com.toq.weather.remove_ads".equals(sku))
                            {
                                purchaseDetails = skuDetails;
                                removeAdsPrice = price;
                            }
                            else if ("com.toq.weather.remove_ads.def".equals(sku))
                            {
                                removeAdsDefaultPrice = price;
                            }
                        }
                    }
                });
    }

    /**
     * A no-data dialog appears only when the network is up. When it is down, the failure is
     * attributed to connectivity and a short toast is shown instead.
     */
    private void showNoDataDialog()
    {
        if (AppUtils.isNetworkAvailable(getApplicationContext()))
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialog);
            dialogBuilder.setTitle(R.string.title_no_data)
                    .setMessage(R.string.msg_no_data)
                    .setPositiveButton(android.R.string.ok, null);
            dialogBuilder.create().show();
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.network_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The price view keeps its layout text unless a price has been fetched. The reference price is
     * shown only when known, and hidden otherwise.
     */
    @SuppressLint("SetTextI18n")
    public void showPurchaseDialog()
    {
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_in_app_purchase, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        TextView priceTv = dialogView.findViewById(R.id.text_prixe);
        if (!removeAdsPrice.isEmpty())
        {
            priceTv.setText(getString(R.string.lib_rate_buy) + " " + removeAdsPrice);
        }
        TextView orgPriceTv = dialogView.findViewById(R.id.text_prixe_def);
        if (!removeAdsDefaultPrice.isEmpty())
        {
            orgPriceTv.setText(removeAdsDefaultPrice);
            orgPriceTv.setPaintFlags(orgPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            orgPriceTv.setVisibility(View.VISIBLE);
        }
        else
        {
            orgPriceTv.setVisibility(View.GONE);
        }
        TextView noTv = dialogView.findViewById(R.id.text_no_thank);
        noTv.setText(Html.fromHtml("<u>" + getString(R.string.lib_rate_dialog_no) + "</u>"));
        // Choosing "no thanks" records the current time in last_interval_time, which restarts the
        // waiting period that showPurchaseAdIfDue checks before it can show this dialog again.
        noTv.setOnClickListener(v ->
        {
            prefs.putLong("last_interval_time", System.currentTimeMillis());
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.text_prixe).setOnClickListener(v ->
        {
            launchPurchase();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Nothing is shown for premium users, or when no interstitial helper was created, which is the
     * case when onCreate ran as premium.
     */
    public void showInterstitialAd()
    {
        if (MyApplication.isPremium)
        {
            return;
        }
        if (interstitialAd != null)
        {
            interstitialAd.show();
        }
    }

    /**
     * locationRequested is cleared first so that a later MSG_LOCATION_FAILED can still fall back
     * to an IP lookup. The settings check decides between starting fused updates, a system
     * resolution dialog, an IP lookup, or the NETWORK_PROVIDER listener.
     */
    public void requestLocationUpdates()
    {
        locationRequested = false;
        onLocationStart();
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(this, settingsResponse ->
                {
                    AppLog.info(TAG, "location setting success");
                    // Looper.myLooper() is the main looper here, because the success listener is
                    // registered with this activity and runs on the main thread. The fused
                    // callbacks are therefore delivered on the UI thread.
                    fusedLocationClient.requestLocationUpdates(locationRequest,
                            locationCallback,
                            Looper.myLooper());
                })
                .addOnFailureListener(this, new OnFailureListener()
                {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                        // The code assumes every failure is an ApiException; the status code
                        // decides which fallback runs.
                        int statusCode = ((ApiException) e).getStatusCode();
                        AppLog.info(TAG, "location setting fail " + statusCode);
                        switch (statusCode)
                        {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try
                                {
                                    ResolvableApiException rae =
                                            (ResolvableApiException) e;
                                    // This opens the system dialog that asks the user to turn
                                    // location on. The answer comes back in onActivityResult under
                                    // REQUEST_RESOLVE_LOCATION, where RESULT_OK retries through
                                    // fetchLocation(false).
                                    rae.startResolutionForResult(MainActivity.this, REQUEST_RESOLVE_LOCATION);
                                }
                                catch (IntentSender.SendIntentException sie)
                                {
                                    requestLocationFromIp();
                                }
                                catch (ClassCastException cce)
                                {
                                    requestLocationFromIp();
                                }
                                break;
                            // The settings cannot be changed from within the app in this case, so
                            // the IP lookup is used directly.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                requestLocationFromIp();
                                break;
                            default:
                                locationRequested = false;
                                // Settings check failed. Try NETWORK_PROVIDER
                                locationManager.requestLocationUpdates(
                                        LocationManager.NETWORK_PROVIDER,
                                        2000,
                                        0,
                                        locationListener);
                                break;
                        }
                    }
                });
    }

    /**
     * The action string tells WeatherService to start its notification work. That is separate from
     * the plain start in onStart and the home-weather action used in updateHomeWeather.
     */
    public void startWeatherService()
    {
        Intent service = new Intent(this, WeatherService.class);
        service.setAction("action_start_notification");
        startService(service);
    }

    /**
     * The completion listener is empty and tied to this activity, so the result of the removal is
     * ignored.
     */
    public void removeLocationUpdates()
    {
        fusedLocationClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this, unused ->
                {

                });
    }

    /**
     * Only status 0, a fresh auto-detected model, is written to prefs. Together with its
     * timestamp, that saved model is what the 60 s cache shortcut in fetchLocation and
     * loadCachedLocation read back. Models with status 1 (from the cache) or status 2 (far from
     * the previous position) are shown but not saved.
     */
    public void updateHomeWeather()
    {
        AppLog.debug("xxxxxx", "updateHomeWeather");
        if (currentLocation.status == 0)
        {
            prefs.putLong("last_time_get_home_location", System.currentTimeMillis());
            prefs.putString("home_location_model", AppUtils.toJson(currentLocation));
        }
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
        // When another fragment is on screen, the model is handed to WeatherService instead, using
        // the home-weather action, so the update still happens in the background.
        if (currentFragment instanceof MainFragment)
        {
            ((MainFragment) currentFragment).showLocation(currentLocation);
        }
        else
        {
            Intent service = new Intent(this, WeatherService.class);
            service.putExtra("LocationModel", currentLocation);
            service.setAction("action_weather_home");
            startService(service);
        }
    }

    /**
     * Each request code resumes the flow that launched the settings screen or dialog. Network
     * checks are repeated here because the user may have returned without changing anything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment currentFragment;
        switch (requestCode)
        {
            case REQUEST_GPS_SETTINGS:
                // From gps setting page
                if (isLocationEnabled())
                {
                    requestLocationUpdates();
                }
                else
                {
                    requestLocationFromIp();
                }
                break;
            case REQUEST_NETWORK_SETTINGS:
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
                // Check network
                if (AppUtils.isNetworkAvailable(this))
                {
                    if (!MyApplication.isPremium)
                    {
                        if (interstitialAd != null)
                        {
                            interstitialAd.load();
                        }
                    }
                    if (currentFragment instanceof MainFragment)
                    {
                        ((MainFragment) currentFragment).onPermissionGranted();
                    }
                    // Fetch location data
                    if (AppUtils.isAutoDetect())
                    {
                        fetchLocation(true);
                    }
                    else
                    {
                        refreshLocation();
                    }
                }
                else
                {
                    if (currentFragment instanceof MainFragment)
                    {
                        ((MainFragment) currentFragment).showLoading(false);
                    }
                    Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
            // A declined or cancelled resolution goes straight to the IP lookup. On success,
            // fetchLocation(false) is used, so the GPS dialog will not appear again if location is
            // still off.
            case REQUEST_RESOLVE_LOCATION:
                if (resultCode == RESULT_OK)
                {
                    fetchLocation(false);
                }
                else
                {
                    requestLocationFromIp();
                }
                break;
            case REQUEST_WIFI_SETTINGS:
                // Returning from Wi-Fi settings re-runs onAutoLocateRequested, which shows the
                // network dialog again if there is still no connection.
                onAutoLocateRequested();
                break;
        }

    }

    /**
     * Back is first offered to the current fragment. A fragment that implements
     * BackNavigableFragment always consumes it, the setup screen closes the app, and MainFragment
     * consumes it when its handleBack returns true.
     */
    @Override
    public void onBackPressed()
    {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
        if (currentFragment instanceof BackNavigableFragment)
        {
            ((BackNavigableFragment) currentFragment).handleBack();
            return;
        }
        else if (currentFragment instanceof SetupUnitValueFragment)
        {
            finish();
            return;
        }
        else if (currentFragment instanceof MainFragment)
        {
            if (((MainFragment) currentFragment).handleBack())
            {
                return;
            }
        }
        // For premium users the native-ad helper may consume back; otherwise the activity
        // finishes. For other users this method never finishes the activity itself and only shows
        // the interstitial when the helper says an exit ad is due. Closing is left to the finish
        // callback passed to the native-ad builder.
        if (MyApplication.isPremium)
        {
            if (!nativeAd.handleBack())
                finish();
        }
        else
        {
            if (nativeAd.shouldShowExitAd())
            {
                showInterstitialAd();
            }
        }
    }

    /**
     * The order matters: prefs must exist before initBilling, because the billing listener writes
     * to it, and initLocationClients must run before initPermissionsAndHandler, because
     * fetchLocation reads currentLocation and the clients. On first run the setup fragment is
     * shown instead, and onSetupComplete continues the startup later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PrefsHelper.getInstance();
        initBilling();
        // Native ad
        nativeAd = new NativeAdHelper.Builder(this, getString(R.string.ad_native_id),
                () -> MainActivity.this.finish())
                .setPremium(MyApplication.isPremium)
                .setShowCloseButton(false)
                .build();
        if (!MyApplication.isPremium)
        {
            interstitialAd = new InterstitialAdHelper(this)
                    .setAdUnitId(getString(R.string.admob_full_id))
                    .setAutoLoad(false);
            interstitialAd.load();
        }
        initLocationClients();
        if (!prefs.getBoolean("setup_unit_value", false))
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.layout_main, SetupUnitValueFragment.newInstance(this))
                    .commit();
        }
        else
        {
            initPermissionsAndHandler();
        }
    }

    /**
     * The static handler is cleared first, and both the fused updates and the NETWORK_PROVIDER
     * listener are then stopped, whether or not they were ever started.
     */
    @Override
    protected void onDestroy()
    {
        messageHandler = null;
        removeLocationUpdates();
        locationManager.removeUpdates(locationListener);
        Log.d(TAG, "Destroying helper.");
        if (billingHelper != null)
        {
            billingHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // This starts the service with no action every time the activity becomes visible.
        startService(new Intent(this, WeatherService.class));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    // Manual detect location
    public void detectLocation()
    {
        // This is the manual path. It needs the network, resets forceRefresh so the spinner and
        // dialogs behave normally, and skips the cache and the GPS-settings dialog that
        // fetchLocation can use, going straight to a fused request or an IP lookup.
        AppLog.debug("xxxxxxx", "detectLocation");
        if (AppUtils.isNetworkAvailable(this))
        {
            forceRefresh = false;
            if (isFineLocationGranted())
            {
                // Check location
                if (isLocationEnabled())
                {
                    requestLocationUpdates();
                }
                else
                {
                    requestLocationFromIp();
                }
            }
            else
            {
                requestLocationFromIp();
            }
        }
        else
        {
            showNetworkSettingsDialog();
        }
    }

    /**
     * Either the GPS or the network provider being on is enough. A device with only network
     * location enabled still takes the fused path.
     */
    public boolean isLocationEnabled()
    {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Passing false allows the 60 s cache shortcut and replaces the GPS dialog with an IP lookup
     * when location is off.
     */
    public void refreshLocation()
    {
        fetchLocation(false);
    }

    /**
     * This branches on the static autoLocate copy and on the stored detect mode. When auto-locate
     * is off and the network is up, the main fragment is told to reload with a null location. When
     * there is no network, the Wi-Fi dialog is shown, and its result loops back here through
     * REQUEST_WIFI_SETTINGS.
     */
    public void onAutoLocateRequested()
    {
        if (autoLocate)
        {
            if (AppUtils.isAutoDetect())
            {
                fetchLocation(true);
            }
            else
            {
                detectLocation();
            }
        }
        else
        {
            if (AppUtils.isNetworkAvailable(this))
            {
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
                if (currentFragment instanceof MainFragment)
                {
                    ((MainFragment) currentFragment).showLocation(null);
                }
            }
            else
            {
                showNetworkDialog(REQUEST_WIFI_SETTINGS);
            }
        }
    }

    /**
     * This is an empty hook. It is called when any location request starts, and it currently has
     * no effect.
     */
    public void onLocationStart()
    {

    }

    /**
     * Location failures only stop the main fragment's loading spinner; any message to the user is
     * left to callers such as the MSG_LOCATION_FAILED handler.
     */
    public void onLocationError()
    {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
        if (currentFragment instanceof MainFragment)
        {
            ((MainFragment) currentFragment).showLoading(false);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must choose. OK opens the
     * location settings, whose result is handled under REQUEST_GPS_SETTINGS; Cancel falls back to
     * the IP lookup.
     */
    public void showGpsDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialog);
        dialogBuilder
                .setMessage(R.string.msg_enable_gps)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    // Open GPS settings
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            REQUEST_GPS_SETTINGS);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                {
                    requestLocationFromIp();
                });
        dialogBuilder.create().show();
    }

    public void showNetworkSettingsDialog()
    {
        showNetworkDialog(REQUEST_NETWORK_SETTINGS);
    }

    /**
     * This advances the counter only after at least 259200000 ms (three days) have passed since
     * the last "no thanks", and shows the dialog on every third qualifying call. For example, a
     * stored count of 1 shows nothing and saves 2, a count of 2 saves 3, and a count of 3 shows
     * the dialog and saves 4.
     */
    public void showPurchaseAdIfDue()
    {
        if (!MyApplication.isPremium)
        {
            if (System.currentTimeMillis() - prefs.getLong("last_interval_time", 0L) >= 259200000L)
            {
                int count = prefs.getInt("display_count", 1);
                if (count % 3 == 0)
                {
                    showPurchaseDialog();
                }
                prefs.putInt("display_count", count + 1);
            }
        }
    }

    /**
     * firstLaunch turns off the 60 s cache shortcut and, when location services are off, shows the
     * GPS dialog instead of going straight to an IP lookup. In auto mode, status is set to 0
     * first, so a fresh fix will be persisted by updateHomeWeather. Without a network, the cached
     * model is shown and the network dialog opens.
     */
    public void fetchLocation(boolean firstLaunch)
    {
        if (!forceRefresh)
        {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
            if (currentFragment instanceof MainFragment)
            {
                ((MainFragment) currentFragment).showLoading(true);
            }
        }
        if (AppUtils.isAutoDetect())
        {
            AppLog.info(TAG, "auto detect location");
            currentLocation.status = 0;
            // Check network
            if (AppUtils.isNetworkAvailable(this))
            {
                // For example, a call with firstLaunch false made 30 s after the last saved home
                // fix replays that saved model 500 ms later instead of asking for a new fix. At 60
                // s or more, or on first launch, a new fix is requested.
                if (!firstLaunch && System.currentTimeMillis() - prefs.getLong("last_time_get_home_location", 0L)
                        < 60000L)
                {
                    // Lấy từ cache để update dữ liệu
                    try
                    {
                        AppLog.info(TAG, "load from cache");
                        String jsonString = prefs.getString("home_location_model", null);
                        if (!TextUtils.isEmpty(jsonString))
                        {
                            currentLocation = AppUtils.parseLocationModel(jsonString);
                            currentLocation.status = 1;
                            if (!TextUtils.isEmpty(currentLocation.getId()))
                            {
                                // Cập nhật dữ liệu
                                onLocationStart();
                                new Handler().postDelayed(this::updateHomeWeather, 500);
                                return;
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Nếu dữ liệu cache không còn tồn tại hoặc load quá lâu
                // Reset force refresh
                // Auto detect location
                forceRefresh = false;
                if (isFineLocationGranted())
                {
                    // Check location enable
                    if (isLocationEnabled())
                    {
                        requestLocationUpdates();
                    }
                    else
                    {
                        if (firstLaunch)
                        {
                            // Dialog for gps settings
                            showGpsDialog();
                        }
                        else
                        {
                            requestLocationFromIp();
                        }
                    }
                }
                else
                {
                    requestLocationFromIp();
                }
            }
            else
            {
                // Cache model
                loadCachedLocation();
                // Dialog for network settings
                showNetworkSettingsDialog();
            }
        }
        else
        {
            // In manual mode the saved default location is always used, and is given type 0 before
            // display. If nothing is saved, the method does nothing more than show the spinner,
            // and that spinner stays on.
            try
            {
                String jsonString;
                jsonString = prefs.getString("default_location_model", null);
                if (!TextUtils.isEmpty(jsonString))
                {
                    currentLocation = AppUtils.parseLocationModel(jsonString);
                    AppLog.debug("xxxxxxxx 33333", currentLocation.address);
                    currentLocation.setType(0);
                    onLocationStart();
                    // The network check is deferred into the delayed task, so it reflects the
                    // state 500 ms later. When offline, the model is reloaded through
                    // loadCachedLocation and the network dialog is shown.
                    new Handler().postDelayed(() ->
                    {
                        if (AppUtils.isNetworkAvailable(getApplicationContext()))
                        {
                            forceRefresh = false;
                            updateHomeWeather();
                        }
                        else
                        {
                            loadCachedLocation();
                            showNetworkSettingsDialog();
                        }
                    }, 500);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                requestLocationFromIp();
            }
        }
    }

    /**
     * When forceRefresh is set, the dialog is skipped exactly once and the flag is cleared. OK
     * opens Wi-Fi settings with the caller's request code, so onActivityResult resumes the right
     * flow; Cancel only stops the spinner.
     */
    public void showNetworkDialog(int requestCode)
    {
        if (forceRefresh)
        {
            forceRefresh = false;
        }
        else
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialog);
            dialogBuilder.setTitle(R.string.network_not_found);
            dialogBuilder.setMessage(R.string.msg_network_not_found)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                    {
                        // Open Wifi settings
                        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), requestCode);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                    {
                        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);
                        if (currentFragment instanceof MainFragment)
                        {
                            ((MainFragment) currentFragment).showLoading(false);
                        }
                    });
            dialogBuilder.create().show();
        }
    }

    /**
     * Uses Location.distanceTo, which returns metres. A fix more than 20000 m from the current
     * model, such as one 25 km away, counts as far. With no current model it is always far.
     */
    private boolean isFarFromHome(double lat, double lon)
    {
        if (currentLocation == null)
        {
            return true;
        }
        Location locationA = new Location("point A");
        locationA.setLatitude(lat);
        locationA.setLongitude(lon);
        Location locationB = new Location("point B");
        locationB.setLatitude(currentLocation.getLatitude());
        locationB.setLongitude(currentLocation.getLongitude());
        float distance = locationA.distanceTo(locationB);
        AppLog.debug(TAG, distance + "m");
        return distance > 20000;
    }

    /**
     * Expects a JSON object with lat, lon, city and country. If any of them is missing or has the
     * wrong type, a JSONException is raised and only the spinner is stopped. The address is built
     * as "city, country". The type and id rules match those in the fused callback.
     */
    private void parseIpLocation(String result)
    {
        if (result != null)
        {
            if (!TextUtils.isEmpty(result))
            {
                try
                {
                    JSONObject object = new JSONObject(result);
                    currentLocation = new LocationModel();
                    currentLocation.setLatitude(object.getDouble("lat"));
                    currentLocation.setLongitude(object.getDouble("lon"));
                    currentLocation.address = object.getString("city") + ", " + object.getString("country");
                    if (AppUtils.isAutoDetect())
                    {
                        currentLocation.setType(0);
                    }
                    else
                    {
                        currentLocation.setType(1);
                        currentLocation.setId(System.currentTimeMillis() + "");
                    }
                    updateHomeWeather();
                    // The city name is saved only after updateHomeWeather, so a failure inside
                    // that call would leave the previous cur_city_name in place.
                    prefs.putString("cur_city_name", object.getString("city"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    onLocationError();
                }
            }
            else
            {
                onLocationError();
            }
        }
        else
        {
            onLocationError();
        }
    }

    /**
     * The setup fragment calls this once units are saved, and the deferred startup work that
     * onCreate skipped on first run then begins.
     */
    @Override
    public void onSetupComplete()
    {
        initPermissionsAndHandler();
    }

    /**
     * The task is static and holds the activity only weakly, so a running lookup does not keep a
     * destroyed activity alive. If the activity has already been collected, the result is dropped.
     */
    private static class IpLocationTask extends AsyncTask<Void, Void, String>
    {
        private final WeakReference<MainActivity> activityRef;

        IpLocationTask(MainActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs on a pool thread. Whatever string HttpUtils returns, including null, goes unchanged
         * to onPostExecute.
         */
        @Override
        protected String doInBackground(Void... voids)
        {
            return HttpUtils.get("http://ip-api.com/json");
        } // end doInBackground()

        /**
         * Runs on the main thread, so parseIpLocation can touch views and prefs directly.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            MainActivity activity = activityRef.get();
            if (activity != null)
            {
                activity.parseIpLocation(result);
            }
        } // end onPostExecute()
    }
}

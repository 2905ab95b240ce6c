/*
 * Base for the Robolectric tests. Before each test it starts StubServer and AppHost and keeps the
 * application, the PrefsHelper instance and the LocationManager in fields; after each test it
 * stops the server. Tests build the main screen through launch, take the device offline with
 * offline, and read what is shown with shown, dialog and latestDialog.
 */
package com.dallavan.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.dallavan.weather.ui.MainActivity;
import com.dallavan.weather.utils.PrefsHelper;
import com.weather.timeforecast.realaccurate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

// Each test: a fresh install with the stand-in server up
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected StubServer server;
    protected Application app;
    protected PrefsHelper prefs;
    protected LocationManager locationManager;

    @Before
    public void startHost() throws Exception
    {
        server = new StubServer();
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // Already set up by MyApplication.onCreate when Robolectric created the application.
        prefs = PrefsHelper.getInstance();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void stopHost()
    {
        server.stop();
    }

    // MainActivity past the unit setup; the permission prompt answered when granted isn't null
    protected MainActivity launch(Boolean granted) throws Exception
    {
        // Written before the activity is built, so the start goes past the unit setup screen.
        prefs.putBoolean("setup_unit_value", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until background loads and main-looper posts have finished before the permission
        // prompt is answered.
        AppHost.settle();
        // Boxed on purpose: null leaves any prompt unanswered, false denies it and true grants it.
        if (granted != null)
        {
            AppHost.answerPermission(granted);
        }
        return activity;
    }

    protected void offline()
    {
        // With no active network, AppUtils.isNetworkAvailable returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * The visible texts under the main layout, one per line.
     */
    protected static String shown(MainActivity activity)
    {
        return AppHost.screen(activity.findViewById(R.id.layout_main));
    }

    protected static String dialog()
    {
        return AppHost.dialog(ShadowDialog.getLatestDialog());
    }

    protected static Dialog latestDialog()
    {
        return ShadowDialog.getLatestDialog();
    }
}

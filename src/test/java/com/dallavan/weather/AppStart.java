package com.dallavan.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dallavan.weather.ui.MainActivity;
import com.weather.timeforecast.realaccurate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.StubServer;

// The start (README): the app as a fresh install under Robolectric, with the stand-in server up.
// Plays the host's and the user's part and prints what the screens show.
// -Ddenied=true denies the location permission; -Dlat=.. -Dlon=.. feed a device fix.
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // The server is up before the app starts, so the first loads reach it.
        StubServer server = new StubServer();
        // Must run before the activity is built, which starts the permission prompt.
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A device with a network fix to give, or, as Robolectric's, with its network provider off
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, System.getProperty("lat") != null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();
        System.out.println("== Setup screen\n" + AppHost.screen(activity.findViewById(R.id.layout_main)));
        // Accepts the setup screen's default units.
        activity.findViewById(R.id.button_done).performClick();
        AppHost.settle();
        // Boolean.getBoolean reads the system property; without -Ddenied=true the permission is
        // granted.
        AppHost.answerPermission(!Boolean.getBoolean("denied"));
        if (System.getProperty("lat") != null)
        {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(Double.parseDouble(System.getProperty("lat")));
            fix.setLongitude(Double.parseDouble(System.getProperty("lon")));
            // Stamped with the current time, which AppHost.start made real.
            fix.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(fix);
            AppHost.settle();
        }
        // Runs after the fix is delivered, so the notification uses the place found.
        List<String> notifications = AppHost.runServices();
        System.out.println("== Main screen\n" + AppHost.screen(activity.findViewById(R.id.layout_main)));
        System.out.println("== Dialog\n" + AppHost.dialog(ShadowDialog.getLatestDialog()));
        System.out.println("== Notifications\n  " + String.join("\n  ", notifications));
        server.stop();
    }
}

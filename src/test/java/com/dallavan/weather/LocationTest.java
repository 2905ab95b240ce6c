/*
 * Tests how the main screen picks the place it shows and what it does when a source fails: the
 * device fix, the IP-based location, the saved home, the default place, and the network and
 * location-off dialogs. Each test prepares the location manager, the preferences or the test
 * server, launches the activity, waits with AppHost.settle and then checks the displayed text or
 * the newest dialog.
 */
package com.dallavan.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import com.dallavan.weather.ui.MainActivity;

import org.junit.Test;


public class LocationTest extends AppTestBase
{
    /**
     * Saved place JSON at latitude 48.85, longitude 2.35; tests store it as the home or, renamed,
     * as the default place.
     */
    private static final String PARIS = "{\"id\":\"current_location\",\"address\":\"Paris\",\"latitude\":48.85,\"longitude\":2.35}";

    @Test
    public void grantedPermissionShowsTheDeviceFix() throws Exception
    {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity activity = launch(true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.settle();
        // The fix carries no address, so the place line is its coordinates at four decimals: 48.85
        // becomes 48.8500.
        assertEquals("  48.8500, 2.3500\n  11.2 °C, wind 14.8 km/h\n", shown(activity));
    }

    @Test
    public void deniedPermissionUsesTheIpLocationOnline() throws Exception
    {
        MainActivity activity = launch(false);
        assertEquals("  Hanoi, Vietnam\n  28.4 °C, wind 9.7 km/h\n", shown(activity));
        // The IP answer is kept twice: the city alone under cur_city_name, and the full "city,
        // country" address inside the saved home model.
        assertEquals("Hanoi", prefs.getString("cur_city_name", null));
        assertTrue(prefs.getString("home_location_model", "").contains("Hanoi, Vietnam"));
    }

    @Test
    public void deniedPermissionOfflineShowsTheNetworkDialog() throws Exception
    {
        offline();
        launch(false);
        assertTrue(dialog().contains("No network"));
    }

    @Test
    public void failedOrEmptyIpAnswerShowsNoPlace() throws Exception
    {
        // With the table empty the IP request fails, and after stop it gets no answer; both cases
        // end with nothing shown.
        server.ipTable.clear();
        assertEquals("", shown(launch(false)));
        server.stop();
        assertEquals("", shown(launch(false)));
    }

    @Test
    public void locationOffOnFirstStartShowsTheGpsDialogWhoseCancelUsesTheIp() throws Exception
    {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch(true);
        assertTrue(dialog().contains("Location is off"));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertTrue(shown(activity).contains("Hanoi, Vietnam"));
    }

    @Test
    public void refreshWithinAMinuteOfAFixShowsTheSavedHome() throws Exception
    {
        MainActivity activity = launch(false);
        prefs.putString("home_location_model", PARIS);
        // A fix time of now makes the refresh reuse the saved home, so Paris shows even though the
        // IP location is Hanoi.
        prefs.putLong("last_time_get_home_location", System.currentTimeMillis());
        MainActivity.messageHandler.sendEmptyMessage(MainActivity.MSG_REFRESH_LOCATION);
        AppHost.settle();
        assertTrue(shown(activity).startsWith("  Paris\n  11.2"));
    }

    @Test
    public void offlineStartShowsTheSavedPlaceAndTheNetworkDialog() throws Exception
    {
        prefs.putString("home_location_model", PARIS);
        offline();
        MainActivity activity = launch(true);
        assertTrue(shown(activity).startsWith("  Paris\n"));
        assertTrue(dialog().contains("No network"));
    }

    @Test
    public void autoDetectOffShowsTheDefaultPlace() throws Exception
    {
        prefs.putBoolean("auto_detect", false);
        // Only the address changes; the coordinates stay those of Paris, so the weather line
        // matches.
        prefs.putString("default_location_model", PARIS.replace("Paris", "Home"));
        assertTrue(shown(launch(true)).startsWith("  Home\n  11.2"));
    }

    @Test
    public void forceRefreshShowsNoDialogOrIndicator() throws Exception
    {
        MainActivity activity = launch(false);
        // Going offline after launch checks that a forced refresh still stays silent.
        offline();
        MainActivity.messageHandler.sendEmptyMessage(MainActivity.MSG_FORCE_REFRESH);
        AppHost.settle();
        // Passes both when no dialog was made and when the newest one is closed.
        assertFalse(latestDialog() != null && latestDialog().isShowing());
        assertFalse(activity.findViewById(com.weather.timeforecast.realaccurate.R.id.progress_loading).isShown());
    }

    @Test
    public void settingsReturnsLocateAgain() throws Exception
    {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch(null);
        // Each result code below is followed by a new locate; with the location provider off, this
        // one ends at the IP location, Hanoi.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        AppHost.settle();
        assertTrue(shown(activity).contains("Hanoi"));
        // Mapping the loopback caller to Paris shows that the next result asks the IP service
        // again instead of keeping Hanoi.
        server.ipTable.put("127.0.0.1", new String[] {"Paris", "France", "48.85", "2.35"});
        activity.onActivityResult(102, Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertTrue(shown(activity).contains("Paris, France"));
        offline();
        activity.onActivityResult(103, Activity.RESULT_OK, null);
        AppHost.settle();
        assertTrue(dialog().contains("No network"));
    }

    @Test
    public void manualDetectOfflineShowsTheNetworkDialog() throws Exception
    {
        MainActivity activity = launch(null);
        offline();
        activity.detectLocation();
        assertTrue(dialog().contains("No network"));
    }
}

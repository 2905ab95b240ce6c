/*
 * Tests that home weather goes to a notification, checked through the strings AppHost.runServices
 * returns, and that starting the weather service notifies only when a home is saved.
 */
package com.dallavan.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallavan.weather.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeatherServiceTest extends AppTestBase
{
    @Test
    public void homeWeatherWithoutTheMainScreenGoesToANotification() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.updateHomeWeather();
        // The place text is the coordinates at four decimals, here 0 and 0.
        assertEquals("0.0000, 0.0000: 11.2 °C, wind 14.8 km/h", AppHost.runServices().get(0));
    }

    @Test
    public void startWeatherServiceNotifiesTheSavedHomeOnly() throws Exception
    {
        MainActivity activity = launch(false);
        AppHost.runServices();
        // With no saved home, startWeatherService yields no notification.
        prefs.putString("home_location_model", null);
        activity.startWeatherService();
        assertTrue(AppHost.runServices().isEmpty());
        // The notification names the home by its address; this model has no id.
        prefs.putString("home_location_model", "{\"address\":\"Home\",\"latitude\":48.85,\"longitude\":2.35}");
        activity.startWeatherService();
        assertEquals("Home: 11.2 °C, wind 14.8 km/h", AppHost.runServices().get(0));
    }
}

/*
 * Tests the first-start unit setup: the activity opens on the setup fragment, Done saves the
 * choice and switches to the main fragment, and back leaves the app.
 */
package com.dallavan.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallavan.weather.ui.MainActivity;
import com.dallavan.weather.ui.MainFragment;
import com.dallavan.weather.ui.SetupUnitValueFragment;
import com.weather.timeforecast.realaccurate.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetupTest extends AppTestBase
{
    private MainActivity start() throws Exception
    {
        // Builds and starts the activity, then waits for its queued work so the fragment is in
        // place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();
        return activity;
    }

    private Object screen(MainActivity activity)
    {
        // The class of the fragment in layout_main, so tests compare which screen is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_main).getClass();
    }

    @Test
    public void firstStartAsksForUnitsAndDoneOpensTheMainScreen() throws Exception
    {
        MainActivity activity = start();
        assertEquals(SetupUnitValueFragment.class, screen(activity));
        activity.findViewById(R.id.radio_fahrenheit).performClick();
        activity.findViewById(R.id.button_done).performClick();
        AppHost.settle();
        // Choosing Fahrenheit is stored as 1.
        assertEquals(1, prefs.getInt("unit_temperature", 0));
        assertEquals(MainFragment.class, screen(activity));
        // A second activity opens straight on the main fragment, so the setup choice outlasts the
        // first activity.
        assertEquals(MainFragment.class, screen(start()));
    }

    @Test
    public void backOnTheSetupClosesTheApp() throws Exception
    {
        MainActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

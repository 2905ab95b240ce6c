/*
 * Tests the main screen's weather line in the chosen units and what it shows when the weather
 * answer fails.
 */
package com.dallavan.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainScreenTest extends AppTestBase
{
    @Test
    public void weatherShowsInTheChosenUnits() throws Exception
    {
        prefs.putInt("unit_temperature", 1);
        prefs.putInt("unit_wind", 1);
        // 28.4 °C × 9/5 + 32 = 83.1 °F, and 9.7 km/h ÷ 1.609 = 6.0 mph.
        assertEquals("  Hanoi, Vietnam\n  83.1 °F, wind 6.0 mph\n", shown(launch(false)));
    }

    @Test
    public void failedWeatherAnswerEndsInTheNoDataDialog() throws Exception
    {
        server.weatherTable.clear();
        assertEquals("  Hanoi, Vietnam\n", shown(launch(false)));
        assertTrue(dialog().contains("No data"));
    }
}

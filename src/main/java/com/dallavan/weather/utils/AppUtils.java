/*
 * Static helpers shared by the screens and the service: preference reads, a connectivity check,
 * reverse geocoding to a city, and a JSON round trip for LocationModel used for the saved home
 * place. They also build place display names and do the blocking weather fetch. loadWeather
 * combines the HTTP reply with the unit codes written at setup through PrefsHelper, so
 * PrefsHelper.init must have run first.
 */
package com.dallavan.weather.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.bstech.weatherlib.models.LocationModel;
import com.weather.timeforecast.realaccurate.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import lib.common.network.util.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils
{
    public static boolean isAutoDetect()
    {
        // True until the key is written.
        return PrefsHelper.getInstance().getBoolean("auto_detect", true);
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    // The city at a point, or null when the geocoder finds none
    public static String geocodeCity(Context context, double latitude, double longitude)
    {
        try
        {
            // Asks for at most one address. IOException, as when the geocoder can't reach its
            // service, is logged and gives null. A found address may still have a null locality.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty())
            {
                return addresses.get(0).getLocality();
            }
        }
        catch (IOException e)
        {
            AppLog.debug("AppUtils", "geocode failed: " + e);
        }
        return null;
    }

    public static LocationModel parseLocationModel(String json) throws JSONException
    {
        JSONObject object = new JSONObject(json);
        LocationModel model = new LocationModel();
        // id and address may be absent and then read as null. latitude and longitude are required:
        // getDouble throws JSONException when either is missing or not numeric. type defaults to
        // 0.
        model.setId(object.optString("id", null));
        model.address = object.optString("address", null);
        model.setLatitude(object.getDouble("latitude"));
        model.setLongitude(object.getDouble("longitude"));
        model.setType(object.optInt("type"));
        return model;
    }

    /**
     * A null id or address is left out, because JSONObject.put drops the key for a null value, and
     * parseLocationModel reads it back as null. NaN or infinite coordinates make put throw, and
     * that is rethrown unchecked.
     */
    public static String toJson(LocationModel model)
    {
        try
        {
            return new JSONObject()
                    .put("id", model.getId())
                    .put("address", model.address)
                    .put("latitude", model.getLatitude())
                    .put("longitude", model.getLongitude())
                    .put("type", model.getType())
                    .toString();
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    // The place's address, or its coordinates when it has none
    public static String getPlaceName(LocationModel model)
    {
        if (!TextUtils.isEmpty(model.address))
        {
            return model.address;
        }
        // Example: an empty address at 48.85661, 2.35222 gives "48.8566, 2.3522". The default
        // locale is used, so some locales show decimal commas instead.
        return String.format(Locale.getDefault(), "%.4f, %.4f", model.getLatitude(), model.getLongitude());
    }

    // Loads the place's current weather and formats it in the units chosen at setup; null when none can be had.
    // Blocks: call it off the main thread.
    public static String loadWeather(Context context, LocationModel model)
    {
        // Locale.US keeps dots in the query whatever the device locale. Coordinates are rounded to
        // four places, so 48.85661 is sent as latitude=48.8566.
        String result = HttpUtils.get(String.format(Locale.US,
                "http://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&current_weather=true",
                model.getLatitude(), model.getLongitude()));
        // A null or empty body gives null.
        if (TextUtils.isEmpty(result))
        {
            return null;
        }
        try
        {
            // The reply must hold current_weather with temperature and windspeed. Any missing key
            // throws JSONException and gives null.
            JSONObject current = new JSONObject(result).getJSONObject("current_weather");
            double temperature = current.getDouble("temperature");
            double wind = current.getDouble("windspeed");
            PrefsHelper prefs = PrefsHelper.getInstance();
            // Values are taken as °C and km/h and converted only when the setup code is 1. For
            // example, 20 °C gives 20*9/5+32 = 68 °F, and 16.09344 km/h gives 16.09344/1.609344 =
            // 10 mph.
            boolean fahrenheit = prefs.getInt("unit_temperature", 0) == 1;
            boolean mph = prefs.getInt("unit_wind", 0) == 1;
            return context.getString(R.string.weather_format,
                    fahrenheit ? temperature * 9 / 5 + 32 : temperature, fahrenheit ? "°F" : "°C",
                    mph ? wind / 1.609344 : wind, mph ? "mph" : "km/h");
        }
        catch (JSONException e)
        {
            return null;
        }
    }
}

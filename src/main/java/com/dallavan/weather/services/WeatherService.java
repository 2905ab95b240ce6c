/*
 * A started service that gets a place either from the start intent's serialized extra or from the
 * home place saved as JSON in preferences. It loads that place's weather on AsyncTask's shared
 * pool and posts a single low-importance notification titled with the place name. Nothing is
 * posted when neither source gives a place or when the weather can't be loaded.
 */
package com.dallavan.weather.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.bstech.weatherlib.models.LocationModel;
import com.dallavan.weather.utils.AppUtils;
import com.dallavan.weather.utils.PrefsHelper;
import com.weather.timeforecast.realaccurate.R;

import org.json.JSONException;

// Shows the current weather of the home place in a notification
public class WeatherService extends Service
{
    private static final String CHANNEL_ID = "weather";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent counts as an unknown action, so nothing is shown.
        String action = intent != null ? intent.getAction() : null;
        LocationModel place = null;
        if ("action_weather_home".equals(action))
        {
            place = (LocationModel) intent.getSerializableExtra("LocationModel");
        }
        else if ("action_start_notification".equals(action))
        {
            // The saved string is expected in the shape AppUtils.toJson writes. A string with no
            // latitude or longitude makes parseLocationModel throw, and then no notification
            // follows.
            String jsonString = PrefsHelper.getInstance().getString("home_location_model", null);
            try
            {
                if (!TextUtils.isEmpty(jsonString))
                {
                    place = AppUtils.parseLocationModel(jsonString);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        if (place != null)
        {
            // An effectively final copy is needed for the lambda, because place is reassigned
            // above.
            LocationModel home = place;
            // loadWeather blocks on the network, so it must run off the main thread that calls
            // onStartCommand.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> showWeather(home));
        }
        // After being killed, the service is not recreated until a new start intent arrives.
        return START_NOT_STICKY;
    }

    private void showWeather(LocationModel place)
    {
        String weather = AppUtils.loadWeather(this, place);
        if (weather == null)
        {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O onwards. Creating one whose id already exists does
        // not add a second channel, so calling this on every update is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.channel_weather), NotificationManager.IMPORTANCE_LOW));
        }
        // The fixed NOTIFICATION_ID means each new weather text replaces the earlier notification
        // instead of adding another.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(AppUtils.getPlaceName(place))
                .setContentText(weather)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}

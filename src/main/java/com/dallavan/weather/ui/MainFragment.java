/*
 * A fragment that shows a place's name and its current weather. showLocation keeps the place, sets
 * the name, shows the spinner and starts a WeatherTask on the shared pool. The task's result comes
 * back on the main thread to onWeatherLoaded, which hides the spinner. On success it shows the
 * text and asks MainActivity to show the purchase ad if it is due; on failure it posts
 * MSG_LOCATION_FAILED to MainActivity's handler.
 */
package com.dallavan.weather.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bstech.weatherlib.models.LocationModel;
import com.dallavan.weather.utils.AppUtils;
import com.weather.timeforecast.realaccurate.R;

import java.lang.ref.WeakReference;

public class MainFragment extends Fragment
{
    /**
     * The last non-null place given to showLocation. reset does not clear it, so
     * showLocation(null) reloads it.
     */
    private LocationModel location;
    private TextView placeView;
    private TextView weatherView;
    private View loadingView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        placeView = view.findViewById(R.id.text_place);
        weatherView = view.findViewById(R.id.text_weather);
        loadingView = view.findViewById(R.id.progress_loading);
        return view;
    }

    /**
     * The views exist only after onCreateView, so calling this earlier throws a
     * NullPointerException.
     */
    public void showLoading(boolean show)
    {
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Shows the place and loads its weather; null shows the kept place again
    public void showLocation(LocationModel place)
    {
        // Example: showLocation(null) before any place has been given reports a failure; after
        // showLocation(X), a later showLocation(null) reloads X.
        if (place != null)
        {
            location = place;
        }
        if (location == null)
        {
            onWeatherLoaded(null);
            return;
        }
        placeView.setText(AppUtils.getPlaceName(location));
        showLoading(true);
        new WeatherTask(this, location).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears only the texts; the kept location stays.
     */
    public void reset()
    {
        placeView.setText(null);
        weatherView.setText(null);
    }

    /**
     * Only turns the spinner on; the weather itself loads through showLocation.
     */
    public void onPermissionGranted()
    {
        showLoading(true);
    }

    public boolean handleBack()
    {
        return false;
    }

    private void onWeatherLoaded(String weather)
    {
        showLoading(false);
        if (weather == null)
        {
            // The handler is static and may be null, in which case a failure only hides the
            // spinner.
            if (MainActivity.messageHandler != null)
            {
                MainActivity.messageHandler.sendEmptyMessage(MainActivity.MSG_LOCATION_FAILED);
            }
            return;
        }
        weatherView.setText(weather);
        ((MainActivity) requireActivity()).showPurchaseAdIfDue();
    }

    /**
     * A static class holding a weak reference, so a pending task keeps neither the fragment nor
     * its views alive.
     */
    private static class WeatherTask extends AsyncTask<Void, Void, String>
    {
        private final WeakReference<MainFragment> fragmentRef;
        private final Context context;
        private final LocationModel place;

        WeatherTask(MainFragment fragment, LocationModel place)
        {
            this.fragmentRef = new WeakReference<>(fragment);
            // requireContext throws if the fragment is not attached, so showLocation must run
            // while it is attached. The application context outlives the screen.
            this.context = fragment.requireContext().getApplicationContext();
            this.place = place;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            return AppUtils.loadWeather(context, place);
        }

        @Override
        protected void onPostExecute(String result)
        {
            MainFragment fragment = fragmentRef.get();
            // By now the fragment may have been collected or detached. Skipping it then avoids the
            // IllegalStateException that requireActivity would throw in onWeatherLoaded.
            if (fragment != null && fragment.isAdded())
            {
                fragment.onWeatherLoaded(result);
            }
        }
    }
}

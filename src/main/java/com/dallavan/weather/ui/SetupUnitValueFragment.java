/*
 * Writes the chosen units to preferences as 0/1 codes, which AppUtils.loadWeather reads with the
 * same meaning. It then marks the setup as done and tells the listener that was given to
 * newInstance.
 */
package com.dallavan.weather.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dallavan.weather.utils.PrefsHelper;
import com.weather.timeforecast.realaccurate.R;

// First start: asks for the units of the values the main screen shows
public class SetupUnitValueFragment extends Fragment
{
    private SetupCompleteListener listener;

    public interface SetupCompleteListener
    {
        void onSetupComplete();
    }

    /**
     * Create the fragment through this factory: it is the only place that sets listener, and the
     * Done click calls it.
     */
    public static SetupUnitValueFragment newInstance(SetupCompleteListener listener)
    {
        SetupUnitValueFragment fragment = new SetupUnitValueFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setup_unit_value, container, false);
        RadioGroup temperatureGroup = view.findViewById(R.id.group_temperature);
        RadioGroup windGroup = view.findViewById(R.id.group_wind);
        view.findViewById(R.id.button_done).setOnClickListener(v ->
        {
            PrefsHelper prefs = PrefsHelper.getInstance();
            // Stores 1 only for Fahrenheit and 0 otherwise, including when no button is checked
            // (id -1). For example, Celsius checked stores 0. Wind follows the same rule for mph.
            prefs.putInt("unit_temperature", temperatureGroup.getCheckedRadioButtonId() == R.id.radio_fahrenheit ? 1 : 0);
            prefs.putInt("unit_wind", windGroup.getCheckedRadioButtonId() == R.id.radio_mph ? 1 : 0);
            // apply updates memory at once, so the listener already reads the flag and units as
            // true.
            prefs.putBoolean("setup_unit_value", true);
            listener.onSetupComplete();
        });
        return view;
    }
}

package com.dallavan.weather.ui;

// A screen that takes the back press itself
public interface BackNavigableFragment
{
    /**
     * Returns true when the fragment has handled the back press itself.
     */
    boolean handleBack();
}

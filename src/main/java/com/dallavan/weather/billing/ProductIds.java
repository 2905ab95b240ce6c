package com.dallavan.weather.billing;

import java.util.Arrays;
import java.util.List;

/**
 * The list is fixed-size: adding or removing throws UnsupportedOperationException.
 */
public class ProductIds
{
    // The remove-ads product and the one that holds its former price
    public static List<String> getSkus()
    {
        return Arrays.asList("com.toq.weather.remove_ads", "com.toq.weather.remove_ads.def");
    }
}

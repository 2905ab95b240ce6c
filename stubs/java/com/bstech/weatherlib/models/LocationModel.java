// Stand-in for the weather library's place model (com.bstech.weatherlib), which can't be had:
// only the members the app calls. Serializable, since MainActivity hands it to WeatherService.
package com.bstech.weatherlib.models;

import java.io.Serializable;

public class LocationModel implements Serializable
{
    public int status;
    public String address;
    private String id;
    private double latitude;
    private double longitude;
    private int type;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}

package com.peltenix.camthreehundred.tool;

/**
 * One point of a .gpsk track: position in degrees and speed in km/h.
 */
public class GpsLocationBean {

    private final double lat;
    private final double lon;
    private final double speed;

    public GpsLocationBean(double lat, double lon, double speed) {
        this.lat = lat;
        this.lon = lon;
        this.speed = speed;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getSpeed() {
        return speed;
    }
}

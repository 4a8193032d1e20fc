/*
 * The .gpsk track format (the GPS log the camera keeps beside each video, A.MP4 -> A.gpsk):
 *
 *   <?xml version="1.0" encoding="UTF-8"?>
 *   <gps>
 *     <point lat="22.543096" lon="114.057865" speed="42.5" time="2023-05-01 12:00:00"/>
 *     <point lat="22.543210" lon="114.058010" speed="51.0" time="2023-05-01 12:00:01"/>
 *   </gps>
 *
 * One <point> per fix, in time order. lat and lon are decimal degrees (WGS84), speed is km/h
 * (optional, 0 when absent), time is informative and not read. Other elements and attributes
 * are ignored. A point without lat or lon, or with a value that is not a number, makes the whole
 * file invalid.
 */
package com.peltenix.camthreehundred.tool;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a .gpsk track into GpsLocationBeans (format above).
 */
public class ParseXmlService {

    /**
     * Reads the whole stream and closes it. Returns the points in file order, an empty list when
     * the file holds none; throws on a file that is not a valid track.
     */
    public List<GpsLocationBean> parseXml(InputStream inputStream) throws Exception {
        List<GpsLocationBean> list = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "point".equals(parser.getName())) {
                    String lat = parser.getAttributeValue(null, "lat");
                    String lon = parser.getAttributeValue(null, "lon");
                    String speed = parser.getAttributeValue(null, "speed");
                    if (lat == null || lon == null) {
                        throw new IllegalArgumentException("gpsk point without lat/lon at line " + parser.getLineNumber());
                    }
                    list.add(new GpsLocationBean(Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim()),
                            speed == null ? 0 : Double.parseDouble(speed.trim())));
                }
            }
        } finally {
            inputStream.close();
        }
        return list;
    }
}

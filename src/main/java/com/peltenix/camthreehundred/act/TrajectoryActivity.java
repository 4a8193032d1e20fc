/*
 * Draws the GPS track recorded for the selected video on a map. `onCreate` requests the map
 * asynchronously. `onMapReady` builds a "gpsk" URL from the file node's name, either as a local
 * file or on the camera over HTTP, and fetches and parses it on a background thread. That thread
 * fills the polyline and posts messages to `handler`, which draws the track and markers or shows
 * toasts on the main thread. A camera-change listener snaps the zoom after each resume and keeps
 * it within bounds.
 */
package com.peltenix.camthreehundred.act;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.mdc.CameraSniffer;
import com.peltenix.camthreehundred.tool.GetDataFromServer;
import com.peltenix.camthreehundred.tool.GpsLocationBean;
import com.peltenix.camthreehundred.tool.ParseXmlService;
import com.peltenix.camthreehundred.util.Communs;
import com.peltenix.camthreehundred.util.NetworkUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class TrajectoryActivity extends BaseAct implements OnMapReadyCallback {

    /**
     * The video path with every "MP4" replaced by "gpsk".
     */
    private String videoUrl;
    /**
     * True at start and on each resume, so the next camera change snaps the zoom to 16 once and
     * clears the flag.
     */
    private boolean isMapRange = true;

    List<GpsLocationBean> locationBeanList;

    PolylineOptions ooPolyline;
    GoogleMap mGooMap;
    Marker marker, locMarker;
    BitmapDescriptor icon, locIcon;

    private RelativeLayout relative_map_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trajectory);
        NetworkUtil.setProcessDefaultNetwork(0);
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.his_fragments);
        // Loading starts only in `onMapReady`, so `mGooMap` is already set when handler messages
        // arrive.
        supportMapFragment.getMapAsync(this);
        icon = BitmapDescriptorFactory.fromResource(R.drawable.map_speeding);
        locIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_loaction);

        relative_map_tip = findViewById(R.id.relative_map_tip);

        if(Communs.STATION_IP!=null && CameraSniffer.getHotspot_CameraIP(Communs.STATION_IP)!=null && !CameraSniffer.getHotspot_CameraIP(Communs.STATION_IP).equals("192.72.1.1")){
            relative_map_tip.setVisibility(View.GONE);
        }else{
            relative_map_tip.setVisibility(View.GONE);
        }
        this.setBackActionListener(new OnBaseActBarBackActionListener() {

            @Override
            public void backeAction() {
                TrajectoryActivity.this.finish();
            }
        });
    }

    /**
     * Message codes: 1 draws the track and an end marker, 2 adds a speed-jump marker at point
     * index `msg.obj`, 3 shows a no-data toast, and 4 shows the error text in `msg.obj`.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Adding the polyline or moving the camera can fail; that shows the no-track
                // toast, but the end marker below is still added.
                if (ooPolyline != null) {
                    try {
                        mGooMap.addPolyline(ooPolyline);
                        mGooMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(locationBeanList.get(0).getLat(),
                                locationBeanList.get(0).getLon())));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(TrajectoryActivity.this, R.string.notrack, Toast.LENGTH_SHORT).show();
                    }
                }
                // End marker at the last point. Message 1 is sent only for a non-empty list, so
                // `size() - 1` is at least 0.
                locMarker = mGooMap.addMarker(new MarkerOptions().position(new LatLng(
                        locationBeanList.get(locationBeanList.size() - 1).getLat(),
                        locationBeanList.get(locationBeanList.size() - 1).getLon())).icon(locIcon));
            }

            if (msg.what == 2) {
                // The field keeps only the latest marker; earlier markers stay on the map.
                marker = mGooMap.addMarker(new MarkerOptions()
                        .position(new LatLng(locationBeanList.get((Integer) msg.obj)
                                .getLat(), locationBeanList.get((Integer) msg.obj)
                                .getLon())).icon(icon));
            }
            if (msg.what == 3) {
                Toast.makeText(getApplicationContext(), getString(R.string.nodatas), Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 4) {
                Toast.makeText(getApplicationContext(), (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGooMap = googleMap;
        mGooMap.setOnCameraChangeListener(listener);
        // Zooms to 18 first; because `isMapRange` is true, the resulting camera change then snaps
        // the zoom to 16.
        mGooMap.animateCamera(CameraUpdateFactory.zoomTo(18));
        ooPolyline = new PolylineOptions();
        String strUrl = "";
        // `CLICK_POS` 1 means a local file, read through a file URI; any other value fetches from
        // the camera over HTTP.
        if (Communs.CLICK_POS == 1) {
            strUrl = "" + Uri.fromFile(new File(Communs.FILE_NODE.mName));
        } else {
            strUrl = "http://" + CameraCommand.getCameraIp() + Communs.FILE_NODE.mName;
        }
        // Every occurrence is replaced, for example "/SD/Normal/FILE0001.MP4" becomes
        // "/SD/Normal/FILE0001.gpsk".
        videoUrl = strUrl.replace("MP4", "gpsk");
        final ParseXmlService parseXmlService = new ParseXmlService();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream data = GetDataFromServer.getData(videoUrl);
                    locationBeanList = parseXmlService.parseXml(data);
                    if (locationBeanList == null || locationBeanList.size() < 1) {
                        handler.sendEmptyMessage(3);
                    } else {
                        for (int i = 0; i < locationBeanList.size(); i++) {
                            ooPolyline.add(new LatLng(locationBeanList.get(i).getLat(), locationBeanList.get(i).getLon()));
                            // `PolylineOptions` holds one colour, and each point overwrites it, so
                            // the last point's speed decides the colour of the whole track: above
                            // 100 gives `warning_text`, otherwise `warning_normal`.
                            if ((locationBeanList.get(i).getSpeed()) > 100) {
                                ooPolyline.color(getResources().getColor(R.color.warning_text)).width(10);
                            } else {
                                ooPolyline.color( getResources().getColor(R.color.warning_normal)).width(10);
                            }
                            // Marks point `i` when the next point's speed is more than 8 higher:
                            // 40 then 49 is marked, 40 then 48 is not. The `i + 1` check keeps the
                            // last point from reading past the end.
                            if (i + 1 < locationBeanList.size() && locationBeanList.get(i + 1).getSpeed() - locationBeanList.get(i).getSpeed() > 8) {
                                Message msg = new Message();
                                msg.what = 2;
                                msg.obj = i;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                    // Sent after the loop, so all message-2 markers are already queued ahead of
                    // the track drawing.
                    if (locationBeanList != null && locationBeanList.size() > 0) {
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = e.toString();
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    GoogleMap.OnCameraChangeListener listener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            // The first change after a resume forces zoom 16. After that the zoom is held between
            // 10 and 20 by animating back whenever it goes outside that range.
            if (isMapRange) {
                if (position.zoom != 16)
                    mGooMap.animateCamera(CameraUpdateFactory.zoomTo(16));
                isMapRange = false;
            } else {
                if (position.zoom < 10)
                    mGooMap.animateCamera(CameraUpdateFactory.zoomTo(10));
                if (position.zoom > 20)
                    mGooMap.animateCamera(CameraUpdateFactory.zoomTo(20));
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        isMapRange = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so the zoom snap waits for the next resume.
        isMapRange = false;
    }
}

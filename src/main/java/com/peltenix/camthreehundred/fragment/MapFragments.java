/*
 * Shows a Google map that follows the device's network location with a single marker.
 * onViewCreated passes the lifecycle to the MapView and asks for the map; onMapReady stores it,
 * adds the zoom listener and asks for location permission when neither kind is granted. onResume
 * registers for network updates when permitted, and onPause removes them. Each fix moves the
 * camera, stores the coordinates for the locate button, and creates or moves the marker.
 */
package com.peltenix.camthreehundred.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseFragment;
import com.peltenix.camthreehundred.mdc.CameraSniffer;
import com.peltenix.camthreehundred.util.Communs;

public class MapFragments extends BaseFragment implements View.OnClickListener, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,GoogleMap.OnInfoWindowClickListener,  LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private View view;
    private MapView mMap;
    private GoogleMap gooMap;

    /**
     * Used only by MyLocationListener to decide between adding and moving the marker.
     */
    private boolean isFirst = true;

    private Marker locaMarker;
    private BitmapDescriptor locIcon;

    private LocationManager locationManager;
    private ImageView image_location;
    private RelativeLayout relative_map_tip;
    LatLng mLatLng;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Maps must be initialised before BitmapDescriptorFactory is used in init.
        MapsInitializer.initialize(context);
    }
    /**
     * True right after a resume, so the next camera change resets the zoom instead of clamping it.
     */
    private boolean isMapRange = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_maps,container,false);
        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        image_location = view.findViewById(R.id.image_location);
        image_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates start at 0.0, so before the first fix the button does nothing; a
                // fix whose latitude or longitude is exactly 0 is treated the same way.
                if(mLatitude != 0 && mLongtitude != 0) {
                    LatLng mLatLng = new LatLng(mLatitude,mLongtitude);
                    gooMap.moveCamera(CameraUpdateFactory.newLatLng(mLatLng));
                }
            }
        });
        relative_map_tip = view.findViewById(R.id.relative_map_tip);
        // The tip is hidden only when a station IP is known and the camera address derived from it
        // exists and differs from the fixed address; otherwise it stays visible.
        if(Communs.STATION_IP != null && CameraSniffer.getHotspot_CameraIP(Communs.STATION_IP) != null
                && !CameraSniffer.getHotspot_CameraIP(Communs.STATION_IP).equals("192.72.1.1")){
            Log.e("MapCommuns.STATION_IP",Communs.STATION_IP + " ; " + CameraSniffer.getHotspot_CameraIP(Communs.STATION_IP));
            relative_map_tip.setVisibility(View.GONE);
        }
        return view;
    }
    /**
     * Example: after a resume, onMapReady zooms to 18, so the first change sees 18 ≠ 16, animates
     * to 16 and clears the flag. From then on, a zoom of 8 is raised to 10 and a zoom of 21 is
     * lowered to 20. The animations cause further changes, which take the clamping branch.
     */
    GoogleMap.OnCameraChangeListener listener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if(isMapRange){
                if(cameraPosition.zoom != 16f){
                    gooMap.animateCamera(CameraUpdateFactory.zoomTo(16f));
                }
                isMapRange = false;
            }else{
                if(cameraPosition.zoom < 10f){
                    gooMap.animateCamera(CameraUpdateFactory.zoomTo(10f));
                }
                if(cameraPosition.zoom > 20f){
                    gooMap.animateCamera(CameraUpdateFactory.zoomTo(20f));
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        mMap = view.findViewById(R.id.goomaps);
        // MapView needs the host lifecycle passed to it, and onCreate must come before
        // getMapAsync.
        mMap.onCreate(savedInstanceState);
        mMap.onResume();
        mMap.getMapAsync(this);

        init();
    }

    private void init() {
        locIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_grdw);
    }

    @Override
    public void onResume() {
        super.onResume();
        isMapRange = true;
        mMap.onResume();
        // Any exception from the permission check or the registration is ignored, and the map then
        // gets no updates.
        try {
            String[] perms = {"android.permission.ACCESS_FINE_LOCATION"
                    , "android.permission.ACCESS_COARSE_LOCATION"};
            if(ActivityCompat.checkSelfPermission(getActivity(),perms[0]) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(),perms[1]) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(perms,0);
            } else {
                // Only with a location permission; once it is granted, the next resume gets here.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000,  100, this);//network location updates, at most every 10 s or 100 m
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isMapRange = false;
        mMap.onPause();
        try {
            String[] perms = {"android.permission.ACCESS_FINE_LOCATION"
                    , "android.permission.ACCESS_COARSE_LOCATION"};
            if(ActivityCompat.checkSelfPermission(getActivity(),perms[0]) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(),perms[1]) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(perms,0);
            }
        } catch (Exception e) {
        }
        // Outside the try, so updates are removed on every pause.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMap.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Zero until the first fix; read by the locate button.
     */
    double mLatitude = 0.0;
    double mLongtitude = 0.0;
    @Override
    public void onLocationChanged(Location location) {
        Log.d("MapFragments", "onLocationChanged: " + location.getLatitude() + "/" + location.getLongitude());
        // the map may not be ready yet
        if(gooMap == null){
            return;
        }
        // The camera is moved on every fix, so manual panning is undone at the next update.
        gooMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude())));
        mLatitude = location.getLatitude();
        mLongtitude = location.getLongitude();
        // Only one marker is ever added; later fixes move it.
        if(locaMarker == null){
            locaMarker = gooMap.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(),location.getLongitude()))
                    .icon(locIcon));
            locaMarker.setTitle("this is my place");
        }else{
            locaMarker.setPosition(new LatLng(location.getLatitude(),location.getLongitude()));
        }

    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.e("onMapReady","onMapReady");
        this.gooMap = googleMap;
        gooMap.setOnCameraChangeListener(listener);
        String[] perms = {"android.permission.ACCESS_FINE_LOCATION"
                , "android.permission.ACCESS_COARSE_LOCATION"};
        if(ActivityCompat.checkSelfPermission(getActivity(),perms[0]) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),perms[1]) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(perms,0);
        }
        gooMap.setOnMarkerClickListener(this);
        gooMap.setOnInfoWindowClickListener(this);
        // This zoom of 18 is what the first camera change after a resume snaps back to 16.
        gooMap.animateCamera(CameraUpdateFactory.zoomTo(18));
        gooMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.d("MapFragments", "onMapLoaded: ");
            }
        });


    }
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker click behaviour.
        return false;
    }
    @Override
    public void onInfoWindowClick(final Marker marker) {
    }
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
    /**
     * Does the same work as onLocationChanged for the Google location API, but uses isFirst
     * instead of a null check. On its first fix it adds a new marker and overwrites any marker
     * already stored in locaMarker.
     */
    public class MyLocationListener implements com.google.android.gms.location.LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if(gooMap != null){
                gooMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude())));
                mLatitude = location.getLatitude();
                mLongtitude = location.getLongitude();
                if(isFirst){
                    locaMarker = gooMap.addMarker(new MarkerOptions()
                            .position(new LatLng(location.getLatitude(),location.getLongitude()))
                            .icon(locIcon));
                    locaMarker.setTitle("this is my place");
                    isFirst = false;
                }else{
                    locaMarker.setPosition(new LatLng(location.getLatitude(),location.getLongitude()));
                }
            }
        }
    }
}

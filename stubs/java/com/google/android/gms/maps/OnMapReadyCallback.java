// Stand-in for Google Play services (a host service with a map renderer; not served for this code):
// told when a GoogleMap is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

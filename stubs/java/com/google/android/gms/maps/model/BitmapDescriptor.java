// Stand-in for Google Play services (a host service with a map renderer; not served for this code):
// names an image for a marker; nothing is decoded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}

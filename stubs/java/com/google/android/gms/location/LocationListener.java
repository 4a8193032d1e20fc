// Stand-in for Google Play services (a host service with a map renderer; not served for this code):
// the fused-location listener interface.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

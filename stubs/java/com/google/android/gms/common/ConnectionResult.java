// Stand-in for Google Play services (a host service with a map renderer; not served for this code):
// the outcome of a connection to the service.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}

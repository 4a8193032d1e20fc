package com.peltenix.camthreehundred.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.peltenix.camthreehundred.base.MainApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connections to the camera. The camera's Wi-Fi has no internet, so the app binds itself to it
 * while it talks to the camera and unbinds for the map.
 */
public class NetworkUtil {

    /** The phone's Wi-Fi network, found by setProcessDefaultNetwork(1); null until then. */
    public static Network sWifiNetwork;

    /**
     * A plain HTTP connection (the process is bound to Wi-Fi by setProcessDefaultNetwork).
     */
    public static HttpURLConnection openUrlConnectionThroughWifi(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * 1 binds the process to the Wi-Fi network, 0 gives it back to the system's default network.
     */
    public static void setProcessDefaultNetwork(int type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || MainApplication.getApplication() == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = null;
        if (type == 1) {
            for (Network candidate : cm.getAllNetworks()) {
                NetworkInfo info = cm.getNetworkInfo(candidate);
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    sWifiNetwork = candidate;
                }
            }
            network = sWifiNetwork;
            if (network == null) {
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }
}

package com.peltenix.camthreehundred.tool;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin layer over WifiManager for the camera connection: saved networks, scan results, removal
 * and the Wi-Fi switch. SSIDs are compared without quotes and spaces, the way BaseAct does.
 */
public class WifiHelper {

    private static WifiHelper sInstance;
    private final WifiManager mWifiManager;

    private WifiHelper(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WifiHelper(context);
        }
        return sInstance;
    }

    private static String normalize(String ssid) {
        if (ssid == null) {
            return "";
        }
        return ssid.replace("\"", "").replace(" ", "");
    }

    /**
     * Returns the saved configuration of this SSID, or null when the phone has none.
     */
    public WifiConfiguration isWifiConfigurationSaved(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        String wanted = normalize(ssid);
        for (WifiConfiguration config : configs) {
            if (wanted.equals(normalize(config.SSID))) {
                return config;
            }
        }
        return null;
    }

    /**
     * Joins a saved network.
     */
    public boolean connected(WifiConfiguration config) {
        if (config == null) {
            return false;
        }
        boolean ok = mWifiManager.enableNetwork(config.networkId, true);
        mWifiManager.reconnect();
        return ok;
    }

    /**
     * Saves the network with this key (WPA), or as an open network when the key is null, and
     * returns its configuration, or null when the phone refuses it.
     */
    public WifiConfiguration addNetWork(String ssid, String key) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid.replace("\"", "") + "\"";
        if (key == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + key + "\"";
        }
        config.networkId = mWifiManager.addNetwork(config);
        return config.networkId == -1 ? null : config;
    }

    /**
     * Scan results whose SSID starts with the prefix (an empty prefix gives all of them).
     */
    public List<ScanResult> getSpecifiedSSIDList(String prefix) {
        List<ScanResult> list = new ArrayList<>();
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results == null) {
            return list;
        }
        String start = normalize(prefix);
        for (ScanResult result : results) {
            if (!TextUtils.isEmpty(result.SSID) && normalize(result.SSID).startsWith(start)) {
                list.add(result);
            }
        }
        return list;
    }

    /**
     * Forgets the saved network of this SSID, if there is one.
     */
    public boolean removeSavedNetWork(String ssid) {
        WifiConfiguration config = isWifiConfigurationSaved(ssid);
        if (config == null) {
            return false;
        }
        return remoteNetWork(config.networkId);
    }

    /**
     * Forgets the network with this id.
     */
    public boolean remoteNetWork(int networkId) {
        boolean removed = mWifiManager.removeNetwork(networkId);
        mWifiManager.saveConfiguration();
        return removed;
    }

    public boolean startScan() {
        return mWifiManager.startScan();
    }

    public boolean isWifiClosed() {
        int state = mWifiManager.getWifiState();
        return state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING;
    }

    public void openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public WifiInfo getWifiConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }
}

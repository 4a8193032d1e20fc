package com.peltenix.camthreehundred.mdc;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.peltenix.camthreehundred.util.Communs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for the camera's status reports. The camera sends each report as one UDP datagram to
 * PORT (broadcast on its network): UTF-8 text of key=value lines, e.g.
 * <pre>
 * ip=192.72.1.1
 * hotspot_ip=192.72.1.1       (the camera's address: 192.72.1.1 as access point, else on the phone's hotspot)
 * mode=VIDEO
 * recording=YES
 * file=/SD/Photo/F/FILE0102-120000F.JPG
 * </pre>
 * plus record_status=1|0, ldws=LEFT|RIGHT, fcws=ALARM and sag=ALARM when the camera has them.
 * Every started sniffer gets every report on one shared listening thread; it only listens.
 */
public class CameraSniffer {
    private static final String TAG = "CameraSniffer";
    /** UDP port of the camera's status reports. */
    public static final int PORT = 49132;

    private static final List<CameraSniffer> sStarted = new CopyOnWriteArrayList<CameraSniffer>();
    private static Thread sListener;

    private final WifiManager mWifiManager;
    private volatile CameraPeeker mPeeker;
    private volatile String mCameraIp;

    public CameraSniffer(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    public void SetPeeker(CameraPeeker peeker) {
        mPeeker = peeker;
    }

    public String getCameraIp() {
        return mCameraIp;
    }

    public void setCameraIp(String ip) {
        mCameraIp = ip;
    }

    /**
     * Starts handing reports to this sniffer's peeker. The listening thread is shared and started
     * on the first call; it is a daemon thread.
     */
    public void start() {
        if (!sStarted.contains(this)) {
            sStarted.add(this);
        }
        synchronized (CameraSniffer.class) {
            if (sListener == null) {
                sListener = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listen(mWifiManager);
                    }
                }, TAG);
                sListener.setDaemon(true);
                sListener.start();
            }
        }
    }

    private static void listen(WifiManager wifiManager) {
        WifiManager.MulticastLock lock = null;
        DatagramSocket socket = null;
        try {
            // Wi-Fi drivers may drop broadcast datagrams unless a multicast lock is held.
            if (wifiManager != null) {
                lock = wifiManager.createMulticastLock(TAG);
                lock.setReferenceCounted(false);
                lock.acquire();
            }
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String report = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                if (getHotspot_CameraIP(report) != null) {
                    Communs.STATION_IP = report;
                }
                for (CameraSniffer sniffer : sStarted) {
                    CameraPeeker peeker = sniffer.mPeeker;
                    if (peeker != null) {
                        peeker.Update(report);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "listening stopped: " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
            synchronized (CameraSniffer.class) {
                sListener = null;
            }
        }
    }

    /** The value of the report's line "key=...", or null. */
    private static String item(String report, String key) {
        if (report == null) {
            return null;
        }
        for (String line : report.split("\n")) {
            line = line.trim();
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** The camera's address: 192.72.1.1 as access point, else its address on the phone's hotspot. */
    public static String getHotspot_CameraIP(String report) {
        return item(report, "hotspot_ip");
    }

    /** The camera's address on its network. */
    public static String GetIpAddr(String report) {
        return item(report, "ip");
    }

    /** The newest file the camera made, a path like /SD/Photo/F/A.JPG. */
    public static String GetshortFileUrl(String report) {
        return item(report, "file");
    }

    /** VIDEO, CAMERA, BURST, TIMELAPSE... */
    public static String GetUIMode(String report) {
        return item(report, "mode");
    }

    /** YES or NO. */
    public static String GetRecording(String report) {
        return item(report, "recording");
    }

    /** 1 or 0. */
    public static String getRecordStatu(String report) {
        return item(report, "record_status");
    }

    /** LEFT or RIGHT: lane departure warning. */
    public static String GetLdwsState(String report) {
        return item(report, "ldws");
    }

    /** ALARM: forward collision warning. */
    public static String GetFcwsState(String report) {
        return item(report, "fcws");
    }

    /** ALARM: stop-and-go alarm. */
    public static String GetSagState(String report) {
        return item(report, "sag");
    }
}

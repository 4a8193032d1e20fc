package com.peltenix.camthreehundred.tool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.peltenix.camthreehundred.util.Communs;

/**
 * Turns the screen with the phone while enabled. The accelerometer tells which way is down: a
 * phone held upright gives portrait, one lying on its left or right side gives landscape or
 * reverse landscape. Landscape is only requested while a camera is connected (Communs.CLICK_LOGIN)
 * and portrait is not forced (Communs.ISPORTIONT); otherwise the screen goes back to portrait.
 */
public class MySensorHelper implements SensorEventListener {

    /** m/s^2 along an axis before the phone counts as turned that way; about 45 degrees. */
    private static final float THRESHOLD = 6.9f;

    private final Activity mActivity;
    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private boolean mEnabled;

    public MySensorHelper(Activity activity) {
        mActivity = activity;
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void enable() {
        if (!mEnabled && mSensor != null) {
            mEnabled = mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void disable() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mEnabled = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!mEnabled) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        int orientation;
        if (y > THRESHOLD && Math.abs(y) > Math.abs(x)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (x > THRESHOLD && Math.abs(x) > Math.abs(y)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (x < -THRESHOLD && Math.abs(x) > Math.abs(y)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            // Flat, upside down or in between: keep the current orientation.
            return;
        }
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && (!Communs.CLICK_LOGIN || Communs.ISPORTIONT)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if (mActivity.getRequestedOrientation() != orientation) {
            mActivity.setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

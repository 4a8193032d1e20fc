package com.peltenix.camthreehundred;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.CameraStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the camera stand-in and points the app's HTTP at it through the JVM proxy setting. */
public abstract class AppTestBase {
    protected static CameraStandIn camera;

    @BeforeClass
    public static void startCamera() throws Exception {
        camera = CameraStandIn.start(0, null);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(camera.port()));
    }

    @AfterClass
    public static void stopCamera() {
        camera.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 15 s. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}

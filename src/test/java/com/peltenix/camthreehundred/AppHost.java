/*
 * Runs the app's launch under Robolectric: start() builds the splash screen, runs the main looper
 * until it finishes, builds the activity it launched from the recorded intent and prints each
 * screen's visible text. print and walk go through the view tree depth first, so the output
 * follows layout order.
 */
package com.peltenix.camthreehundred;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltenix.camthreehundred.act.MainActivity;
import com.peltenix.camthreehundred.act.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: brings up the camera stand-in, starts the launcher activity under
 * Robolectric, follows it to the first screen and prints what that screen shows.
 * Run with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("camera stand-in on 127.0.0.1:" + camera.port());
        final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        print("SplashActivity", splash.getWindow().getDecorView());
        // The splash screen finishes on its own timer; waitUntil advances the looper clock in 100
        // ms steps and fails the test after 15 s.
        waitUntil(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        print("MainActivity", main.getWindow().getDecorView());
    }

    private static void print(String screen, View root) {
        System.out.println("== " + screen);
        walk(root);
    }

    private static void walk(View v) {
        // An invisible or gone view is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text wins over a content description: a view with non-empty text prints only its text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        } else if (v.getContentDescription() != null) {
            System.out.println("  " + v.getClass().getSimpleName() + " [" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}

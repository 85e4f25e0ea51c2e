/*
 * Runs the app from its launcher activity against WebServiceStandIn and reports each screen it
 * reaches, as a start command rather than a check. The launcher intent's class is loaded by name
 * and built with Robolectric. Each following screen is found by polling for the intent the current
 * activity started, then built and shown the same way. show prints the visible texts and writes a
 * PNG under target/; on the welcome screen the first visible button is pressed to reach the next
 * screen.
 */
package com.telrelix.SplashAutoWash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.web.WebServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the web-service stand-in, launches the manifest's launcher activity the way
 * Android would, lets the loading finish, prints the texts of each screen reached and writes a PNG of it under
 * target/. On the welcome screen it then presses Get Started and shows the screen that follows.
 * -Dstandin.data=stubs/data/network.json starts with the network-app data set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The data file comes from the standin.data property, or the default data set when it is
        // unset.
        WebServiceStandIn.start(System.getProperty("standin.data", WebServiceStandIn.DEFAULT_DATA_FILE));
        AppTestSupport.online();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        show(activity);
        // Follows at most three further screens; a screen that starts nothing within the wait ends
        // the loop early.
        for (int screen = 1; screen <= 3; screen++) {
            Intent next = waitForNextActivity(activity);
            if (next == null) {
                break;
            }
            activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            AppTestSupport.idle(100);
            show(activity);
            Button getStarted = findButton(activity.getWindow().getDecorView());
            // Only on the welcome screen is the first visible button pressed.
            if (activity.getClass().getSimpleName().equals("WelcomeActivity") && getStarted != null) {
                System.out.println("Pressing [" + getStarted.getText() + "]");
                getStarted.performClick();
            }
        }
        WebServiceStandIn.stop();
    }

    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about ten seconds, each running the main looper's posted
        // work first.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== Screen: " + activity.getClass().getSimpleName() + " ===");
        printTexts(root);
        // Sizes are raised to at least 1 because a bitmap cannot have a zero dimension, which a
        // view not yet laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        String file = "target/start-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot written to " + file);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Searches depth-first and returns the first visible button in child order; an invisible
     * parent does not stop the search of its children.
     */
    private static Button findButton(View view) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}

/*
 * Runs as a JUnit test under Robolectric with native graphics, so the drawn picture has real
 * pixels. start builds SplashActivity, then keeps running the main looper until the current
 * activity starts another, and builds that one from its intent. It stops after five hops or when
 * nothing starts within 10 seconds. The resting screen's visible texts are printed depth first,
 * and its decor view is drawn into an ARGB bitmap saved as PNG.
 */
package com.evdelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelio.android.ui.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the phone app as Android does, against the replacement server: the application, then the
 * launcher activity and each screen it opens in turn. Prints the texts of the screen it ends on and
 * writes a picture of it to target/phone-start.png. The host's part only, run by the README's start
 * command, not by the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneAppStart extends ServerTestCase {

    @Test
    public void start() throws IOException {
        // Called before any activity is built.
        startService();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Follows the screens the app opens until it rests on one.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = waitForNextScreen(screen);
            // null means nothing was started in time, so the current screen is the resting one;
            // after five hops the last one built is used.
            if (next == null) {
                break;
            }
            // classOf reads the intent's component, so only intents naming an explicit activity
            // class can be followed.
            screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // Uses the size the decor view was given in layout during setup.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the target folder must
        // already exist for the stream to open.
        File file = new File("target/phone-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen the activity opens within 10 s, or null. */
    private static Intent waitForNextScreen(Activity activity) {
        // The deadline is wall-clock time. Each pass runs pending main-thread work, checks for a
        // started activity, and sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if no screen had come.
                return null;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped; buttons and edit fields print too, as they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

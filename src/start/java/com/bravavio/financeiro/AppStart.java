/*
 * Runs the real MainActivity under Robolectric as a scripted session driven by system properties.
 * It prepares the device and local service through Host, then runs each step, and lets the app
 * settle after every step by letting Host.until run out. The end result is a PNG of the last
 * screen.
 */
package com.bravavio.financeiro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the real MainActivity under Robolectric with the stand-ins, from no saved data. Each
 * step of -Dsteps (separated by ';') taps the text shown, or types into a field ("hint=value");
 * after each the screen's texts are printed, and the last screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        Host.device(RuntimeEnvironment.getApplication());
        Host.service();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        app.windowFocusChanged(true);
        // The condition is always false, so this simply runs the app for 500 ms before the first
        // screen is printed.
        Host.until(app, () -> false, 500);
        print("início", activity);
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            int equals = step.indexOf('=');
            // A step is typed only when '=' appears after the first character. "Valor=200" fills
            // the field with hint "Valor", while "=x" is tapped as the text "=x".
            if (equals > 0) Host.type(activity, step.substring(0, equals), step.substring(equals + 1));
            else Host.tap(activity, step);
            // Each step waits the whole -Dwait time, 3000 ms by default, since the condition never
            // becomes true.
            Host.until(app, () -> false, Long.getLong("wait", 3000));
            print(step, activity);
        }
        View screen = activity.getWindow().getDecorView();
        // Both sides are at least 1 px, because a bitmap cannot be created with zero width or
        // height when the window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A showing dialog has its own window, so it is drawn onto the same canvas over the
        // activity.
        if (Host.screen(activity) != screen) Host.screen(activity).draw(canvas);
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("tela: target/screen.png");
    }

    private static void print(String step, MainActivity activity) {
        System.out.println("== " + step);
        for (String text : Host.texts(Host.screen(activity))) System.out.println("  " + text);
    }
}

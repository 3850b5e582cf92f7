/*
 * Lets a JVM test act as the device, the network side and the user of the app. device and service
 * run first to set up the keystore provider, the boot count and a local HTTPS service. until then
 * drives the main looper and browse on a 20 ms poll, while texts, screen, find, tap and type read
 * and operate the view tree the way a user sees it. The only shared state is the service process
 * started in this JVM.
 */
package com.bravavio.financeiro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import keystore.standin.AndroidKeyStoreProvider;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part in a run under Robolectric: the device services the app expects (Android
 * Keystore stand-in, boot count), the stand-in service process, and the browser's part (the URL
 * the app opens is answered by the stand-in and its app link handed back to the activity).
 */
public final class Host {
    /**
     * This holds only a process that this JVM started. When another run is already listening, it
     * stays null.
     */
    private static Process service;

    private Host() {
    }

    /** Device part: the keystore and the boot count a device has. */
    public static void device(Application app) {
        AndroidKeyStoreProvider.install();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    }

    /** Starts the stand-in for service.example and billing.example once, unless one listens. */
    public static synchronized void service() throws Exception {
        // Any listener on local port 443 counts as the service already running, and nothing is
        // started.
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return;
        } catch (Exception notListening) {
            // Started below.
        }
        // Runs the service's single Java source file with the current JDK. Its error output is
        // merged into its standard output, so both are read below.
        service = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/service/ServiceStandIn.java").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(service.getInputStream()));
        // Blocks until a line starting with "ready", echoing earlier lines. If the process exits
        // first, the loop ends at end of stream and the method returns anyway.
        for (String line = out.readLine(); line != null && !line.startsWith("ready"); line = out.readLine()) {
            System.out.println("service: " + line);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
    }

    /** Browser part: answers each https URL the app opened and delivers the returned link. */
    public static boolean browse(ActivityController<? extends Activity> controller) throws Exception {
        Application app = controller.get().getApplication();
        boolean delivered = false;
        // This drains every started activity. Intents that are not a view of a service page are
        // consumed and dropped.
        for (Intent opened = shadowOf(app).getNextStartedActivity(); opened != null;
                opened = shadowOf(app).getNextStartedActivity()) {
            if (!Intent.ACTION_VIEW.equals(opened.getAction()) || opened.getData() == null
                    || !opened.getDataString().startsWith("https://service.example/")) continue;
            // A '#' becomes '&' because the fragment is never sent over HTTP, and this way its
            // parameters reach the server as query parameters.
            HttpURLConnection page = (HttpURLConnection) new URL(opened.getDataString().replace('#', '&')).openConnection();
            // Redirects are not followed, because the app link is taken from the Location header
            // and handed to the activity as a new intent.
            page.setInstanceFollowRedirects(false);
            String link = page.getHeaderField("Location");
            page.disconnect();
            if (link == null) continue;
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            delivered = true;
        }
        return delivered;
    }

    /** Runs the main looper, the browser and the app's threads until the condition holds. */
    public static boolean until(ActivityController<? extends Activity> controller, BooleanSupplier done, long millis)
            throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            browse(controller);
            if (done.getAsBoolean()) return true;
            // The 20 ms pause gives background threads and the service time to answer between
            // checks.
            Thread.sleep(20);
        }
        // After the deadline, the looper is run once more and the condition is checked a final
        // time. With a condition that is always false, until is just a timed run.
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** The texts the screen shows, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Invisible and gone views hide their whole subtree, matching what the user cannot see.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Order is depth-first with a parent before its children, and only non-empty texts are
        // added.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** What the user sees on top: the showing dialog, or else the activity's window. */
    public static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked. If it was dismissed, the activity's window is
        // the top.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** On screen: in the showing dialog or in the activity behind it. */
    public static boolean shows(Activity activity, String text) {
        // The activity is also searched, because a text behind a showing dialog still counts as on
        // screen here.
        return texts(screen(activity)).contains(text) || texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The visible view showing this text, or the field with this hint. */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A view matches by exact text, or, for an EditText, by exact hint. The first match in
        // depth-first order wins.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || view instanceof EditText && ((TextView) view).getHint() != null
                && text.equals(((TextView) view).getHint().toString()))) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps once the screen has settled, as a user does (a dialog's buttons are wired when it shows). */
    public static void tap(Activity activity, String text) {
        // Pending work is run first so that a dialog that just opened has its buttons wired before
        // the tap.
        ShadowLooper.idleMainLooper();
        TextView view = find(screen(activity), text);
        if (view == null) throw new AssertionError("Não está na tela: " + text + " em " + texts(screen(activity)));
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void type(Activity activity, String hint, String value) {
        ShadowLooper.idleMainLooper();
        TextView view = find(screen(activity), hint);
        if (view == null) throw new AssertionError("Campo ausente: " + hint);
        // Text is set without running the looper afterwards, so watchers react on the next idle.
        view.setText(value);
    }
}

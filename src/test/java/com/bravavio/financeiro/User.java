/*
 * Drives the app as a person would. start() prepares the device and resets the billing service,
 * signUp() and profile() walk the sign-in and plan screens, and onboarded() skips the wizard by
 * completing setup directly. The form helpers find a control by the label drawn before it in the
 * same parent, falling back to views whose content description holds the text.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A new user of the app, through its own screens and the service stand-in. */
final class User {
    private User() {
    }

    /** The app at its first screen, on a device with the stand-ins and an unregistered user. */
    static ActivityController<MainActivity> start() throws Exception {
        Host.device(RuntimeEnvironment.getApplication());
        Host.service();
        // Clears what the billing service remembers from earlier tests, so every test begins with
        // an unregistered account.
        post("https://billing.example/test/reset", "{}");
        // A new process: no store operation that an earlier test left unfinished is under way.
        PlayBillingBridge.busy.set(false);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void post(String url, String body) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
        request.setRequestMethod("POST");
        request.setDoOutput(true);
        try (OutputStream out = request.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        // Any answer other than 200 fails the calling test here, instead of later on a missing
        // account or plan.
        assertTrue(request.getResponseCode() == 200);
        request.disconnect();
    }

    /** Signs in, fills the profile and chooses Basic, which leads into onboarding. */
    static void signUp(ActivityController<MainActivity> app) throws Exception {
        MainActivity a = app.get();
        Host.tap(a, "Já tenho conta");
        profile(app);
        Host.tap(a, "Começar no Basic");
        // Sign-up counts as done only when the activity's onboarding field is set, not when some
        // text appears.
        assertTrue(Host.until(app, () -> a.onboarding != null, 20000));
    }

    /** Fills the profile the sign-in asks for and goes on to the plans. */
    static void profile(ActivityController<MainActivity> app) throws Exception {
        MainActivity a = app.get();
        assertTrue(Host.until(app, () -> Host.shows(a, "Como posso te chamar?"), 20000));
        Host.type(a, "Seu nome", "Ana Souza");
        Host.type(a, "Celular com DDD", "11987654321");
        Host.tap(a, "Escolher meu plano");
        assertTrue(Host.until(app, () -> Host.shows(a, "Começar no Basic"), 20000));
    }

    /** Signs up and finishes onboarding as the wizard's last step does, with what it was given. */
    static void onboarded(ActivityController<MainActivity> app, JSONObject entries) throws Exception {
        signUp(app);
        MainActivity a = app.get();
        // Starts from the draft the wizard would build for the current state, so completeSetup
        // receives the same shape it gets after the wizard's last step.
        JSONObject draft = Onboarding.blankDraft(a.state);
        Engine.put(draft, "name", "Ana Souza");
        Engine.put(draft, "email", "cliente@service.example");
        Engine.put(draft, "phone", "11987654321");
        // With null, the draft's entries stay as blankDraft left them.
        if (entries != null) Engine.put(draft, "entries", entries);
        a.state = SecureStore.completeSetup(a, draft, "manual");
        // Clearing onboarding and calling render is what moves the screen on to the overview
        // awaited below.
        a.onboarding = null;
        a.render();
        assertTrue(Host.until(app, () -> Host.shows(a, "Visão geral"), 10000));
    }

    /** Types into the form field drawn under (or described by) this label. */
    static void fill(Activity a, String label, String value) {
        ((EditText) under(a, label, EditText.class)).setText(value);
    }

    /** Picks the option showing this text in the list drawn under (or described by) this label. */
    static void choose(Activity a, String label, String option) {
        Spinner list = (Spinner) under(a, label, Spinner.class);
        // Every matching position is selected in turn without breaking, so the last option
        // containing the text wins; the assert then fails if none matched.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i).toString().contains(option)) list.setSelection(i);
        assertTrue(list.getSelectedItem().toString().contains(option));
    }

    /** The control drawn under this label in the app's forms. */
    static View field(Activity a, String label) {
        return under(a, label, View.class);
    }

    private static View under(Activity a, String label, Class<?> kind) {
        View found = Host.find(Host.screen(a), label);
        if (found == null) {
            ArrayList<View> described = new ArrayList<>();
            Host.screen(a).findViewsWithText(described, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            // Used only when no view shows the label as text; the first described view of the
            // wanted kind is returned.
            for (View view : described) if (kind.isInstance(view)) return view;
            throw new AssertionError("Não está na tela: " + label);
        }
        // The control is the first later sibling of the wanted kind in the label's parent, so a
        // label and its field must share a parent in that order.
        ViewGroup form = (ViewGroup) found.getParent();
        for (int i = form.indexOfChild(found) + 1; i < form.getChildCount(); i++)
            if (kind.isInstance(form.getChildAt(i))) return form.getChildAt(i);
        throw new AssertionError("Campo ausente: " + label);
    }

    /** Taps the view whose accessibility description contains this text, as a touch-only control is. */
    static void tapDescribed(Activity a, String description) {
        ArrayList<View> found = new ArrayList<>();
        Host.screen(a).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) throw new AssertionError("Não está na tela: " + description);
        // Only the first view whose description contains the text is clicked, so a description
        // matching several views taps whichever the search meets first.
        found.get(0).performClick();
    }

    /** Plus for the signed-in account through the stand-in's test call, read by the app's own status refresh. */
    static void plus(ActivityController<MainActivity> app) throws Exception {
        post("https://billing.example/test/entitle", "{\"account\": \"cliente@service.example\", \"plan\": \"plus\"}");
        // Waits for any status refresh already running to end before forcing a new one, then waits
        // until that refresh reports Plus and has finished.
        assertTrue(Host.until(app, () -> !Plans.busy.get(), 20000));
        Plans.refresh(app.get(), true);
        assertTrue(Host.until(app, () -> Plans.plus(app.get()) && !Plans.busy.get(), 20000));
    }

    /** Picks this option in the showing dropdown that offers it. */
    static boolean choose(View view, String option) {
        if (view instanceof Spinner) {
            Spinner list = (Spinner) view;
            // Unlike the Activity overload, the option must equal the item's text exactly,
            // children are searched depth-first, and the first match ends the search.
            for (int i = 0; i < list.getCount(); i++) if (option.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.setSelection(i);
                return true;
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (choose(((ViewGroup) view).getChildAt(i), option)) return true;
        return false;
    }
}

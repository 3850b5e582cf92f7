/*
 * Gates the app behind a verified login, handles the login callback link and draws the public
 * welcome screen. The verified identity is kept in secure storage under a fixed slot. required
 * reads it back through identity and also needs an attached plan account. consume validates the
 * callback, stores the identity, refreshes plans, clears the pending marker and reloads the app
 * state. show offers the login and sign-up entry points.
 */
package com.bravavio.financeiro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Tela pública e callback do login. */
final class SetupLogin {
    private static final String PENDING = "setup_login_pending";
    private static final String SLOT = "setup_identity";
    private static final AtomicBoolean preparing = new AtomicBoolean();
    private static final int CREAM = 0xfff7f3e8;
    private static final int INK = 0xff10392b;
    private static final int GREEN = 0xff538b42;

    /**
     * Returns null when nothing is stored, the text is not valid JSON or the read throws, so
     * callers treat all of these as logged out.
     */
    static JSONObject identity(Context context) {
        try {
            String stored = SecureStore.read(context, SLOT);
            return stored == null ? null : new JSONObject(stored);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Login is required unless the identity's mode is exactly "verified" and a plan account
     * exists.
     */
    static boolean required(MainActivity activity) {
        JSONObject identity = identity(activity);
        return identity == null || !"verified".equals(identity.optString("mode"))
                || Plans.account(activity) == null;
    }

    static void consume(MainActivity activity) {
        Intent intent = activity.getIntent();
        Uri uri = intent == null ? null : intent.getData();
        // Only VIEW intents with the app's own scheme and host "login" are handled; anything else
        // is left on the intent.
        if (uri == null
                || !Intent.ACTION_VIEW.equals(intent.getAction())
                || !AccountGate.scheme(activity).equals(uri.getScheme())
                || !"login".equals(uri.getHost())) return;
        // Data is cleared before processing, so a later call with the same intent returns at the
        // null check instead of reusing the link.
        intent.setData(null);
        // A callback without a query has nothing to verify and is dropped silently.
        if (uri.getEncodedQuery() == null) return;
        try {
            JSONObject verified = DevicePairing.openLogin(activity,
                    ActivationLink.envelope(uri.toString(), "login",
                            AccountGate.scheme(activity)));
            // The account is attached separately and then removed, so the stored identity never
            // carries it.
            if (verified.optJSONObject("account") != null) {
                Plans.attachVerifiedAccount(activity, verified.getJSONObject("account"));
            }
            verified.remove("account");
            SecureStore.write(activity, SLOT, verified.toString());
            Plans.refresh(activity, true);
            SecureStore.remove(activity, PENDING);
            activity.onboarding = null;
            // State is reloaded from secure storage, or replaced with a blank state, so the
            // screens reflect the newly logged-in data.
            String stored = SecureStore.loadState(activity);
            activity.state = stored == null ? Engine.blank() : new JSONObject(stored);
        } catch (Exception ignored) {
            activity.toast("O login expirou ou não pertence a este aparelho. Tente novamente pelo botão Google.");
        }
    }

    static void show(MainActivity activity) {
        LinearLayout content = AccountGate.screen(activity,
                "Suas finanças em um só lugar",
                "Organize o presente. Enxergue os próximos passos. O BUG te acompanha em cada aba.");
        LinearLayout preview = activity.card(content, MainActivity.SOFT, 18);
        activity.addText(preview, "SEU DINHEIRO NO RADAR", 11, MainActivity.FOREST, true);
        activity.addText(preview, "Entradas  ·  Contas  ·  Cartões", 17, MainActivity.INK, true);
        activity.addText(preview, "Um resumo claro para cuidar do mês e planejar o que vem depois.", 13, MainActivity.MUTED, false);
        activity.space(content, 24);
        // The mode string "login" or "cadastro" selects which flow AccountGate.start opens.
        content.addView(activity.button("Já tenho conta", false, () -> AccountGate.start(activity, "login")));
        activity.space(content, 12);
        content.addView(activity.button("Cadastrar", true, () -> AccountGate.start(activity, "cadastro")));
        activity.space(content, 16);
        activity.addText(content, "Entre com o Google ou com e-mail e senha. Todo acesso exige cadastro e e-mail confirmado.", 12, MainActivity.MUTED, false);
        AppTheme.version(activity, activity.root);
    }
}

/*
 * Gates the account flow on a locally saved server status and builds the screens that take a
 * signed-in user from access confirmation to profile completion and plan choice. show checks setup
 * login, then the lease, then the profile, and stops at the first step not yet satisfied. Network
 * work runs on background threads and reports back through runOnUiThread. send also uses
 * Plans.busy so only one registration request runs at a time.
 */
package com.bravavio.financeiro;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class AccountGate {
    static boolean admin(Context context) { return context.getPackageName().endsWith(".admin"); }
    static String scheme(Context context) { return admin(context) ? "bravavio-admin" : "bravavio"; }

    /**
     * The status counts only when an account exists, PlanAccess accepts it and it was saved during
     * the current boot. The boot check matters because SystemClock.elapsedRealtime restarts from
     * zero at each boot, so a stamp from an earlier boot cannot be compared with the present
     * clock.
     */
    static boolean lease(Context c) {
        JSONObject s = Plans.status(c);
        if (Plans.account(c) == null || s == null || !PlanAccess.valid(s) ||
                s.optInt("boot", -1) != Plans.boot(c)) return false;
        // A missing stamp defaults to Long.MAX_VALUE, which makes the age negative and so
        // rejected. Example: saved at 1,000,000 ms and now 90,000,000 ms gives 89,000,000 ms, over
        // the 86,400,000 ms (24 hours) limit, so the lease has lapsed.
        long age = SystemClock.elapsedRealtime() - s.optLong("elapsed", Long.MAX_VALUE);
        return age >= 0 && age < 86_400_000L;
    }

    /**
     * Ready means a live lease plus a complete profile and a chosen plan. The comparison with
     * "null" keeps a JSON null under selectedPlan from counting as a choice. A missing status is
     * caught by lease, which returns false first.
     */
    static boolean ready(Context c) {
        JSONObject s = Plans.status(c);
        return lease(c) && s.optJSONObject("profile") != null && s.optJSONObject("profile").optBoolean("complete") &&
                !s.optString("selectedPlan").isEmpty() && !s.optString("selectedPlan").equals("null");
    }

    static void start(MainActivity a, String mode) {
        a.toast("Abrindo sua conta Bravavio…");
        new Thread(() -> {
            try {
                JSONObject payload = DevicePairing.prepareLogin(a);
                // Inserts the mode as a query parameter just before the fragment, so .../conta#abc
                // becomes .../conta?modo=login#abc. A URL without "/conta#" opens unchanged, and a
                // missing url key throws and ends in the error toast.
                String url = payload.getString("url").replace("/conta#", "/conta?modo=" + mode + "#");
                a.runOnUiThread(() -> a.openProvider(url));
            } catch (Exception e) {
                a.runOnUiThread(() -> a.toast("Não foi possível preparar o acesso. Tente novamente."));
            }
        }, "bravavio-account").start();
    }

    static android.widget.LinearLayout screen(MainActivity a, String title, String body) {
        android.widget.LinearLayout root = a.col();
        // The new root is registered on the activity, and setContentView then replaces whatever
        // was shown, so each call discards the previous screen.
        a.root = root;
        root.setBackgroundColor(AppTheme.background(MainActivity.BG));
        root.setFitsSystemWindows(true);
        ScrollView scroll = new ScrollView(a);
        android.widget.LinearLayout wrap = a.col();
        wrap.setPadding(a.dp(22), a.dp(28), a.dp(22), a.dp(30));
        scroll.addView(wrap);
        root.addView(scroll, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        a.setContentView(root);
        a.addText(wrap, admin(a) ? "BRAVAVIO · ADMIN" : "BRAVAVIO", 13, MainActivity.FOREST, true);
        wrap.addView(new BugTeacher(a), new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(155)));
        a.addText(wrap, title, 29, MainActivity.INK, true);
        a.space(wrap, 12);
        a.addText(wrap, body, 14, MainActivity.MUTED, false);
        a.space(wrap, 22);
        return wrap;
    }

    static void show(MainActivity a) {
        if (SetupLogin.required(a)) { SetupLogin.show(a); return; }
        if (!lease(a)) {
            android.widget.LinearLayout c = screen(a, "Vamos confirmar seu acesso",
                    "Conecte-se para validar sua conta. Seus dados financeiros permanecem protegidos neste aparelho.");
            a.addText(c, Plans.busy.get() ? "Conferindo conta…" : Plans.message, 13, MainActivity.MUTED, false);
            // Retry asks for a forced refresh and redraws at once. The message line then shows the
            // busy text or Plans.message, depending on Plans.busy at that moment.
            c.addView(a.button("Tentar novamente", true, () -> { Plans.refresh(a, true); a.render(); }));
            c.addView(a.link("Entrar novamente", () -> start(a, "login")));
            // Each time this screen is shown it also requests a non-forced refresh, after its
            // views are built.
            Plans.refresh(a, false);
            return;
        }
        // Read after the lease check: the status may be saved on the refresh thread in between.
        JSONObject s = Plans.status(a);
        JSONObject p = s.optJSONObject("profile");
        // A complete profile goes straight to a freshly built plan screen. Otherwise the form
        // below is prefilled from any partial profile in the status, with empty fields when there
        // is none.
        if (p != null && p.optBoolean("complete")) { plans(a, true); return; }
        android.widget.LinearLayout c = screen(a, "Como posso te chamar?",
                "Seu e-mail já está confirmado. Informe seu nome e telefone com DDD para completar o cadastro.");
        EditText name = new EditText(a), phone = new EditText(a);
        name.setHint("Seu nome"); name.setText(p == null ? "" : p.optString("name"));
        phone.setHint("Celular com DDD"); phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setText(p == null ? "" : p.optString("phone"));
        c.addView(name); c.addView(phone);
        a.space(c, 16);
        a.addText(c, p == null ? "" : p.optString("email"), 12, MainActivity.MUTED, false);
        a.addText(c, "O telefone é obrigatório. A verificação de acesso é feita pelo e-mail; WhatsApp ainda não está disponível.", 11, MainActivity.MUTED, false);
        c.addView(a.button("Escolher meu plano", true, () -> {
            String n = name.getText().toString().trim(), ph = phone.getText().toString().trim();
            // The trimmed name needs at least two characters and the phone must pass
            // Onboarding.phone. Otherwise nothing is sent and only a toast appears.
            if (n.length() < 2 || !Onboarding.phone(ph)) { a.toast("Preencha seu nome e um telefone válido com DDD."); return; }
            send(a, "profile", Engine.obj("name", n, "phone", ph));
        }));
    }

    static void send(MainActivity a, String op, JSONObject payload) {
        // A tap while Plans.busy is already set is dropped without feedback.
        if (!Plans.busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            // The fresh status is saved and the message cleared only when both requests succeed.
            // If the operation throws, the status request is skipped and the exception text
            // becomes the message shown in the toast.
            try { Plans.request(a, op, payload); Plans.save(a, Plans.request(a, "status", null)); Plans.message = ""; }
            catch (Exception e) { Plans.message = e.getMessage(); a.runOnUiThread(() -> a.toast(Plans.message)); }
            finally { Plans.busy.set(false); a.runOnUiThread(() -> { if (!a.isFinishing()) a.render(); }); }
        }, "bravavio-registration").start();
    }

    static void select(MainActivity a, String planId) {
        // Plus goes to the store purchase only when the user lacks it and the status enables
        // payments. With payments off, the dialog can only start the free plan. A user who already
        // has Plus falls through to a plain select-plan request.
        if (planId.equals("plus") && !Plans.plus(a)) {
            JSONObject status = Plans.status(a);
            if (status != null && status.optBoolean("paymentsEnabled")) {
                PlayBillingBridge.buy(a, status.optString("accountId"));
                return;
            }
            new android.app.AlertDialog.Builder(a)
                    .setTitle("Plus · R$ 9,90/mês")
                    .setMessage("A contratação pela Google Play ainda está em preparação. Por enquanto, você pode começar no Basic e fazer o upgrade quando a loja estiver disponível. Nenhum teste recorrente ou pagamento foi iniciado.")
                    .setPositiveButton("Começar no Basic",
                            (d, w) -> send(a, "select-plan", Engine.obj("plan", "free")))
                    .setNegativeButton("Voltar", null)
                    .show();
            return;
        }
        send(a, "select-plan", Engine.obj("plan", planId));
    }

    /**
     * With fresh set, the cards go onto a new full screen. Otherwise they are appended to the
     * activity's current content area.
     */
    static void plans(MainActivity a, boolean fresh) {
        android.widget.LinearLayout c = fresh ? screen(a, "Seu jeito de cuidar do dinheiro",
                "Escolha por onde começar. Você pode mudar de plano depois. Eu, o BUG, te ensino em cada etapa.") : a.content;
        card(a, c, "Basic", "Grátis", "Para colocar a casa em ordem, no seu ritmo.\n\n" +
                "• Você cadastra entradas, contas e cartões manualmente.\n" +
                "• Acompanha saldos e o resumo do mês.\n" +
                "• Confere valores, datas e pagamentos por conta própria.\n" +
                "• Guia do BUG para começar do zero.", false,
                "Começar no Basic", () -> select(a, "free"));
        card(a, c, "Plus · MAIS CLAREZA NO SEU DIA", "R$ 9,90/mês", "Seu dinheiro merece mais que uma lista.\n\n" +
                "• Tudo do Basic, com cadastro manual.\n" +
                "• Análises por lançamento para entender seus gastos.\n" +
                "• Indicadores de saúde financeira e recomendações.\n" +
                "• Histórico para acompanhar sua evolução.\n" +
                "• Simulações avançadas antes de assumir parcelas.\n\n" +
                "Mais contexto para decidir e menos surpresa no fim do mês.", true,
                "Escolher Plus", () -> select(a, "plus"));
        a.addText(c, "Na oferta mensal elegível da Google Play: primeiro mês grátis, depois R$ 9,90/mês com renovação automática. Cancele quando quiser pela loja antes da renovação. A elegibilidade e o preço final aparecem antes de confirmar. Integração bancária não faz parte do Plus.", 11, MainActivity.MUTED, false);
        a.space(c, 18);
        // The Master card gets an action only in the admin package for an owner. Elsewhere its
        // action is null, which card turns into a disabled button.
        boolean laboratory = admin(a) && Plans.owner(a);
        card(a, c, "Master · " + (laboratory ? "LABORATÓRIO DO ADMIN" : "EM BREVE"),
                laboratory ? "Acesso de teste" : "Automação bancária",
                "• Recursos do Plus.\n• Conexão bancária autorizada por você.\n" +
                "• Sugestões de entradas, contas e assinaturas para revisar, editar ou excluir.\n" +
                "• Atualizações automáticas após a revisão inicial.\n\n" +
                (laboratory ? "Seu acesso é validado pelo servidor. As sugestões precisam da sua confirmação." :
                        "Ainda indisponível para contratação. Sem preço ou cobrança definidos."),
                false, laboratory ? "Testar Master na minha conta" : "Disponível em breve",
                laboratory ? () -> select(a, "master") : null);
    }

    /**
     * A null action yields a disabled, dimmed button. A no-op runnable is substituted so the
     * button always receives a non-null callback. The primary flag picks the SOFT background and
     * is also passed to the button.
     */
    static void card(MainActivity a, android.widget.LinearLayout content, String name,
                     String price, String body, boolean primary, String action, Runnable run) {
        android.widget.LinearLayout card = a.card(content, primary ? MainActivity.SOFT : Color.WHITE, 20);
        a.addText(card, name, 16, MainActivity.FOREST, true);
        a.space(card, 7);
        a.addText(card, price, 29, MainActivity.INK, true);
        a.space(card, 10);
        a.addText(card, body, 13, MainActivity.MUTED, false);
        a.space(card, 16);
        TextView button = a.button(action, primary, run == null ? () -> {} : run);
        button.setEnabled(run != null);
        if (run == null) button.setAlpha(0.45f);
        card.addView(button);
        // The gap goes into the content column, not the card, so consecutive cards stand apart.
        a.space(content, 16);
    }
}

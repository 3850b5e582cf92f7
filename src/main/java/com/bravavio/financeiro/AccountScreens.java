/*
 * Builds the account and settings page and routes its sub-pages. open records the wanted page in
 * accountPage and navigates to "account". show then hands off to the dashboard, plan or
 * app-settings screen, or draws the settings list, whose rows open dialogs, system settings or
 * other screens. Contact details live under settings.userProfile in the app state, while a
 * connected account's email comes from Plans.account.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

public final class AccountScreens {
    static final String PASSWORD_HELP = "https://myaccount.google.com/security";
    static final String RECOVERY_HELP = "https://accounts.google.com/signin/recovery";

    /**
     * A missing profile yields an empty object, so callers can use optString without null checks
     * and get empty strings.
     */
    static JSONObject profile(MainActivity a) {
        JSONObject profile = Engine.map(a.state, "settings").optJSONObject("userProfile");
        return profile == null ? new JSONObject() : profile;
    }

    public static void open(MainActivity a) { open(a, "home"); }

    public static void open(MainActivity a, String page) {
        a.accountPage = page;
        a.go("account");
    }

    static void section(MainActivity a, String label) {
        a.space(a.content, 16);
        a.addText(a.content, label, 12, MainActivity.MUTED, true);
        a.space(a.content, 7);
    }

    /**
     * The whole card is the click target and is made focusable. Its content description joins
     * title and body so accessibility services read both.
     */
    static void row(MainActivity a, String iconName, String title,
                    String body, Runnable open) {
        android.widget.LinearLayout card = a.card(a.content, Color.WHITE, 13);
        android.widget.LinearLayout line = a.row();
        line.setMinimumHeight(a.dp(48));
        line.addView(a.new Icon(iconName, MainActivity.FOREST),
                new android.widget.LinearLayout.LayoutParams(a.dp(30), a.dp(30)));
        android.widget.LinearLayout copy = a.col();
        copy.setPadding(a.dp(10), 0, a.dp(8), 0);
        copy.addView(a.text(title, 14, MainActivity.INK, true));
        // A missing or empty body shows only the title. Long summaries are cut to two lines with
        // an ellipsis.
        if (body != null && !body.isEmpty()) {
            TextView summary = a.text(body, 11, MainActivity.MUTED, false);
            summary.setMaxLines(2);
            summary.setEllipsize(android.text.TextUtils.TruncateAt.END);
            copy.addView(summary);
        }
        line.addView(copy, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(a.text("›", 23, MainActivity.MUTED, false));
        card.addView(line);
        card.setFocusable(true);
        card.setContentDescription(title + (body == null ? "" : ". " + body));
        card.setOnClickListener(view -> open.run());
        a.space(a.content, 8);
    }

    public static void show(MainActivity a) {
        // Dispatch is ordered: any "layout_" prefix goes to the dashboard screens, then come
        // "plans" and "app". Every other value, such as "home", draws the settings list below.
        if (a.accountPage.startsWith("layout_")) { DashboardScreens.show(a); return; }
        if (a.accountPage.equals("plans")) { Plans.show(a); return; }
        if (a.accountPage.equals("app")) { a.appSettings(); return; }
        a.heading("", "Configurações", "");
        JSONObject p = profile(a);
        JSONObject account = Plans.account(a);

        android.widget.LinearLayout hero = a.card(a.content, MainActivity.SOFT, 18);
        android.widget.LinearLayout h = a.row();
        h.addView(new BugMascot(a, 90, false, a.hidden),
                new android.widget.LinearLayout.LayoutParams(a.dp(84), a.dp(84)));
        android.widget.LinearLayout c = a.col();
        c.setPadding(a.dp(12), 0, 0, 0);
        a.addText(c, "Minha conta", 11, MainActivity.MUTED, false);
        TextView title = a.text(a.state.optString("name", "Meu perfil"), 23, MainActivity.INK, true);
        title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END); c.addView(title);
        // A connected account's email takes precedence over the contact email stored in the
        // profile.
        TextView mail = a.text(account == null ? p.optString("email") : account.optString("email"), 11,
                MainActivity.MUTED, false);
        mail.setMaxLines(2); mail.setEllipsize(android.text.TextUtils.TruncateAt.END); c.addView(mail);
        h.addView(c, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        hero.addView(h);
        a.space(hero, 10);
        hero.addView(a.text(Plans.name(a), 12, MainActivity.FOREST, true));

        section(a, "Conta");
        // The subtitle switches to the plural once an alternate email has been saved.
        row(a, "user", "Perfil e contato", p.optString("alternateEmail").isEmpty()
                ? "Nome, e-mail e celular" : "Nome, e-mails e celular", () -> editProfile(a));
        row(a, "wallet", "Assinatura", Plans.name(a) + " · ver planos e validade", () -> Plans.open(a));
        // Without a connected account this extra row offers to connect, and the security rows
        // below fall back to connecting or to generic text.
        if (account == null) row(a, "shield", "Conectar minha conta", "Entrar e acompanhar meu plano", () -> Plans.connect(a));

        section(a, "Personalização");
        row(a, "moon", "Aparência", AppTheme.label(a), () -> appearance(a));
        row(a, "user", "Perfil financeiro", "Área de trabalho e aportes", () -> HealthScreens.profile(a));
        row(a, "pie", "Gerenciamento de gráficos", "Mover, escolher e adicionar gráficos", () -> DashboardScreens.open(a, "charts"));
        row(a, "home", "Personalizar tela inicial", "Organizar os blocos do seu dia", () -> DashboardScreens.open(a, "home"));

        section(a, "Segurança");
        // Tapping with no account starts the connection flow instead of showing the dialog.
        row(a, "mail", "E-mail de acesso", account == null ? "Conta ainda não conectada" : account.optString("email"), () -> {
            if (account == null) { Plans.connect(a); return; }
            new AlertDialog.Builder(a).setTitle("Seu e-mail de acesso")
                    .setMessage(account.optString("email") +
                            "\n\nEste é o e-mail da conta conectada ao seu plano Bravavio.")
                    .setPositiveButton("Entendi", null).show();
        });
        row(a, "key", "Alterar senha", "Login da conta conectada", () -> security(a, false));
        row(a, "shield", "Recuperação de acesso", account == null ? "Pela conta usada no login" : account.optString("email"), () -> security(a, true));
        row(a, "shield", "Bloqueio do aparelho", a.deviceSecure() ? "Biometria ou bloqueio de tela ativo" : "Configurar proteção",
                () -> a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)));

        section(a, "Aplicativo");
        row(a, "bell", "Avisos de compra", "Notificações e pop-up", () -> PurchaseScreens.configure(a));
        row(a, "bell", "Diagnóstico de avisos", "Conferir captura e permissões", () -> PurchaseScreens.diagnostics(a));
        row(a, "settings", "Preferências do app", "Lembretes, widget, privacidade e backup", () -> open(a, "app"));
        row(a, "mail", "Fale com o Bravavio", "Sugestões, problemas e avaliação do app", () -> Feedback.show(a));
        // The privacy and disconnect links appear only for a connected account.
        if (account != null) {
            a.space(a.content, 8);
            a.content.addView(a.link("Privacidade ou excluir conta", () -> a.openProvider("https://app.example/excluir-conta")));
            a.content.addView(a.link("Desconectar conta do plano", () -> Plans.logout(a)));
        }
        a.space(a.content, 12);
        TextView version = a.text("Bravavio · v" + AppTheme.versionName(a), 10, MainActivity.MUTED, false);
        version.setGravity(Gravity.CENTER);
        a.content.addView(version);
    }

    static void appearance(MainActivity a) {
        String current = AppTheme.mode(a);
        // Any stored mode other than light or dark preselects the third choice. The labels and the
        // value array share positions 0 to 2, so reordering one requires reordering the other.
        int selected = current.equals("light") ? 0 : current.equals("dark") ? 1 : 2;
        new AlertDialog.Builder(a).setTitle("Aparência do Bravavio")
                .setSingleChoiceItems(new String[]{"Claro", "Escuro · verde neon", "Seguir o celular"}, selected,
                        (d, i) -> { d.dismiss(); AppTheme.choose(a, new String[]{"light", "dark", "system"}[i]); })
                .setNegativeButton("Agora não", null).show();
    }

    /**
     * Both variants show the same explanation. Recovery only changes the title and which help page
     * opens.
     */
    static void security(MainActivity a, boolean recovery) {
        new AlertDialog.Builder(a)
                .setTitle(recovery ? "Recuperar meu acesso" : "Alterar minha senha")
                .setMessage("Você entra no Bravavio com o Google. A senha e a recuperação são gerenciadas na conta Google usada no acesso.")
                .setNegativeButton("Voltar", null)
                .setPositiveButton("Abrir minha conta Google", (d, i) -> a.openProvider(recovery ? RECOVERY_HELP : PASSWORD_HELP))
                .show();
    }

    static void editProfile(MainActivity a) {
        JSONObject p = profile(a);
        MainActivity.Form form = a.new Form();
        form.e("name", "Seu nome", a.state.optString("name"), false);
        form.e("email", "E-mail de contato", p.optString("email"), false).setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.e("phone", "Celular com DDD", p.optString("phone"), false).setInputType(InputType.TYPE_CLASS_PHONE);
        form.e("alternate", "E-mail alternativo · opcional", p.optString("alternateEmail"), false)
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.info("Contato salvo no aparelho. Para recuperar o acesso, use a conta Google conectada ao Bravavio.");
        // AccountProfile.update runs when Salvar is tapped and validates before persist receives
        // the new state. Invalid input throws IllegalArgumentException there, so persist is not
        // reached.
        form.show("Meu perfil", "Salvar", () -> PlanningScreens.persist(a,
                AccountProfile.update(a.state, form.v("name"), form.v("email"),
                        form.v("phone"), form.v("alternate"))));
    }
}

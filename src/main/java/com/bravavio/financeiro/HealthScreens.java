/*
 * Builds the financial-health screens from views assembled through MainActivity helpers: a
 * mascot-and-speech companion row, a score card with a factor breakdown, a recommendations card,
 * and a profile form. show draws the score card and then the advice card. Each card recomputes the
 * FinancialHealth report for the month of a.now, while welcome reads a forecast for
 * a.selectedMonth instead. Both cards check Plans.plus, and non-subscribers see only an upsell
 * card. Tip links dispatch through route, which can open the profile form, the education page, a
 * spending category's details or another tab.
 */
package com.bravavio.financeiro;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;

public final class HealthScreens {
    /**
     * Opened through a.openProvider when a tip's route is "education".
     */
    public static final String EDUCATION = "https://www.gov.br/investidor/pt-br/investir/antes-de-investir/defina-seus-objetivos/emergencias-e-aposentadoria";
    /**
     * Puts a mascot of fixed size beside a label and the message. The text column has width 0 and
     * weight 1, so it fills whatever width the 92dp mascot leaves. The score and the hidden flag
     * go to BugMascot unchanged.
     */
    static void companion(MainActivity a, LinearLayout parent, String message, int score) {
        LinearLayout mascotRow = a.row();
        mascotRow.addView(new BugMascot(a, score, false, a.hidden),
                new LinearLayout.LayoutParams(a.dp(92f),
                        a.dp(82f)));
        LinearLayout textColumn = a.col();
        a.addText(textColumn, "BUG · SEU PARCEIRO", 9, MainActivity.FOREST, true);
        a.space(textColumn, 5);
        a.addText(textColumn, message, 12, MainActivity.INK, false);
        mascotRow.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(mascotRow);
    }
    public static void welcome(MainActivity a, LinearLayout parent) {
        // Uses a.selectedMonth, whereas health and advice always use the month of a.now.
        Engine.Forecast f = FinancialCycle.reference(a.state, a.selectedMonth, a.now).forecast;
        // The checks run in this order, so a negative end balance wins over a negative minimum.
        // Hidden values skip both checks.
        String line = a.hidden ? "Seu dinheiro, no radar."
                : f.end < 0 ? "Vamos cuidar do caixa deste mês."
                : f.min < 0 ? "Estou de olho nas datas das contas."
                : "Seu mês está no radar. Vamos acompanhar juntos.";
        // Mirrors the message choice. For example, end 500 with min -20 gives 60, and end -100
        // gives 30 whatever the minimum.
        int score = a.hidden ? 70 : f.end < 0 ? 30 : f.min < 0 ? 60 : 80;
        companion(a, parent, line, score);
        a.space(parent, 10);
    }
    public static void show(MainActivity a) {
        health(a);
        advice(a);
    }
    public static void health(MainActivity a) {
        // Non-subscribers get only an upsell card, with a fixed companion score of 80 and a button
        // that opens Plans. The report is never computed for them.
        if (!Plans.plus(a)) {
            LinearLayout card = a.card(a.content, MainActivity.SOFT, 18);
            companion(a, card, "Quer minha análise completa do seu mês?", 80);
            card.addView(a.button("Saúde e recomendações · Plus", true, () -> Plans.open(a)));
            return;
        }
        String month = Engine.month(a.now);
        FinancialHealth.Report report = FinancialHealth.month(a.state, month, a.now);
        LinearLayout card = a.card(a.content, MainActivity.SOFT, 18);
        a.addText(card, "Saúde financeira", 19, MainActivity.INK, true);
        a.addText(card, "Situação atual · " + a.mlabel(month), 11, MainActivity.MUTED, false);
        a.space(card, 5);
        LinearLayout score = a.row();
        // The large number shows dots when hidden and a dash while the report is not ready.
        // Otherwise it shows the score with a percent sign, so 72 becomes "72%".
        score.addView(a.text(a.hidden ? "•••" : report.ready ? report.score + "%" : "—", 35,
                MainActivity.FOREST, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView status = a.text(a.hidden ? "Valores ocultos" : report.label, 12,
                MainActivity.INK, true);
        status.setGravity(Gravity.RIGHT);
        score.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(score);
        // The large mascot is told to hide its state both when values are hidden and when the
        // report is not ready.
        card.addView(new BugMascot(a, report.score, true, a.hidden || !report.ready),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(130f)));
        if (!a.hidden && report.partial) a.addText(card,
                "Leitura parcial · há informações a completar", 10, MainActivity.MUTED, false);
        // The method breakdown is built only when values are visible. Each factor row shows points
        // over max, such as 12/20, followed by its reason.
        if (!a.hidden) {
            a.disclosure(card, "health-method", "Como o BUG chegou à nota", body -> {
                for (FinancialHealth.Factor factor : report.factors) {
                    LinearLayout row = a.row();
                    row.addView(a.text(factor.name, 12, MainActivity.INK, true),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    row.addView(a.text(factor.points + "/" + factor.max, 12, MainActivity.FOREST, true));
                    body.addView(row);
                    a.addText(body, factor.reason, 11, MainActivity.MUTED, false);
                    a.space(body, 10);
                }
                a.addText(body, "Indicador interno do Bravavio, com os cadastros atuais. "
                                + "Falta prevista ou pagamentos em atraso limitam a nota a 39; "
                                + "aperto entre datas ou entradas atrasadas sem confirmação limitam a 59. "
                                + "Investimento sozinho não compensa essas pendências. "
                                + "Leitura parcial não chega a 100. Esta nota não é um score de crédito.",
                        11, MainActivity.MUTED, false);
                body.addView(a.link("Completar meu perfil  ›", () -> profile(a)));
            });
        }
        a.space(a.content, 18);
    }
    public static void advice(MainActivity a) {
        // Draws nothing for non-subscribers, because health has already shown them the upsell
        // card.
        if (!Plans.plus(a)) return;
        String month = Engine.month(a.now);
        FinancialHealth.Report report = FinancialHealth.month(a.state, month, a.now);
        LinearLayout card = a.card(a.content, Color.WHITE, 17);
        // The speech comes from report.speech only when values are visible, but the score reaches
        // the mascot either way.
        companion(a, card, a.hidden ? "Mostre os valores para ver minha análise." : report.speech,
                report.score);
        a.space(card, 10);
        a.addText(card, "O BUG recomenda", 17, MainActivity.INK, true);
        a.addText(card, "Para este mês", 11, MainActivity.MUTED, false);
        a.space(card, 12);
        if (a.hidden) a.addText(card, "Recomendações ocultas junto com seus valores.",
                12, MainActivity.MUTED, false);
        else {
            // At most three tips show inline, and any beyond them go into a collapsible section
            // starting at index 3. With five tips, indexes 0 to 2 show directly and 3 to 4 are
            // folded.
            int limit = Math.min(3, report.tips.size());
            for (int i = 0; i < limit; i++) tip(a, card, report.tips.get(i));
            if (report.tips.size() > 3) a.disclosure(card, "health-more-tips", "Mais ideias", more -> {
                for (int i = 3; i < report.tips.size(); i++) tip(a, more, report.tips.get(i));
            });
            card.addView(a.link("Meu perfil e aportes  ›", () -> profile(a)));
        }
        a.space(a.content, 16);
    }
    /**
     * Each tip gets its own card. The amount line appears only for positive amounts, so zero or
     * negative amounts are skipped. The action link passes item.route to route.
     */
    static void tip(MainActivity a, LinearLayout parent, FinancialHealth.Tip item) {
        LinearLayout card = a.card(parent, MainActivity.BG, 14);
        a.addText(card, item.title, 14, MainActivity.INK, true);
        if (item.amount > 0) {
            a.space(card, 4);
            a.addText(card, a.money(item.amount), 18, MainActivity.FOREST, true);
        }
        a.space(card, 5);
        a.addText(card, item.text, 12, MainActivity.MUTED, false);
        card.addView(a.link(item.action + "  ›", () -> route(a, item.route)));
        a.space(parent, 10);
    }
    /**
     * This accepts "profile", "education" and "category:<name>". A category with no exact match in
     * the current month's competence report, which the tips come from, falls through to the
     * generic handling below.
     */
    static void route(MainActivity a, String route) {
        if (route.equals("profile")) { profile(a); return; }
        if (route.equals("education")) {
            a.openProvider(EDUCATION);
            return;
        }
        if (route.startsWith("category:")) {
            Spending.Report report = Spending.competenceMonth(a.state, Engine.month(a.now));
            for (Spending.Category category : report.categories) {
                // Compares the exact text after the prefix, so "category:Mercado" matches only a
                // category named Mercado.
                if (category.name.equals(route.substring("category:".length()))) {
                    SpendingScreens.details(a, report, category);
                    return;
                }
            }
        }
        // Every remaining route first resets the selected month to the current one. Planning and
        // alerts are whole tabs opened with go; anything else becomes a section of the data tab,
        // followed by a direct render.
        a.selectedMonth = Engine.month(a.now);
        if (java.util.Arrays.asList("planning", "alerts").contains(route)) a.go(route);
        else {
            a.tab = "data";
            a.section = route;
            a.render();
        }
    }
    /**
     * Prefills the form from the saved health profile.
     */
    public static void profile(MainActivity a) {
        JSONObject saved = FinancialHealth.profile(a.state);
        MainActivity.Form form = a.new Form();
        form.s("area", "Sua área de trabalho",
                Arrays.asList("Não informado", "Tecnologia", "Design e criação", "Vendas",
                        "Serviços", "Outra área"),
                Arrays.asList("unknown", "tech", "design", "sales", "services", "other"),
                saved.optString("area", "unknown"));
        form.s("investment", "Fez aporte em " + a.mlabel(Engine.month(a.now)) + "?",
                Arrays.asList("Não informado", "Sim", "Não"),
                Arrays.asList("unknown", "yes", "no"),
                saved.optString("month").equals(Engine.month(a.now))
                        ? saved.optString("investment", "unknown") : "unknown");
        form.e("amount", "Valor já investido neste mês (R$)",
                saved.optString("month").equals(Engine.month(a.now))
                        ? a.value(saved.optLong("contribution")) : "0.00", true);
        form.info("Este registro serve para a análise. Não movimenta dinheiro e não desconta de novo do caixa; informe um aporte já refletido nos seus saldos. Sua área de trabalho é usada só nas ideias de renda extra.");
        form.show("Meu perfil", "Salvar perfil", () -> {
            String investment = form.choice("investment");
            long amount = form.amount("amount");
            // This throws before any state is copied or persisted, so a yes answer needs an amount
            // above zero.
            if (investment.equals("yes") && amount <= 0) throw new IllegalArgumentException(
                    "Informe quanto já investiu neste mês.");
            // Edits a copy of the state. A contribution is kept only for yes, so an answer of no
            // or unknown saves 0 even if an amount was typed. The current month is stored
            // alongside to tag the answer.
            JSONObject next = Engine.copy(a.state);
            JSONObject settings = Engine.map(next, "settings");
            Engine.put(settings, "healthProfile", Engine.obj(
                    "area", form.choice("area"),
                    "investment", investment,
                    "contribution", investment.equals("yes") ? amount : 0,
                    "month", Engine.month(a.now)));
            // Hands the new state to PlanningScreens.persist. a.state is not assigned here.
            PlanningScreens.persist(a, next);
        });
    }
}

/*
 * Builds the cash-plan screens: a compact next-payment summary for other screens, the full plan by
 * dates, and a multi-step "how to pay" comparison whose results are kept in
 * activity.debtScenarios. The flow runs debt to pick an obligation and a funding source, then
 * conditions to collect the real terms, then DebtScenario.calculate, whose result show lists
 * through result. Each scenario carries a digest of the state it was computed from, so show
 * discards scenarios, and both forms refuse to continue, once the stored data no longer matches.
 * Dates are typed or picked as dd/mm/yyyy and parsed with the shared strict DATE formatter.
 */
package com.bravavio.financeiro;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class CashPlanScreens {
    /**
     * Uses STRICT resolution with the "uuuu" year field, so impossible dates such as 31/02/2024
     * fail to parse instead of being adjusted to a nearby valid day.
     */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/uuuu")
            .withResolverStyle(ResolverStyle.STRICT);

    public static void open(MainActivity activity) { activity.go("cashPlan"); }

    /**
     * Writes a short next-payment summary into target. It uses the report's own next day when it
     * has one and otherwise asks CashPlan.nextPayment for the current month. When values are
     * hidden, only a generic line is shown.
     */
    public static void peek(MainActivity activity, LinearLayout target, CashPlan.Report plan) {
        activity.space(target, 9);
        // plan.next may be null, so the next payment is computed again from the live state and the
        // current month; if that also yields null, the payment lines are skipped.
        CashPlan.Day next = plan.next != null ? plan.next
                : CashPlan.nextPayment(activity.state, Engine.month(activity.now), activity.now);
        if (next != null) {
            // A positive shortage means the balance does not cover the payments due by that date,
            // so the shortage is shown in DANGER color instead of the payment total.
            String text = next.shortage > 0
                    ? "Faltam " + activity.money(next.shortage) + " até " + activity.dlabel(next.date)
                    : "Próximo pagamento · " + activity.dlabel(next.date) + " · " + activity.money(next.payments);
            activity.addText(target, activity.hidden ? "Próximo vencimento · valores ocultos" : text, 12,
                    next.shortage > 0 ? MainActivity.DANGER : MainActivity.INK, true);
            // The same-day warning exposes part of the plan, so it is tied to the hidden flag as
            // well.
            if (!activity.hidden && next.sameDayRisk > 0)
                activity.addText(target, "Depende de entrada no mesmo dia", 10, MainActivity.DANGER, false);
        }
        if (plan.excludedIncome > 0)
            activity.addText(target, "Entradas a confirmar fora da previsão", 10, MainActivity.MUTED, false);
        target.addView(activity.link("Organizar pagamentos  ›", () -> open(activity)));
    }

    /**
     * Renders the whole plan for the selected month in order: a focus card, the excluded values,
     * the dated timeline, a gap card, the comparison entry point, and then the saved scenarios.
     * Any scenario whose digest no longer matches the state is dropped before it is listed.
     */
    public static void show(MainActivity activity) {
        CashPlan.Report p = FinancialCycle.reference(activity.state, activity.selectedMonth, activity.now).plan;
        activity.heading("", "Seu plano por datas", "");
        LinearLayout focus = activity.card(activity.content, p.firstGap != null ? 0xFFFCEEE9
                : MainActivity.SOFT, 15);
        LinearLayout top = activity.row();
        top.addView(new BugMascot(activity, p.firstGap != null ? 35 : 80, false, activity.hidden),
                new LinearLayout.LayoutParams(activity.dp(72), activity.dp(72)));
        LinearLayout text = activity.col();
        text.setPadding(activity.dp(9), 0, 0, 0);
        // The message is chosen in priority order: hidden values, then the first dated gap (a gap
        // carried into the opening balance is worded differently), then a negative month closing,
        // and finally the all-covered text.
        String message = activity.hidden ? "Mostre os valores para acompanhar o plano."
                : p.firstGap != null
                ? (CashPlan.carriedGap(p.firstGap)
                ? "Falta projetada na abertura: " + activity.money(p.firstGap.shortage)
                : "Faltam " + activity.money(p.firstGap.shortage) + " em " + activity.dlabel(p.firstGap.date)) + "."
                : p.closing.end < 0 ? "O fechamento ainda tem uma falta prevista."
                : "Os pagamentos registrados cabem nesta previsão.";
        activity.addText(text, "BUG · " + activity.mlabel(activity.selectedMonth), 10, MainActivity.MUTED, true);
        activity.addText(text, message, 15, MainActivity.INK, true);
        top.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        focus.addView(top);
        activity.space(focus, 8);
        ForecastReference.Result reference = FinancialCycle.reference(activity.state,
                activity.selectedMonth, activity.now);
        // The custom-date balance line appears only when the user has chosen a forecast date of
        // their own.
        if (reference.custom())
            PlanningScreens.line(activity, focus, "Saldo em " + activity.dlabel(reference.date),
                    reference.forecast.end);
        focus.addView(activity.link("Alterar data da previsão  ›",
                () -> ForecastDateScreens.choose(activity)));
        PlanningScreens.line(activity, focus, "Fechamento do mês", p.closing.end);
        if (p.next != null) {
            PlanningScreens.line(activity, focus,
                    "Até " + activity.dlabel(p.next.date) + " · pagamentos", -p.next.payments);
            PlanningScreens.line(activity, focus, "Saldo após esses pagamentos", p.next.closing);
        }
        activity.space(activity.content, 14);
        // This disclosure appears only when the report kept some income or estimated recurrences
        // out of the main forecast. Its links switch to the data tab and re-render on the matching
        // section.
        if (p.excludedIncome > 0 || p.predictedPayments > 0)
            activity.disclosure(activity.content, "cash-plan-excluded", "O que ficou fora do cálculo", b -> {
                if (p.excludedIncome > 0)
                    PlanningScreens.line(activity, b, "Entradas variáveis ou vencidas", p.excludedIncome);
                if (p.predictedPayments > 0)
                    PlanningScreens.line(activity, b, "Recorrências detectadas · estimadas",
                            -p.predictedPayments);
                activity.addText(b, "Valores mantidos no cadastro, separados da previsão principal. "
                        + "Confirme recebimentos e recorrências para atualizar a base.",
                        11, MainActivity.MUTED, false);
                b.addView(activity.link("Conferir entradas  ›", () -> {
                    activity.tab = "data";
                    activity.section = "incomes";
                    activity.render();
                }));
                b.addView(activity.link("Conferir recorrências  ›", () -> {
                    activity.tab = "data";
                    activity.section = "subscriptions";
                    activity.render();
                }));
            });
        // The disclosure key includes the month, so its open or closed state is tracked separately
        // for each month.
        activity.disclosure(activity.content, "cash-plan-dates-" + activity.selectedMonth,
                "Organizar a sequência de pagamentos", b -> timeline(activity, b, p));
        // A dated first gap takes precedence; otherwise the month's negative closing is used. For
        // example, no firstGap and closing.end = -1500 gives gap 1500, while closing.end = 200
        // gives 0, and the card below is skipped.
        long gap = p.firstGap != null ? p.firstGap.shortage : Math.max(0, -p.closing.end);
        if (gap > 0) {
            activity.space(activity.content, 10);
            LinearLayout solution = activity.card(activity.content, Color.WHITE, 15);
            activity.addText(solution, "Como cobrir a diferença", 16, MainActivity.INK, true);
            activity.space(solution, 6);
            activity.addText(solution, activity.money(gap) + (p.firstGap == null ? " no mês"
                            : CashPlan.carriedGap(p.firstGap) ? " na abertura do mês"
                            : " até " + activity.dlabel(p.firstGap.date)), 22,
                    MainActivity.DANGER, true);
            activity.disclosure(solution, "cash-plan-extra", "Ideias na minha área", b -> {
                for (String idea : CashPlan.incomeIdeas(activity.state)) {
                    activity.addText(b, "• " + idea, 12, MainActivity.INK, false);
                    activity.space(b, 7);
                }
                activity.addText(b, "Ideias não entram como receita. Cadastre valor e data somente quando "
                        + "houver uma entrada combinada; renda variável permanece separada.", 11,
                        MainActivity.MUTED, false);
                b.addView(activity.link("Ajustar minha área  ›", () -> HealthScreens.profile(activity)));
            });
            solution.addView(activity.link("Cadastrar entrada combinada  ›",
                    () -> IncomeScreens.edit(activity, null)));
            activity.space(activity.content, 14);
        }
        LinearLayout debt = activity.card(activity.content, MainActivity.SOFT, 15);
        activity.addText(debt, "Comparar alternativas", 16, MainActivity.INK, true);
        activity.space(debt, 6);
        activity.addText(debt, "Saldo disponível, outro cartão ou uma oferta real de parcelamento. "
                + "Custos e prazos precisam ser informados.", 12, MainActivity.MUTED, false);
        activity.space(debt, 10);
        debt.addView(activity.button("Comparar pagamento", true, () -> debt(activity)));
        activity.space(activity.content, 14);
        // An explicit Iterator is used so that entries can be removed while walking the list. A
        // scenario is stale when the state digest differs from the one it was computed against.
        Iterator<DebtScenario.Result> stale = activity.debtScenarios.iterator();
        boolean discarded = false;
        while (stale.hasNext()) {
            if (!stale.next().digest.equals(UndoEngine.digest(activity.state))) {
                stale.remove();
                discarded = true;
            }
        }
        if (discarded)
            activity.note(activity.content, "Seus dados mudaram. Refaça os cenários para usar a base atual.");
        // Scenarios are numbered from 1 in list order. That number also keys each scenario's
        // disclosure, so the numbers shift after older entries are dropped.
        for (int i = 0; i < activity.debtScenarios.size(); i++)
            result(activity, activity.debtScenarios.get(i), i + 1);
        if (!activity.debtScenarios.isEmpty())
            activity.content.addView(activity.link("Descartar cenários", () -> {
                activity.debtScenarios.clear();
                activity.render();
            }));
        activity.addText(activity.content, "Previsão por dia, com os dados registrados. Entradas no dia do "
                + "vencimento dependem de horário e compensação. Nenhuma simulação registra pagamentos.",
                10, MainActivity.MUTED, false);
    }

    /**
     * Draws one card per day in the report: the expected income names, each outgoing item as a
     * negative value, the day's income total when positive, and the balance after the day. A
     * placeholder text is shown when the report has no days.
     */
    static void timeline(MainActivity activity, LinearLayout target, CashPlan.Report p) {
        for (CashPlan.Day day : p.days) {
            LinearLayout block = activity.card(target, Color.WHITE, 13);
            activity.addText(block, activity.dlabel(day.date), 14, MainActivity.INK, true);
            activity.space(block, 8);
            for (String income : day.incomeNames)
                activity.addText(block, "↓ " + income + " · prevista", 11, MainActivity.MUTED, false);
            for (Engine.Item item : day.items)
                activity.valueRow(block, "out", item.name, -item.amount, MainActivity.INK);
            if (day.incoming > 0)
                PlanningScreens.line(activity, block, "Entradas do dia", day.incoming);
            PlanningScreens.line(activity, block, "Saldo após o dia", day.closing);
            if (day.sameDayRisk > 0)
                activity.addText(block, "Confirme a entrada antes de pagar: ambos estão no mesmo dia.",
                        11, MainActivity.DANGER, false);
            activity.space(target, 10);
        }
        if (p.days.isEmpty())
            activity.addText(target, "Nenhum pagamento ou entrada pendente neste mês.", 12,
                    MainActivity.MUTED, false);
    }

    /**
     * Starts a new comparison with no earlier steps.
     */
    public static void debt(MainActivity activity) { debt(activity, null); }

    /**
     * Opens the first form of a comparison. With a base scenario, the obligations and accounts
     * come from base.state, and the new step is appended to that scenario's steps. The form aborts
     * with a toast if the live state no longer matches the scenario's digest.
     */
    static void debt(MainActivity activity, DebtScenario.Result base) {
        if (!Plans.require(activity, "Comparação de pagamentos")) return;
        // The digest is taken from a copy of the current state. It is handed to conditions, which
        // checks it again after reloading the state.
        JSONObject live = Engine.copy(activity.state);
        JSONObject source = base == null ? live : base.state;
        String digest = UndoEngine.digest(live);
        if (base != null && !base.digest.equals(digest)) {
            activity.toast("Os dados mudaram. Refaça a comparação.");
            return;
        }
        // Obligations are taken for the calendar month that contains the end of the selected
        // financial cycle, which may differ from selectedMonth itself.
        List<Engine.Item> debts = CashPlan.obligations(source,
                Engine.month(FinancialCycle.end(source, activity.selectedMonth)), activity.now);
        if (debts.isEmpty()) {
            activity.toast("Não há compromisso pendente neste mês para comparar.");
            return;
        }
        MainActivity.Form form = activity.new Form();
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < debts.size(); i++) {
            Engine.Item item = debts.get(i);
            labels.add(item.name + " · " + activity.dlabel(item.date) + " · "
                    + activity.money(item.amount));
            values.add(String.valueOf(i));
        }
        form.s("source", "Qual compromisso?", labels, values, null);
        form.e("amount", "Quanto seria pago / financiado (R$)", "", true);
        List<String> paymentLabels = new ArrayList<>();
        List<String> paymentValues = new ArrayList<>();
        // Funding options are encoded as "account:<id>" for non-reserve accounts, "card:<id>" for
        // cards, or "quote". conditions tells them apart by these prefixes.
        for (JSONObject account : Engine.rows(source, "accounts")) {
            if (account.optBoolean("reserve")) continue;
            paymentLabels.add("Saldo de hoje · " + account.optString("name"));
            paymentValues.add("account:" + account.optString("id"));
        }
        for (JSONObject card : Engine.rows(source, "cards")) {
            paymentLabels.add("Outro cartão · " + card.optString("name"));
            paymentValues.add("card:" + card.optString("id"));
        }
        paymentLabels.add("Oferta cotada · parcelamento mensal");
        paymentValues.add("quote");
        form.s("funding", "Como pretende pagar?", paymentLabels, paymentValues, null);
        form.info("Somente simulação, sem alterar suas contas.");
        form.show(base == null ? "Comparar pagamento" : "Adicionar etapa ao cenário", "Ver condições", () -> {
            DebtScenario.Input input = new DebtScenario.Input();
            Engine.Item item = debts.get(Integer.parseInt(form.choice("source")));
            input.sourceId = item.id;
            input.sourceType = item.type;
            input.sourceMonth = item.month;
            input.amount = form.amount("amount");
            // The amount must be positive and no larger than the obligation. For example, on an
            // item of 800, an amount of 900 or 0 throws here before conditions is opened.
            if (input.amount <= 0 || input.amount > item.amount)
                throw new IllegalArgumentException(
                        "Informe um valor até o saldo pendente desse compromisso.");
            input.funding = form.choice("funding");
            conditions(activity, input, base, digest);
        });
    }

    /**
     * Adds a text field for a dd/mm/yyyy date. Tapping the field opens a date picker that starts
     * at the typed date when it parses, and otherwise at today.
     */
    static EditText date(MainActivity a, MainActivity.Form form, String key, String title,
                                 String current) {
        EditText field = form.e(key, title, current, false);
        field.setHint("dd/mm/aaaa");
        field.setOnClickListener(v -> {
            LocalDate initial = a.now;
            try {
                initial = LocalDate.parse(field.getText().toString(), DATE);
            } catch (Exception ignored) {
            }
            // DatePickerDialog uses 0-based months, so March is passed as 2 (getMonthValue() - 1)
            // and a pick of m = 2 is stored as month 3.
            DatePickerDialog dialog = new DatePickerDialog(a, (p, y, m, d) ->
                    field.setText(LocalDate.of(y, m + 1, d).format(DATE)), initial.getYear(),
                    initial.getMonthValue() - 1, initial.getDayOfMonth());
            // Screen-privacy handling is applied to the dialog's own window before the dialog is
            // shown.
            ScreenPrivacy.apply(a, dialog.getWindow());
            dialog.show();
        });
        return field;
    }

    /**
     * Turns any parse failure of the field, including an invalid or empty text, into an
     * IllegalArgumentException that carries the user-facing format message.
     */
    static LocalDate parsed(MainActivity.Form form, String key) {
        try {
            return LocalDate.parse(form.v(key), DATE);
        } catch (Exception e) {
            throw new IllegalArgumentException("Informe as datas reais no formato dd/mm/aaaa.");
        }
    }

    /**
     * Second form of a comparison. Paying from an account needs only a confirmation, and both
     * dates are fixed to today. Paying with a card asks for two dates and the total charged. A
     * quote asks for two dates plus the offer's name, first due date, number of instalments and
     * instalment amounts.
     */
    static void conditions(MainActivity a, DebtScenario.Input input, DebtScenario.Result base,
                                   String digest) {
        MainActivity.Form form = a.new Form();
        boolean account = input.funding.startsWith("account:");
        boolean card = input.funding.startsWith("card:");
        if (account) form.info("Usa somente o saldo disponível hoje nessa conta. "
                + "A liberação de limite, se houver, depende da compensação pelo banco.");
        else {
            date(a, form, "operation", "Data da operação",
                    (base == null || base.settled.isBefore(a.now) ? a.now : base.settled).format(DATE));
            date(a, form, "settlement", "Quando o pagamento compensa?", "");
            if (card) {
                form.e("total", "Total cobrado na outra fatura (R$)", "", true);
                form.info("Informe o total da cotação, incluindo tarifas, juros e impostos. "
                        + "A cobrança segue o fechamento cadastrado. Sem cotação, o app não presume taxa zero.");
            } else {
                form.e("name", "Nome da oferta / instituição", "", false);
                date(a, form, "first", "Primeiro vencimento da oferta", "");
                form.e("count", "Quantidade de parcelas mensais cotadas", "", true)
                        .setInputType(InputType.TYPE_CLASS_NUMBER);
                form.e("each", "Valor de cada parcela (R$)", "", true);
                form.e("last", "Última parcela diferente (R$) · opcional", "", true);
                form.info("Use as condições da oferta, com todos os encargos. O app calcula o custo "
                        + "em reais; não estima CET nem taxas ausentes.");
            }
        }
        form.c("known", account
                ? "Conferi os saldos e a compensação"
                : "Conferi os custos, os prazos e a disponibilidade da operação", false);
        form.show("Condições reais do cenário", "Calcular", () -> {
            // The state is reloaded and its digest is compared again, because the data may have
            // changed between opening the first form and submitting this one.
            a.reloadState();
            if (!digest.equals(UndoEngine.digest(a.state)))
                throw new IllegalArgumentException("Seus dados mudaram. Refaça a comparação.");
            input.termsConfirmed = form.checked("known");
            input.operation = account ? a.now : parsed(form, "operation");
            input.settlement = account ? a.now : parsed(form, "settlement");
            if (card) input.total = form.amount("total");
            else if (!account) {
                input.name = form.required("name");
                input.firstDue = parsed(form, "first");
                try {
                    input.count = Integer.parseInt(form.v("count"));
                } catch (Exception e) {
                    throw new IllegalArgumentException("Informe a quantidade de parcelas da oferta.");
                }
                input.each = form.amount("each");
                // An empty "last" field means the last instalment equals the others.
                input.last = form.v("last").isEmpty() ? input.each
                        : form.amount("last");
            }
            java.util.List<DebtScenario.Input> steps = new java.util.ArrayList<>();
            if (base != null) steps.addAll(base.steps);
            steps.add(input);
            // The whole step sequence is recalculated from the current state, not only the new
            // step.
            DebtScenario.Result result = DebtScenario.calculate(a.state, steps, a.now);
            a.debtScenarios.add(result);
            while (a.debtScenarios.size() > 4) a.debtScenarios.remove(0);
            // Navigating back to the plan screen re-renders it, and show then lists the new
            // scenario.
            open(a);
        });
    }

    /**
     * Shows one scenario card: the quoted extra cost, step descriptions, a warning when the plan
     * relies on limit being released, and a month-by-month before/after balance with any remaining
     * shortfall.
     */
    static void result(MainActivity a, DebtScenario.Result result, int number) {
        LinearLayout block = a.card(a.content, Color.WHITE, 15);
        a.addText(block, "Cenário " + number + " · " + result.steps.size() + " etapa(s)", 16, MainActivity.INK, true);
        a.space(block, 8);
        PlanningScreens.line(a, block, "Custo adicional cotado", result.cost);
        for (String item : result.descriptions)
            a.addText(block, item, 11, MainActivity.MUTED, false);
        if (result.conditionalLimit)
            a.addText(block, "Depende da liberação do limite após os pagamentos anteriores. Confirme com o banco.", 11, MainActivity.DANGER, false);
        a.disclosure(block, "cash-scenario-" + number, "Impacto mês a mês", b -> {
            for (PurchaseSimulation.Month row : result.months) {
                LinearLayout line = a.card(b, MainActivity.BG, 12);
                a.addText(line, a.mlabel(row.month), 13, MainActivity.INK, true);
                PlanningScreens.line(a, line, "Sem esta alternativa", row.before.end);
                PlanningScreens.line(a, line, "Com esta alternativa", row.after.end);
                if (row.after.shortfallDate != null)
                    a.addText(line, "Ainda faltariam " + a.money(row.after.shortfall)
                            + " em " + a.dlabel(row.after.shortfallDate), 11, MainActivity.DANGER, true);
                a.space(b, 8);
            }
        });
        // A scenario can be extended only while it has fewer than eight steps. Continuing passes
        // this result as the base, so the next step builds on its state and digest.
        if (result.steps.size() < 8) block.addView(a.link("Continuar esta sequência  ›",
                () -> debt(a, result)));
        block.addView(a.link("Comparar outra alternativa  ›", () -> debt(a)));
        a.addText(block, "Simulação. Não marca contas como pagas e não contrata crédito.", 10, MainActivity.MUTED, false);
        a.space(a.content, 14);
    }
}

/*
 * Builds the forecast and planning screens of the app: the month summary card, a twelve-month
 * outlook, and the list and editor for installment purchases. summary reads one
 * FinancialCycle.reference result and lays it out with the helpers heroAmount, stat, line and
 * divider; its payments disclosure calls paymentBreakdown, which sorts the plan's items into
 * titled groups through paymentGroup. months runs CashProjection.forecast for each month ahead.
 * list and edit change installment plans on a copy of activity.state, check editable before a
 * change, and hand the copy to persist, which stores it and only then swaps it in and re-renders.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class PlanningScreens {
    /**
     * Sorts the items of the reference plan into "earlier", "through" and "later" lists and
     * renders each as a group, then adds next month's unpaid invoices as a separate group. Item
     * lists come from result.plan.days and from two fresh Engine.obligations runs over
     * CashProjection.base, so the groups reflect the state at the moment the disclosure is built.
     */
    static void paymentBreakdown(final MainActivity activity, final LinearLayout layout, final ForecastReference.Result result) {
        final List<Engine.Item> earlier = new ArrayList<>();
        final List<Engine.Item> through = new ArrayList<>();
        final List<Engine.Item> later = new ArrayList<>();
        // The first test uses the day's date, not the item's: anything on a plan day after
        // result.date goes to "later". Otherwise an item counts as "through" if it is dated today
        // or later, or if its competence month is not before the cycle month; only items both
        // past-dated and from an earlier competence land in "earlier". Example: reference date the
        // 20th, today the 15th, an item dated the 10th with the previous month's competence goes
        // to "earlier"; the same item with this month's competence goes to "through".
        for (CashPlan.Day day : result.plan.days) for (Engine.Item item : day.items) {
            if (day.date.isAfter(result.date)) later.add(item);
            else if (!item.date.isBefore(activity.now)
                    || FinancialCycle.competence(activity.state, item).compareTo(result.cycle.month) >= 0) through.add(item);
            else earlier.add(item);
        }
        paymentGroup(activity, layout, "Pendências de meses anteriores", earlier);
        paymentGroup(activity, layout, "Pagamentos até " + activity.dlabel(result.date), through);
        // Month after the plan month, used for the invoice group below.
        final String next = Engine.shift(result.plan.month, 1);
        // Unpaid obligations of the plan month dated after the reference date are appended to
        // "later", alongside any plan-day items already placed there.
        for (Engine.Item item : Engine.obligations(CashProjection.base(activity.state, activity.now), result.plan.month, activity.now)) {
            if (!item.paid && item.month.equals(result.plan.month) && item.date.isAfter(result.date)) later.add(item);
        }
        paymentGroup(activity, layout, "Depois dessa data · fora de A pagar", later);
        final List<Engine.Item> nextInvoices = new ArrayList<>();
        // Only unpaid items typed "invoice" whose month is exactly the next month are kept.
        for (Engine.Item item : Engine.obligations(CashProjection.base(activity.state, activity.now), next, activity.now)) {
            if (item.type.equals("invoice") && item.month.equals(next) && !item.paid) nextInvoices.add(item);
        }
        paymentGroup(activity, layout, "Faturas de " + activity.mlabel(next) + " · fora de A pagar", nextInvoices);
        // The empty message looks only at the first three lists; a month with next-month invoices
        // alone still shows it.
        if (earlier.isEmpty() && through.isEmpty() && later.isEmpty())
            activity.note(layout, "Nenhum pagamento registrado neste período.");
        // The hint about invoices paid at the bank appears whenever the overdue group has at least
        // one item.
        if (!earlier.isEmpty()) activity.note(layout,
                "Se você já pagou uma fatura no banco, confira o valor que ainda falta pagar no mês dela.");
    }

    /**
     * Renders one titled group; an empty list renders nothing, so no title is left without rows.
     * "carry" items show only their name, every other type is prefixed with its date, and each
     * invoice row gets a link to that invoice's screen.
     */
    static void paymentGroup(final MainActivity activity, final LinearLayout layout, final String title,
                             final List<Engine.Item> items) {
        if (items.isEmpty()) return;
        activity.addText(layout, title, 12, MainActivity.INK, true);
        activity.space(layout, 6);
        for (final Engine.Item item : items) {
            line(activity, layout, item.type.equals("carry") ? item.name
                    : activity.dlabel(item.date) + " · " + item.name, item.amount);
            if (item.type.equals("invoice")) layout.addView(activity.link(
                    "Conferir fatura de " + activity.mlabel(item.month) + "  ›", new Runnable() { public void run() {
                        // The card is looked up by the item's id when the link is tapped, not when
                        // it is drawn; if no card matches, the tap does nothing.
                        JSONObject card = Engine.find(activity.state, "cards", item.id);
                        if (card != null) BankScreens.invoice(activity, card, item.month);
                    }}));
        }
        activity.space(layout, 8);
    }

    /**
     * One label/value row: the label takes all free width (weight 1) and the amount sits at the
     * right edge, drawn in DANGER when below zero, e.g. -15000 shows red while 15000 shows in INK.
     */
    static void line(MainActivity activity, LinearLayout parent, String label, long value) {
        LinearLayout row = activity.row();
        row.addView(activity.text(label, 11, MainActivity.MUTED, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(activity.text(activity.money(value), 13, value < 0 ? MainActivity.DANGER : MainActivity.INK, true));
        parent.addView(row);
        activity.space(parent, 9);
    }

    /**
     * Builds the top card for activity.selectedMonth from a single FinancialCycle.reference call;
     * every figure on the card and in its two disclosures comes from that result, its forecast and
     * its cycle.
     */
    public static void summary(final MainActivity activity, Engine.Forecast closingUnused) {
        final String month = activity.selectedMonth;
        final ForecastReference.Result result = FinancialCycle.reference(activity.state, month, activity.now);
        final Engine.Forecast forecast = result.forecast;
        // When a shortfall is carried in (carryDebt > 0), "Caixa hoje" shows 0 instead of the
        // forecast opening balance.
        final long opening = forecast.carryDebt > 0 ? 0 : forecast.opening;
        // A negative closing balance switches colours, wording, icon tint, mascot and the last
        // stat to the deficit variant.
        final boolean deficit = forecast.end < 0;
        final int background = deficit ? 0xFFFCEEE9 : 0xFFE9F3DC;
        final LinearLayout card = activity.card(activity.content, background, 18);
        final GradientDrawable frame = activity.bg(background, 24);
        // In the dark theme the border always uses LINE; otherwise it follows the deficit colour
        // pair also used by the divider below.
        frame.setStroke(activity.dp(1), AppTheme.palette.dark ? MainActivity.LINE : deficit ? 0xFFECD9D0 : 0xFFD2E2C2);
        card.setBackground(frame);
        final LinearLayout heading = activity.row();
        heading.addView(activity.new Icon("wallet", deficit ? MainActivity.DANGER : 0xFF537B3C),
                new LinearLayout.LayoutParams(activity.dp(18), activity.dp(18)));
        final TextView label = activity.text(result.custom() ? "SUA PREVISÃO POR DATA"
                : "SEU FECHAMENTO DO MÊS", 10, deficit ? MainActivity.DANGER : 0xFF537B3C, true);
        label.setPadding(activity.dp(8), 0, 0, 0);
        heading.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(heading);
        activity.space(card, 12);
        final LinearLayout content = activity.row();
        final LinearLayout left = activity.col();
        final LinearLayout right = activity.col();
        right.setGravity(Gravity.CENTER);
        // Clip the fixed-width mascot column instead of letting it push the values out of the card.
        content.setClipChildren(true);
        // Compact layout is chosen for large font scales (1.3 and up) or screens narrower than 340
        // dp. It moves the hero amount under the row (56 dp tall instead of 48 dp in the left
        // column), stacks the two actions vertically and splits the four stats into two rows.
        final boolean compact = activity.getResources().getConfiguration().fontScale >= 1.3f
                || activity.getResources().getConfiguration().screenWidthDp < 340;
        activity.addText(left, activity.mlabel(month).toUpperCase(new Locale("pt", "BR")), 9, MainActivity.MUTED, true);
        activity.space(left, 6);
        activity.addText(left, result.custom()
                ? (deficit ? "Falta prevista em " : "Saldo previsto em ") + activity.dlabel(result.date)
                : (deficit ? "Falta prevista no mês" : "Sobra prevista no mês"), 15, MainActivity.INK, false);
        if (!compact) {
            activity.space(left, 8);
            left.addView(heroAmount(activity, Math.abs(forecast.end), deficit),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48)));
        }
        content.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Narrower mascot column on screens below 360 dp.
        final int wideDp = activity.getResources().getConfiguration().screenWidthDp < 360 ? 96 : 112;
        // The first numeric argument is picked in this order: hidden values first, then deficit,
        // then a negative minimum, then the default; the hint text below follows the same order so
        // both stay consistent.
        final BugMascot mascot = new BugMascot(activity, activity.hidden ? 70 : deficit ? 30
                : forecast.min < 0 ? 60 : 80, false, activity.hidden, true);
        right.addView(mascot, new LinearLayout.LayoutParams(activity.dp(wideDp), activity.dp(wideDp)));
        final TextView mascotCaption = activity.text("BUG · SEU PARCEIRO", 7, 0xFF436435, true);
        mascotCaption.setGravity(Gravity.CENTER);
        right.addView(mascotCaption);
        final TextView mascotHint = activity.text(activity.hidden ? "De olho no seu mês."
                : deficit ? "Vamos cuidar do caixa." : forecast.min < 0 ? "De olho nas datas." : "De olho no seu mês.",
                9, MainActivity.MUTED, false);
        mascotHint.setGravity(Gravity.CENTER);
        right.addView(mascotHint);
        final LinearLayout.LayoutParams visual = new LinearLayout.LayoutParams(activity.dp(wideDp), ViewGroup.LayoutParams.WRAP_CONTENT);
        visual.leftMargin = activity.dp(8);
        content.addView(right, visual);
        card.addView(content);
        if (compact) card.addView(heroAmount(activity, Math.abs(forecast.end), deficit),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(56)));
        final TextView period = activity.link("Até " + activity.dlabel(result.date) + " · Alterar data  ›", new Runnable() {
            public void run() { ForecastDateScreens.choose(activity); }
        });
        period.setTextSize(11);
        card.addView(period);
        // The result note is printed only when non-empty.
        if (!result.note.isEmpty()) activity.addText(card, result.note, 10, MainActivity.MUTED, false);
        // A positive sameDayRisk adds a red warning that the balance relies on income arriving the
        // same day.
        if (result.sameDayRisk > 0) activity.addText(card,
                "Depende de uma entrada no mesmo dia.", 10, MainActivity.DANGER, false);
        activity.space(card, 10);
        // Both layout params below are built fresh for each button because a LayoutParams instance
        // is set on one view at a time.
        final LinearLayout actions = compact ? activity.col() : activity.row();
        final TextView simulate = activity.button("Simular compra", false, new Runnable() { public void run() {
            activity.go("simulator");
        }});
        simulate.setTextSize(11);
        simulate.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        simulate.setBackground(activity.bg(background, 12));
        LinearLayout.LayoutParams wide = compact ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        actions.addView(simulate, wide);
        // A negative minimum balance changes the alerts link text and turns it red.
        final TextView alerts = activity.link(forecast.min < 0 ? "Atenção às datas  →" : "Ver alertas  →",
                new Runnable() { public void run() { activity.go("alerts"); }});
        alerts.setTextSize(11);
        alerts.setGravity(Gravity.CENTER);
        if (forecast.min < 0) alerts.setTextColor(AppTheme.foreground(MainActivity.DANGER));
        wide = compact ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        actions.addView(alerts, wide);
        card.addView(actions);
        activity.space(card, 12);
        divider(activity, card, deficit ? 0xFFECD9D0 : 0xFFD2E2C2);
        activity.space(card, 12);
        // Non-compact: all four stats go into this one row, which is already attached to the card,
        // so the later two still appear in it. Compact: a second row is created after the first
        // two and attached after a spacer.
        LinearLayout itemsRow = activity.row();
        stat(activity, itemsRow, "Caixa hoje", opening, MainActivity.INK);
        stat(activity, itemsRow, "A receber", forecast.expected, MainActivity.INK);
        card.addView(itemsRow);
        if (compact) itemsRow = activity.row();
        stat(activity, itemsRow, "A pagar", forecast.committed, MainActivity.INK);
        stat(activity, itemsRow, deficit ? "Falta prevista" : "Sobra",
                Math.abs(forecast.end), deficit ? MainActivity.DANGER : MainActivity.FOREST);
        if (compact) { activity.space(card, 10); card.addView(itemsRow); }
        activity.space(card, 4);
        // The disclosure key includes the month; the lambda fills the container it is given with
        // paymentBreakdown for the same result.
        activity.disclosure(card, "forecast-payments-" + month, "O que entra em A pagar?",
                part -> paymentBreakdown(activity, part, result));
        // The cash plan preview sits between the two disclosures and uses the same plan as the
        // breakdown.
        CashPlanScreens.peek(activity, card, result.plan);
        // Details list the cycle totals, each own invoice still owed, receipts from other
        // competence months, and the closing balance, followed by warnings that appear only when
        // their condition holds.
        activity.disclosure(card, "forecast-" + month, "Detalhes da previsão", details -> {
            final FinancialCycle.Report cycle = result.cycle;
            activity.addText(details, "Competência " + activity.mlabel(month) + " · "
                    + activity.dlabel(cycle.start) + " a " + activity.dlabel(cycle.end), 12, MainActivity.INK, true);
            activity.space(details, 8);
            line(activity, details, "Receita da competência", cycle.income);
            line(activity, details, "Recebida", cycle.received);
            line(activity, details, "Ainda sem confirmação", cycle.unconfirmed);
            line(activity, details, "Despesas da competência", cycle.spending);
            line(activity, details, "Compromissos próprios pendentes", cycle.ownPending);
            // Only the unpaid remainder of each own invoice is listed.
            for (FinancialCycle.Entry entry : cycle.own) {
                if (entry.item.type.equals("invoice") && entry.remainingAmount > 0)
                    line(activity, details, entry.item.name + " · vence " + activity.dlabel(entry.dueDate),
                    entry.remainingAmount);
            }
            line(activity, details, "Pendências vencidas anteriores", cycle.priorOverdue);
            line(activity, details, "Total comprometido da competência", cycle.committed());
            // Receipts that belong to another competence month are listed one by one.
            for (FinancialCycle.Receipt receipt : cycle.cashReceipts)
                if (!receipt.competenceMonth.equals(month))
                    line(activity, details, receipt.name + " · "
                            + activity.mlabel(receipt.competenceMonth) + " · " + activity.dlabel(receipt.dueDate),
                            receipt.remainingAmount);
            line(activity, details, "Saldo de caixa previsto em " + activity.dlabel(result.date), forecast.end);
            // Overdue income that is not yet confirmed is excluded from the forecast; the amount
            // is shown in red when positive and the following link lets the user review it.
            final long lateIncome = CashProjection.lateIncome(activity.state, activity.now);
            if (lateIncome > 0) {
                activity.addText(details, activity.money(lateIncome)
                        + " de entradas vencidas estão fora da previsão até a confirmação.",
                        12, MainActivity.DANGER, false);
                activity.space(details, 10);
            }
            if (CashProjection.lateIncome(activity.state, activity.now) > 0)
                details.addView(activity.link("Conferir entradas  ›", new Runnable() { public void run() {
                // Jumps to the current month's incomes section in the data tab, setting month, tab
                // and section before render so the new screen reads them.
                activity.selectedMonth = Engine.month(activity.now); activity.tab = "data"; activity.section = "incomes"; activity.render();
                }}));
            // Estimated income and a negative minimum balance are shown only when they apply.
            if (forecast.expectedEstimated > 0) line(activity, details, "Entradas estimadas", forecast.expectedEstimated);
            if (forecast.min < 0) line(activity, details, "Menor caixa até " + activity.dlabel(result.date), forecast.min);
            // The optional buffer from settings is only compared, never subtracted: with a buffer
            // of 500 and a minimum of 300 the warning shows while forecast.end stays unchanged; a
            // buffer of 0 or less disables the check.
            final long buffer = Engine.map(activity.state, "settings").optLong("buffer");
            if (buffer > 0 && forecast.min < buffer) {
                activity.addText(details,
                        "O caixa pode ficar abaixo da referência de " + activity.money(buffer)
                        + ". Ela não é descontada da previsão.", 12, MainActivity.DANGER, false);
                activity.space(details, 10);
            }
            activity.addText(details, "Caixa + entradas cadastradas com data − pagamentos pendentes. Reservas, renda variável, entradas vencidas sem confirmação e recorrências apenas estimadas ficam fora da base. Compras futuras não cadastradas não entram.",
                    12, MainActivity.MUTED, false);
            activity.space(details, 12);
            details.addView(activity.link("Ver próximos meses  ›", new Runnable() { public void run() {
                activity.go("planning"); }}));
        });
        activity.space(activity.content, 16);
    }

    /**
     * A 1 dp full-width rule whose colour goes through AppTheme.background so it follows the
     * active theme.
     */
    static void divider(MainActivity activity, LinearLayout parent, int color) {
        View line = new View(activity);
        line.setBackgroundColor(AppTheme.background(color));
        parent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(1)));
    }

    /**
     * Large single-line amount in the deficit or positive colour. If the formatted text contains
     * "R$", those two characters are shrunk to 55% so the digits dominate; setText with the
     * spanned copy replaces the plain text set at creation.
     */
    static TextView heroAmount(MainActivity activity, long value, boolean deficit) {
        String money = activity.money(value);
        SpannableString styled = new SpannableString(money);
        int start = money.indexOf("R$");
        if (start >= 0) styled.setSpan(new RelativeSizeSpan(.55f), start, start + 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final TextView text = activity.text(money, 36, deficit ? MainActivity.DANGER : MainActivity.FOREST, true);
        text.setText(styled);
        // Single line, autosized between 14 and 36 sp.
        text.setMaxLines(1);
        text.setHorizontallyScrolling(false);
        text.setIncludeFontPadding(false);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setAutoSizeTextTypeUniformWithConfiguration(14, 36, 1,
                TypedValue.COMPLEX_UNIT_SP);
        return text;
    }

    /**
     * A stat cell with a small label over a bold value; each cell has weight 1, so cells in a row
     * share its width equally. The fixed heights of 16 and 22 dp bound the autosize ranges of 8–9
     * sp and 8–12 sp, letting long amounts shrink instead of wrapping.
     */
    static void stat(MainActivity activity, LinearLayout parent, String label, long value, int color) {
        final LinearLayout cell = activity.col();
        cell.setPadding(0, 0, activity.dp(5), 0);
        final TextView labelView = activity.text(label, 9, MainActivity.MUTED, false);
        labelView.setMaxLines(1);
        labelView.setHorizontallyScrolling(false);
        labelView.setAutoSizeTextTypeUniformWithConfiguration(8, 9, 1,
                TypedValue.COMPLEX_UNIT_SP);
        cell.addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(16)));
        final TextView valueView = activity.text(activity.money(value), 12, color, true);
        valueView.setMaxLines(1);
        valueView.setHorizontallyScrolling(false);
        valueView.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1,
                TypedValue.COMPLEX_UNIT_SP);
        cell.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(22)));
        parent.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Without Plus, shows an upsell heading and button but still offers registering an existing
     * installment plan, then returns. With Plus, shows actions, help and the selected month's
     * timeline, then one card for each of the twelve months starting at the current month.
     */
    public static void months(final MainActivity activity) {
        if (!Plans.plus(activity)) {
            activity.heading("PLANEJAMENTO PLUS", "Veja seu futuro financeiro.",
                    "Compare os próximos meses e o fim de cada parcela.");
            activity.content.addView(activity.button("Conhecer o Plus", true,
                    new Runnable() { public void run() { Plans.open(activity); } }));
            activity.space(activity.content, 12);
            activity.content.addView(activity.button("Cadastrar parcelamento existente", false,
                    new Runnable() { public void run() { edit(activity, null); } }));
            return;
        }
        activity.heading("SEU FUTURO FINANCEIRO", "Quanto vai sobrar?",
                "Caixa atual + entradas previstas − contas, faturas e parcelas restantes.");
        activity.content.addView(activity.button("Cadastrar parcelamento existente", true,
                new Runnable() { public void run() { edit(activity, null); } }));
        activity.space(activity.content, 10);
        activity.content.addView(activity.button("Cadastrar salário, vendas ou comissão", false,
                new Runnable() { public void run() { activity.edit("income", null); } }));
        activity.space(activity.content, 16);
        activity.help(activity.content, "planning-help", "Como funciona", "As parcelas entram automaticamente nos meses correspondentes. Pagamentos e recebimentos são confirmados por você. O app não movimenta dinheiro no banco.");
        activity.disclosure(activity.content, "planning-timeline-" + activity.selectedMonth,
                "Agenda de " + activity.mlabel(activity.selectedMonth),
                part -> MonthlyScreens.timeline(activity, part));
        activity.space(activity.content, 12);
        final String start = Engine.month(activity.now);
        for (int offset = 0; offset < 12; offset++) {
            final String month = Engine.shift(start, offset);
            // Two forecasts per month: the default one, and one with the extra false argument
            // whose balance is captioned as having no estimates; the caption appears only when the
            // two closing balances differ.
            final Engine.Forecast forecast = CashProjection.forecast(activity.state, month, activity.now);
            final Engine.Forecast firm = CashProjection.forecast(activity.state, month, activity.now, false);
            LinearLayout card = activity.card(activity.content, Color.WHITE, 18);
            activity.addText(card, activity.mlabel(month), 16, MainActivity.INK, true);
            activity.space(card, 8);
            activity.addText(card, "Saldo final previsto: " + activity.money(forecast.end), 23,
                    forecast.end < 0 ? MainActivity.DANGER : MainActivity.FOREST, true);
            activity.space(card, 10);
            line(activity, card, "Entradas previstas no mês", forecast.expected);
            // Negated so the amount payable renders as a negative, red value through line.
            line(activity, card, "A pagar no mês", -forecast.committed);
            // Months that inherit a shortfall state how much of it is included.
            if (forecast.carryDebt > 0) activity.addText(card,
                    "Inclui falta anterior · " + activity.money(forecast.carryDebt), 11, MainActivity.DANGER, false);
            if (firm.end != forecast.end) activity.addText(card,
                    "Sem estimativas até aqui: " + activity.money(firm.end), 11,
                    firm.end < 0 ? MainActivity.DANGER : MainActivity.MUTED, false);
            activity.space(card, 9);
            card.addView(activity.button("Abrir este mês", false, new Runnable() {
                // Opening a month sets selectedMonth before navigating so the overview reads the
                // chosen month.
                public void run() { activity.selectedMonth = month; activity.go("overview"); } }));
            activity.space(activity.content, 13);
        }
    }

    /**
     * Lists every installment plan with its outstanding count, remaining amount, first unpaid
     * month, payment channel and edit/remove actions; a hint with a worked example shows when no
     * plans exist.
     */
    public static void list(final MainActivity activity) {
        activity.content.addView(activity.button("＋ Compra já parcelada", true, new Runnable() {
            public void run() { edit(activity, null); }
        }));
        activity.space(activity.content, 14);
        activity.help(activity.content, "installments-help", "Como cadastrar parcelas",
                "Informe o valor de cada parcela, quantas já foram pagas e o mês da próxima. Se a primeira já está na fatura inicial, marque essa opção para evitar duplicação. Para converter um gasto antigo lançado pelo total, corrija primeiro esse lançamento.");
        for (final JSONObject plan : Planning.plans(activity.state)) {
            long remaining = 0; String first = "";
            int pending = 0;
            // Walks every installment index; each unpaid month adds one to pending and its own
            // amount, so a different last installment is counted correctly. Example: 12
            // installments of which 4 are paid leaves pending 8 and remaining equal to the sum of
            // those 8 amounts, and first is the month of the earliest unpaid index.
            for (int i = 0; i < Planning.count(plan); i++) {
                String month = Planning.month(plan, i);
                if (!Planning.paid(activity.state, plan, month)) {
                    pending++;
                    remaining += Planning.amount(plan, i);
                    if (first.isEmpty()) first = month;
                }
            }
            LinearLayout card = activity.card(activity.content, Color.WHITE, 18);
            activity.addText(card, plan.optString("name"), 17, MainActivity.INK, true);
            activity.space(card, 9);
            activity.addText(card, pending == 0 ? "Parcelamento quitado" : pending
                    + " parcela(s) pendente(s) · " + activity.money(remaining), 21, MainActivity.INK, true);
            activity.space(card, 7);
            activity.addText(card, "Valor regular: " + activity.money(plan.optLong("amount")) + " · "
                    + plan.optString("category"), 11, MainActivity.MUTED, false);
            if (!first.isEmpty()) activity.addText(card, "Próxima pendente: " + activity.mlabel(first), 11, MainActivity.MUTED, false);
            // With no cardId, or a cardId that no longer matches a card, the plan is described as
            // paid outside a card.
            JSONObject linkedCard = plan.has("cardId") ? Engine.find(activity.state, "cards", plan.optString("cardId")) : null;
            activity.addText(card, linkedCard == null ? "Boleto / compromisso fora do cartão"
                           : "Nas faturas de " + linkedCard.optString("name"), 11, MainActivity.MUTED, false);
            activity.space(card, 12);
            card.addView(activity.button("Ver / corrigir cadastro", false, new Runnable() {
                public void run() { edit(activity, plan); }
            }));
            activity.space(card, 8);
            // Removal asks for confirmation, then rejects plans with registered payments through
            // editable. It removes bank links and the installment record on a copy of the state
            // and persists the copy; any exception becomes a toast, and activity.state is replaced
            // only if persist succeeds.
            card.addView(activity.button("Remover cadastro", false, new Runnable() { public void run() {
                new AlertDialog.Builder(activity).setTitle("Remover este parcelamento?")
                .setMessage("As parcelas sairão das próximas projeções. Remova somente para corrigir uma duplicata ou um cadastro incorreto.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Remover", new
                DialogInterface.OnClickListener() { public void onClick(
                DialogInterface dialog,int which){ try{editable(activity.state,plan);JSONObject copy=Engine.copy(activity.state);
                BankIntegration.removePlan(copy,plan); Engine.remove(copy,"installments",plan.optString("id")); persist(activity,copy);
                } catch(Exception e){activity.toast(e.getMessage());}}}).show(); }}));
            activity.space(activity.content, 13);
        }
        if (Planning.plans(activity.state).isEmpty()) activity.note(activity.content,
                "Se uma compra de 12 parcelas já teve 4 pagas, cadastre 12 no total, 4 pagas e o mês da 5ª. As 8 restantes entram nos meses seguintes.");
    }

    /**
     * Parses an integer form field and enforces min..max inclusive; a parse error or out-of-range
     * value both give the same message about installment counts, e.g. total "0" or "abc" is
     * rejected.
     */
    static int integer(MainActivity.Form form, String key, int min, int max) {
        try { int value = Integer.parseInt(form.v(key)); if (value < min || value > max) throw new Exception(); return value; }
        catch (Exception e) { throw new IllegalArgumentException("Confira a quantidade de parcelas: total de 1 a 120, pagas menor que o total."); }
    }

    /**
     * Throws if any installment month already shows a payment. For card plans the check is any
     * positive amount in invoicePayments for that card and month, so a payment on that invoice
     * blocks the change even if it covered other purchases; other plans use Planning.paid.
     */
    static void editable(JSONObject state, JSONObject plan) {
        for (int i = 0; i < Planning.count(plan); i++) {
            String month = Planning.month(plan, i);
            boolean started = plan.has("cardId") ? Engine.map(state, "invoicePayments")
                    .optLong(Engine.key(plan.optString("cardId"), month)) > 0 : Planning.paid(state, plan, month);
            if (started) throw new IllegalArgumentException("Este parcelamento já tem pagamento registrado. Preserve o cadastro para manter o histórico.");
        }
    }

    /**
     * Opens the create/edit form for an installment plan, or a new one when plan is null. Plans
     * with bank import markers are refused with an explanation, and a demo state calls
     * activity.start() instead of showing the form.
     */
    public static void edit(final MainActivity activity, final JSONObject plan) {
        if (plan != null && (plan.has("bankTxKey") || plan.has("bankCoveredMonths"))) {
            BankScreens.message(activity, "Parcelamento importado", "Para corrigir este parcelamento, remova o cadastro e revise a compra novamente no extrato. A remoção preserva o valor da fatura conciliada; parcelas com pagamento registrado são mantidas.");
            return;
        }
        if (activity.state.optBoolean("demo")) { activity.start(); return; }
        final MainActivity.Form form = activity.new Form();
        final boolean create = plan == null;
        JSONObject source = create ? new JSONObject() : plan;
        // An edit keeps the existing id so the saved plan replaces the old record under the same
        // id.
        final String id = create ? UUID.randomUUID().toString() : source.optString("id");
        form.e("name", "O que foi comprado?", source.optString("name"), false);
        form.s("category", "Categoria", Arrays.asList(PurchaseEngine.CATEGORIES),
                Arrays.asList(PurchaseEngine.CATEGORIES), source.optString("category", "Compras"));
        form.e("amount", "Valor de cada parcela (R$)", create ? "" : activity.value(source.optLong("amount")), true);
        // The different-last-installment field is blank for new plans and when lastAmount equals
        // amount; a blank field on save means the last installment equals the regular one.
        form.e("last", "Última parcela diferente (R$) · opcional",
                create || source.optLong("lastAmount") == source.optLong("amount")
                ? "" : activity.value(source.optLong("lastAmount")), true);
        form.e("total", "Total de parcelas da compra", String.valueOf(source.optInt("totalCount", 12)), true);
        form.e("paid", "Parcelas já pagas antes deste cadastro", String.valueOf(source.optInt("paidCount", 0)), true);
        List<String> months = new ArrayList<>(), values = new ArrayList<>();
        String first = Engine.month(activity.now);
        // Month choices run from 12 months before to 24 months after the current month. A stored
        // startMonth outside that window is inserted first so editing does not silently change it;
        // new plans default to next month.
        for (int i = -12; i <= 24; i++) { String m = Engine.shift(first, i); months.add(activity.mlabel(m)); values.add(m); }
        if (!create && !values.contains(source.optString("startMonth"))) {
            months.add(0, activity.mlabel(source.optString("startMonth"))); values.add(0, source.optString("startMonth"));
        }
        form.s("month", "Mês da próxima parcela a pagar", months, values,
                source.optString("startMonth", Engine.shift(first, 1)));
        List<String> cardNames = new ArrayList<>(), cardIds = new ArrayList<>();
        // An empty id marks a payment outside any card; save reads this to decide where the due
        // day comes from.
        cardNames.add("Fora do cartão · boleto / carnê"); cardIds.add("");
        for (JSONObject card : Engine.rows(activity.state, "cards")) {
            cardNames.add("Cartão · " + card.optString("name")
                    + " · base em " + activity.mlabel(card.optString("baseMonth")));
            cardIds.add(card.optString("id"));
        }
        form.s("card", "Onde serão pagas?", cardNames, cardIds, source.optString("cardId", ""));
        form.e("day", "Dia de vencimento · para boleto/carnê", String.valueOf(source.optInt("day", 10)), true);
        form.c("included", "A primeira restante já está na fatura inicial desse cartão", source.optBoolean("baseIncluded"));
        form.c("budget", "Contar cada parcela na meta opcional do mês em que vence",
                source.optBoolean("discretionary", true));
        // Without a monthly goal the budget checkbox is hidden, but its checked value is still
        // read and saved.
        if (!Monthly.goal(activity.state)) form.checks.get("budget").setVisibility(View.GONE);
        form.info("As parcelas já pagas ficam fora das projeções. A primeira incluída na fatura inicial precisa ter o mesmo mês da base. Não informe como parcela algo que já está em outro gasto ou conta fixa.");
        // The save action re-runs editable so a payment registered while the form was open still
        // blocks the edit. It then validates the counts, amounts and due day, removes the old
        // record on a copy and persists the new plan built by Planning.add.
        form.show(create ? "Cadastrar parcelas restantes" : "Corrigir parcelamento", "Salvar parcelas", () -> {
            if (!create) editable(activity.state, plan);
            // paid may be 0..119 but must also be below total: total 12 with paid 12 is rejected
            // by the next check.
            int total = integer(form, "total", 1, 120), paid = integer(form, "paid", 0, 119);
            if (paid >= total) throw new IllegalArgumentException("Todas as parcelas já foram pagas; não há saldo a projetar.");
            long amount = form.amount("amount");
            long last = form.v("last").isEmpty() ? amount : form.amount("last");
            String cardId = form.choice("card");
            // Card plans take the card's dueDay; only plans outside a card use the day field.
            int day = cardId.isEmpty() ? form.day("day") : Engine.find(activity.state, "cards", cardId).optInt("dueDay");
            JSONObject next = Engine.copy(activity.state);
            if (!create) Engine.remove(next, "installments", id);
            persist(activity, Planning.add(next, id, form.required("name"), form.choice("category"), amount, last, total, paid,
                    form.choice("month"), day, cardId, form.checked("included"), form.checked("budget")));
        });
    }

    /**
     * Rejects states that fail Engine.valid, writes the serialized state to SecureStore before
     * swapping it into activity.state, then reschedules reminders and re-renders. Any exception
     * along the way is rethrown as a single IllegalArgumentException with a save-failed message.
     */
    static void persist(MainActivity activity, JSONObject next) {
        try {
            if (!Engine.valid(next)) throw new Exception();
            SecureStore.write(activity, "state", next.toString());
            activity.state = next; ReminderReceiver.schedule(activity); activity.render();
        } catch (Exception e) { throw new IllegalArgumentException("Não foi possível salvar. O cadastro anterior foi preservado."); }
    }
}

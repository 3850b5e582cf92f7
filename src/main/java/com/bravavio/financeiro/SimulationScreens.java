/*
 * Builds the purchase-simulation screens on MainActivity and keeps their state between renders in
 * a Session held at a.simulation. When Plans.plus(a) is true, the user types a question,
 * SimulationQuestion.read turns it into a draft, form pre-fills from that draft, and confirming
 * stores a validated input. Each later call to show then passes that input to
 * PurchaseSimulation.calculate and draws the month-by-month result. Otherwise basicHome and basic
 * offer a single payment from one account for the current month, with the answer shown in a
 * dialog. Every screen adds its views to a.content, and confirm actions re-render to rebuild it.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Compra simulada em uma ou várias vezes. */
public final class SimulationScreens {

    /** Esconde o teclado ao confirmar uma pergunta ou simulação. */
    static void hideKeyboard(MainActivity a) {
        // getCurrentFocus returns null when no view holds focus, and then there is no window
        // token, so nothing is hidden.
        View f = a.getCurrentFocus();
        if (f != null) {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
        }
    }

    /**
     * Rebuilds the whole simulator tab from the Session on every render, so the conversation, the
     * typed text and the confirmed input survive each rebuild.
     */
    public static void show(MainActivity a) {
        if (!Plans.plus(a)) { basicHome(a); return; }
        Session s = a.simulation;

        LinearLayout top = a.row();
        top.addView(new BugMascot(a, 80, false, a.hidden), new LinearLayout.LayoutParams(a.dp(64), a.dp(64)));
        LinearLayout words = a.col();
        words.setPadding(a.dp(10), 0, 0, 0);
        a.addText(words, "E se eu…", 25, MainActivity.INK, true);
        a.addText(words, "Uma compra. Todos os meses à vista.", 11, MainActivity.MUTED, false);
        top.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        a.content.addView(top);

        a.space(a.content, 14);
        LinearLayout ask = a.card(a.content, MainActivity.SOFT, 16);
        a.addText(ask, "Pergunte ao BUG", 16, MainActivity.INK, true);
        a.space(ask, 6);
        if (a.hidden) {
            // Sem mostrar os valores não há situação a montar; o campo de escrita fica fora do caminho.
            a.addText(ask, "Mostre os valores para montar uma simulação.", 12, MainActivity.MUTED, false);
            // Clearing hidden and re-rendering calls show again, and this time it takes the branch
            // with the message box.
            ask.addView(a.button("Mostrar valores", false, () -> { a.hidden = false; a.render(); }));
        } else {
            a.addText(ask, "Escreva o valor, a data e as parcelas. Eu calculo o impacto.", 12, MainActivity.INK, false);
            a.space(ask, 10);
            // Each entry is a speaker and a text; lines from "Você" get a white bubble and all
            // others get the green tint.
            for (String[] line : s.conversation) {
                LinearLayout bubble = a.card(ask, line[0].equals("Você") ? Color.WHITE : 0xFFF4F8EE, 11);
                a.addText(bubble, line[0], 10, MainActivity.FOREST, true);
                a.addText(bubble, line[1], 12, MainActivity.INK, false);
                a.space(ask, 8);
            }
            EditText message = new EditText(a);
            message.setTextSize(13);
            message.setTextColor(AppTheme.foreground(MainActivity.INK));
            message.setHint("Ex.: R$ 1.200 em 6x, dia 15 do mês que vem, no cartão Nubank");
            message.setHintTextColor(AppTheme.foreground(MainActivity.MUTED));
            message.setMinLines(2);
            message.setMaxLines(4);
            message.setGravity(Gravity.TOP);
            message.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
            message.setBackground(a.bg(Color.WHITE, 12));
            message.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
            // The unsent text is restored from the session because the EditText is created anew on
            // every render.
            message.setText(s.composing);
            message.setContentDescription("Sua pergunta sobre a compra");
            message.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
                // Copying on every keystroke keeps s.composing current, so a re-render started
                // elsewhere does not lose half-typed text.
                @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) { s.composing = sequence.toString(); }
                @Override public void afterTextChanged(Editable editable) {}
            });
            ask.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            a.space(ask, 8);
            ask.addView(a.button("Enviar pergunta  →", true, () -> {
                // Empty or whitespace-only input only shows a toast and leaves the session
                // untouched.
                String text = message.getText().toString().trim();
                if (text.isEmpty()) { a.toast("Escreva a compra que quer simular."); return; }
                hideKeyboard(a);
                s.say("Você", text);
                // The shown result is dropped whenever a new question arrives, because the draft
                // may change; a result appears again only after the form is confirmed.
                s.confirmed = null;
                try {
                    // The previous draft goes to the parser so that follow-up messages can refine
                    // it. If read throws, s.draft keeps its old value and the exception message,
                    // or a generic line when it is null, becomes the BUG reply.
                    s.draft = SimulationQuestion.read(text, s.draft, a.state, a.now);
                    s.say("BUG", s.draft.notice);
                } catch (Exception e) {
                    s.say("BUG", e.getMessage() == null ? "Não entendi os dados. Confira pelo formulário." : e.getMessage());
                }
                // The text box is cleared only after the reply is stored, so the re-render shows
                // an empty field below the new bubbles.
                s.composing = "";
                a.renderKeepingScroll();
            }));
            // The link to the form appears only once at least one message exists.
            if (!s.conversation.isEmpty())
                ask.addView(a.link("Conferir dados e calcular  ›", () -> form(a)));
        }

        a.space(a.content, 12);
        LinearLayout actions = a.row();
        actions.addView(a.button("Preencher campos", false, () -> form(a)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Replacing the Session discards the draft, the conversation, the typed text and any
        // confirmed input in one step.
        TextView clear = a.link("Nova simulação", () -> { a.simulation = new Session(); a.renderKeepingScroll(); });
        clear.setGravity(Gravity.CENTER);
        actions.addView(clear, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        a.content.addView(actions);
        a.space(a.content, 16);

        if (s.confirmed != null) {
            // The result is recalculated on each render from the current a.state, so later edits
            // to the records change it. If the saved input no longer passes calculate, its message
            // is shown with a way back to the form.
            try { result(a, PurchaseSimulation.calculate(a.state, s.confirmed, a.now)); }
            catch (Exception e) {
                a.note(a.content, e.getMessage());
                a.content.addView(a.button("Revisar simulação", false, () -> form(a)));
            }
        } else {
            // With nothing confirmed, the card shows the baseline end balance of the selected
            // month, drawn in the danger colour when it is negative.
            Engine.Forecast base = FinancialCycle.reference(a.state, a.selectedMonth, a.now).forecast;
            LinearLayout ready = a.card(a.content, Color.WHITE, 16);
            a.addText(ready, "Seu cenário · " + a.mlabel(a.selectedMonth), 12, MainActivity.MUTED, false);
            a.addText(ready, a.money(base.end), 27, base.end < 0 ? MainActivity.DANGER : MainActivity.FOREST, true);
            a.addText(ready, "Caixa previsto até " + a.dlabel(FinancialCycle.end(a.state, a.selectedMonth)), 11, MainActivity.MUTED, false);
            a.space(a.content, 16);
        }

        a.content.addView(a.link("Pagar conta ou fatura com cartão  ›", () -> a.simulateDebt()));
        a.help(a.content, "simulation-help", "Sobre a previsão",
                "Simulação, sem registrar compras. Entradas e compromissos vêm dos seus cadastros. A sobra de um mês passa ao seguinte; cada parcela entra uma vez e termina no prazo. O BUG entende perguntas de compra com valor, data, cartão e parcelas. Outras situações podem ser preenchidas pelos campos.");
    }

    /** Data de compra sugerida: a informada, ou o dia de hoje no mês indicado, nunca antes de hoje. */
    static LocalDate suggestedDate(MainActivity a, SimulationQuestion.Draft draft) {
        // A date already in the draft always wins over the month hint.
        if (draft.input.date != null) return draft.input.date;
        // Otherwise today's day of the month is placed in the hinted month, or in the selected
        // month when the hint is empty. If today is the 20th and the hint names a past month, that
        // date is before today, so today is returned.
        LocalDate base = Engine.due(draft.monthHint.isEmpty() ? a.selectedMonth : draft.monthHint, a.now.getDayOfMonth());
        return base.isBefore(a.now) ? a.now : base;
    }

    /**
     * Same Plus check as show; without it the basic form opens instead. The fields are pre-filled
     * from the session draft.
     */
    public static void form(MainActivity a) {
        if (!Plans.plus(a)) { basic(a); return; }
        SimulationQuestion.Draft prefill = a.simulation.draft;
        PurchaseSimulation.Input prior = prefill.input;
        MainActivity.Form f = a.new Form();
        f.e("amount", "Valor TOTAL da compra (R$)", prior.amount > 0 ? a.value(prior.amount) : "", true);
        // A one-element array lets the picker callback and the confirm lambda both read and
        // replace the chosen date.
        final java.time.LocalDate[] selectedDate = new java.time.LocalDate[]{suggestedDate(a, prefill)};
        EditText dateField = f.e("date", "Quando pretende comprar?",
                selectedDate[0].format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")), false);
        // With no key listener and no focus, the date can only change through the picker opened on
        // click.
        dateField.setKeyListener(null);
        dateField.setFocusable(false);
        dateField.setOnClickListener(date -> {
            DatePickerDialog picker = new DatePickerDialog(a, (view, year, month, day) -> {
                // DatePickerDialog months are zero-based, hence the +1 here and the -1 when the
                // picker is seeded.
                selectedDate[0] = java.time.LocalDate.of(year, month + 1, day);
                dateField.setText(selectedDate[0].format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            }, selectedDate[0].getYear(), selectedDate[0].getMonthValue() - 1, selectedDate[0].getDayOfMonth());
            // The picker only accepts dates from today up to 24 months ahead, both taken at the
            // start of the day in the system zone.
            picker.getDatePicker().setMinDate(a.now.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
            picker.getDatePicker().setMaxDate(a.now.plusMonths(24).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
            com.bravavio.financeiro.ScreenPrivacy.apply(a, picker.getWindow());
            picker.show();
        });
        // labels and values are parallel lists: index 0 is the placeholder with an empty value,
        // and the other values are "account:" or "card:" plus the row id. Accounts flagged as
        // reserve are left out.
        java.util.List<String> labels = new java.util.ArrayList<>(), values = new java.util.ArrayList<>();
        labels.add("Escolha a conta ou cartão"); values.add("");
        for (JSONObject x : Engine.rows(a.state, "accounts")) if (!x.optBoolean("reserve")) {
            labels.add("À vista · " + x.optString("name")); values.add("account:" + x.optString("id"));
        }
        for (JSONObject x : Engine.rows(a.state, "cards")) {
            labels.add("Cartão · " + x.optString("name")); values.add("card:" + x.optString("id"));
        }
        // The stored payment choice from the draft is preselected.
        f.s("payment", "Como pretende pagar?", labels, values, prior.payment);
        // The count defaults to "1" when the draft has no positive count.
        f.e("count", "Quantas vezes? · 1 para à vista", prior.count > 0 ? String.valueOf(prior.count) : "1", true)
                .setInputType(InputType.TYPE_CLASS_NUMBER);
        // The rate field is only put into f.fields when this builder runs, so the confirm step
        // checks containsKey and falls back to the draft's rate.
        a.disclosure(f.body, "sim-fee", "Taxa total · opcional", details -> {
            a.addText(details, "Taxa total da compra (%)", 12, MainActivity.MUTED, true);
            EditText rate = new EditText(a);
            rate.setText(a.value(prior.rate));
            rate.setTextSize(15);
            rate.setTextColor(AppTheme.foreground(MainActivity.INK));
            rate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            rate.setSingleLine(true);
            rate.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10));
            rate.setBackground(a.bg(Color.WHITE, 10));
            rate.setContentDescription("Taxa total da compra em porcentagem");
            rate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            details.addView(rate, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48)));
            f.fields.put("rate", rate);
            a.space(details, 12);
        });
        f.info("Faturas seguem o fechamento do cartão. Apenas simulação.");
        f.show("Vamos calcular essa compra?", "Calcular meses", () -> {
            PurchaseSimulation.Input in = new PurchaseSimulation.Input();
            in.amount = f.amount("amount");
            in.date = selectedDate[0];
            in.payment = f.choice("payment");
            // A count that does not parse is turned into a message asking for 1 to 120
            // installments.
            try { in.count = Integer.parseInt(f.v("count")); }
            catch (Exception e) { throw new IllegalArgumentException("Informe de 1 a 120 parcelas."); }
            in.rate = f.fields.containsKey("rate") ? f.amount("rate") : prior.rate;
            // The result is thrown away; this call only checks the input. If it throws, the
            // session updates below do not run.
            PurchaseSimulation.calculate(a.state, in, a.now);
            // Separate copies keep the draft and the confirmed input from sharing one object, so
            // later draft edits do not change the confirmed input.
            a.simulation.draft.input = in.copy();
            a.simulation.draft.monthHint = Engine.month(in.date);
            a.simulation.confirmed = in.copy();
            // Makes the next result render scroll to the verdict once.
            a.simulation.focusResult = true;
            hideKeyboard(a); a.tab = "simulator"; a.render();
        });
    }

    /**
     * Page shown instead of the simulator when Plans.plus(a) is false: it offers the basic
     * simulation and a link to Plans.open.
     */
    static void basicHome(MainActivity a) {
        a.heading("E SE EU…", "Simule antes de comprar.", "Veja o impacto de uma compra à vista neste mês.");
        a.content.addView(a.button("Simular compra à vista", true, () -> basic(a)));
        a.space(a.content, 16);
        LinearLayout pro = a.card(a.content, MainActivity.SOFT, 18);
        a.addText(pro, "Mais cenários com o Plus", 18, MainActivity.INK, true);
        a.addText(pro, "Cartão, parcelas, próximos meses e perguntas ao BUG.", 12, MainActivity.MUTED, false);
        a.space(pro, 10);
        pro.addView(a.button("Conhecer o Plus", false, () -> Plans.open(a)));
    }

    /**
     * The forecast covers only the month of a.now, after simulatePurchase runs with the entered
     * amount and account. Nothing is written back to the records.
     */
    static void basic(MainActivity a) {
        MainActivity.Form f = a.new Form();
        f.e("amount", "Valor da compra (R$)", "", true);
        f.accounts("account", "De qual conta sairia?", false);
        f.info("Simulação à vista para o mês atual. Nenhum lançamento será salvo.");
        f.show("E se eu comprar?", "Simular", () -> {
            long amount = f.amount("amount");
            String account = f.choice("account");
            Engine.Forecast forecast = CashProjection.forecast(
                    Engine.simulatePurchase(a.state, amount, false, account, 0, a.now), Engine.month(a.now), a.now);
            // The dialog shows the absolute end balance, with "Faltariam" when it is negative; an
            // end of -15000 is shown as "Faltariam " followed by money(15000).
            new AlertDialog.Builder(a).setTitle("Seu mês com essa compra")
                    .setMessage((forecast.end < 0 ? "Faltariam " : "Sobrariam ") + a.money(Math.abs(forecast.end)))
                    .setPositiveButton("Entendi", null).show();
        });
    }

    static void result(MainActivity a, PurchaseSimulation.Result r) {
        // The verdict needs the row for the purchase month; without it nothing at all is drawn.
        PurchaseSimulation.Month purchaseMonth = r.months.stream()
                .filter(m -> m.month.equals(r.firstMonth)).findFirst().orElse(null);
        if (purchaseMonth == null) return;
        LinearLayout verdict = a.card(a.content, purchaseMonth.after.end < 0 ? 0xFFFCEEE9 : MainActivity.SOFT, 16);
        a.addText(verdict, "Sua compra simulada", 16, MainActivity.INK, true);
        a.space(verdict, 8);
        if (a.simulation.focusResult) {
            // The flag is cleared before posting so that later renders do not scroll again. post
            // waits for layout, so getTop is valid, and the scroll is skipped if the view has been
            // detached or the content is not inside a ScrollView.
            a.simulation.focusResult = false;
            verdict.post(() -> {
                if (!verdict.isAttachedToWindow() || !(a.content.getParent() instanceof ScrollView)) return;
                ((ScrollView) a.content.getParent()).smoothScrollTo(0, verdict.getTop());
            });
        }
        // A single payment shows the total; several show the count times each installment.
        a.addText(verdict, r.input.count == 1 ? a.money(r.total) : r.input.count + "× de " + a.money(r.each), 26, MainActivity.FOREST, true);
        // The last installment is only shown when it differs from the others.
        if (r.last != r.each)
            a.addText(verdict, "Última parcela: " + a.money(r.last), 11, MainActivity.MUTED, false);
        a.addText(verdict, r.paymentName + " · compra em " + r.input.date.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                11, MainActivity.MUTED, false);
        a.addText(verdict, (r.input.count == 1 ? "Pagamento" : "Primeira parcela") + " em "
                + r.firstDue.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                + (r.input.count > 1 ? " · termina em " + a.mlabel(r.lastMonth) : ""), 11, MainActivity.MUTED, false);
        a.addText(verdict, r.fee > 0 ? "Total com taxa: " + a.money(r.total) : "Sem taxa adicional", 11, MainActivity.MUTED, false);
        if (!r.warning.isEmpty()) { a.space(verdict, 8); a.addText(verdict, r.warning, 11, MainActivity.DANGER, false); }
        a.space(verdict, 10);
        // The closing balance of the purchase month with the purchase included sets both the
        // wording and the colour.
        a.addText(verdict, "BUG · Em " + a.mlabel(r.firstMonth)
                        + (purchaseMonth.after.end < 0 ? ", faltariam " : ", sobrariam ")
                        + a.money(Math.abs(purchaseMonth.after.end)) + " no fechamento.", 13,
                purchaseMonth.after.end < 0 ? MainActivity.DANGER : MainActivity.FOREST, true);
        verdict.addView(a.link("Mudar valor, data ou parcelas  ›", () -> form(a)));

        a.space(a.content, 18);
        a.addText(a.content, "Seu caixa, mês a mês", 18, MainActivity.INK, true);
        a.addText(a.content, "Antes e depois da compra · valores previstos", 11, MainActivity.MUTED, false);
        a.space(a.content, 12);
        // The first six months are listed directly and the rest go into blocks of twelve. With 20
        // months, rows 0 to 5 are inline, 6 to 17 fall in one block and 18 to 19 in another. Each
        // block key includes its start index, so every block has its own key.
        int quick = Math.min(6, r.months.size());
        for (int i = 0; i < quick; i++) month(a, a.content, r.months.get(i));
        for (int start = 6; start < r.months.size(); start += 12) {
            int from = start, to = Math.min(start + 12, r.months.size());
            a.disclosure(a.content, "sim-more-months-" + start,
                    "Ver " + a.mlabel(r.months.get(start).month) + " a " + a.mlabel(r.months.get(to - 1).month), details -> {
                for (int i = from; i < to; i++) month(a, details, r.months.get(i));
            });
        }
        a.addText(a.content, "A projeção inclui o saldo acumulado. Novas compras fora dos cadastros não entram. Uma sobra no fechamento pode esconder falta de caixa antes de receber.", 11, MainActivity.MUTED, false);
        a.space(a.content, 12);
    }

    /**
     * One card per month: the installment, end balance before and after the purchase, inflows and
     * outflows, a shortfall warning and a collapsible breakdown.
     */
    static void month(MainActivity a, LinearLayout target, PurchaseSimulation.Month row) {
        LinearLayout month = a.card(target, Color.WHITE, 15);
        LinearLayout head = a.row();
        head.addView(a.text(a.mlabel(row.month), 14, MainActivity.INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(a.text(row.installment > 0 ? "Parcela · " + a.money(row.installment) : "Sem parcela", 10, MainActivity.MUTED, false));
        month.addView(head);
        a.space(month, 12);
        LinearLayout values = a.row();
        compareCell(a, values, "Antes", row.before.end, MainActivity.MUTED);
        compareCell(a, values, "Com a compra", row.after.end, row.after.end < 0 ? MainActivity.DANGER : MainActivity.FOREST);
        month.addView(values);
        a.space(month, 10);
        PlanningScreens.line(a, month, "A receber", row.after.expected);
        // Commitments are negated so they are shown as outflows.
        PlanningScreens.line(a, month, "A pagar", -row.after.committed);
        if (row.after.shortfallDate != null)
            a.addText(month, "Aperto em " + a.dlabel(row.after.shortfallDate) + " · " + a.money(-row.after.shortfall), 11, MainActivity.DANGER, true);
        // A positive sum of overdue and inherited unconfirmed income means the month relies on
        // earlier money that is not yet confirmed.
        if (row.after.overdueIncome + row.after.inheritedUnconfirmed > 0)
            a.addText(month, "Depende de entradas anteriores ainda não confirmadas.", 10, MainActivity.DANGER, false);
        a.disclosure(month, "sim-month-" + row.month, "Ver composição", details -> {
            // When a debt is carried in, the opening balance is shown as zero and the debt gets
            // its own line just below.
            PlanningScreens.line(a, details, "Caixa inicial previsto",
                    row.after.carryDebt > 0 ? 0 : row.after.opening);
            PlanningScreens.line(a, details, "Compromissos deste mês", -row.after.monthCommitted);
            if (row.after.carryDebt > 0)
                PlanningScreens.line(a, details, "Falta anterior · uma vez", -row.after.carryDebt);
            PlanningScreens.line(a, details, "Menor caixa no mês", row.after.min);
            if (row.after.expectedEstimated > 0)
                PlanningScreens.line(a, details, "Renda estimada incluída", row.after.expectedEstimated);
            // How far the purchase has moved this month's end balance, summed over all months so
            // far.
            PlanningScreens.line(a, details, "Diferença acumulada", row.after.end - row.before.end);
        });
        a.space(target, 12);
    }

    /**
     * Columns share the row width equally. The amount stays on one line of fixed 33dp height and
     * shrinks from 20sp down to 11sp so that long values still fit.
     */
    static void compareCell(MainActivity a, LinearLayout row, String label, long value, int color) {
        LinearLayout column = a.col();
        column.setPadding(0, 0, a.dp(8), 0);
        a.addText(column, label, 10, MainActivity.MUTED, false);
        TextView amount = a.text(a.money(value), 20, color, true);
        amount.setMaxLines(1);
        amount.setHorizontallyScrolling(false);
        amount.setAutoSizeTextTypeUniformWithConfiguration(11, 20, 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        column.addView(amount, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(33)));
        row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Per-activity simulation state that outlives renders; confirmed stays null until the form
     * accepts an input.
     */
    public static final class Session {
        SimulationQuestion.Draft draft = new SimulationQuestion.Draft();
        String composing = "";
        PurchaseSimulation.Input confirmed;
        boolean focusResult = false;
        List<String[]> conversation = new ArrayList<>();
        /**
         * Keeps only the latest 8 entries: adding a ninth removes the oldest one.
         */
        void say(String who, String text) {
            conversation.add(new String[]{who, text});
            while (conversation.size() > 8) conversation.remove(0);
        }
    }
}

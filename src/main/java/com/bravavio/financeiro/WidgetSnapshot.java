/*
 * Turns a financial state, a date and a hidden flag into the texts and numbers the widget
 * displays. `from` picks one of four results. An invalid state gives the unavailable message. A
 * missing state, a demo state or a state with no accounts gives a setup prompt. A hidden state
 * gives masked values, and any other state gives the forecast figures. `ready` and `visible` tell
 * which of these happened, and the numeric fields are filled only in the visible case.
 */
package com.bravavio.financeiro;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

/** Modelo puro do widget, sem dependências do Android. */
public final class WidgetSnapshot {
    /**
     * Brazilian Portuguese is used for both the currency format and the month abbreviation.
     */
    private static final Locale PT = new Locale("pt", "BR");

    public String value, budgetText, status, monthLabel, description;
    public long surplus, funds;
    public int percent;
    public boolean ready, visible, alert, timingAlert;

    /**
     * Amounts are stored as cents. For example, 123456 is formatted as 1.234,56 with the real
     * sign.
     */
    private static String money(long cents) {
        return NumberFormat.getCurrencyInstance(PT).format(cents / 100.0);
    }

    /**
     * Every flag stays false and every number stays zero.
     */
    public static WidgetSnapshot unavailable() {
        WidgetSnapshot snapshot = new WidgetSnapshot();
        snapshot.value = "Abra o app";
        snapshot.budgetText = "Dados indisponíveis";
        snapshot.status = "Confira seu cadastro";
        snapshot.monthLabel = "Saldo disponível";
        snapshot.description = "Bravavio. Abra o app para conferir os dados protegidos.";
        return snapshot;
    }

    public static WidgetSnapshot from(JSONObject state, LocalDate today, boolean hidden) {
        // A null state is not treated as invalid. It falls through to the setup prompt below.
        if (state != null && !Engine.valid(state)) return unavailable();
        WidgetSnapshot snapshot = new WidgetSnapshot();
        // The month abbreviation has any period removed.
        snapshot.monthLabel = "Sobra prevista · "
                + today.format(DateTimeFormatter.ofPattern("MMM", PT)).replace(".", "");
        if (state == null || state.optBoolean("demo") || Engine.rows(state, "accounts").isEmpty()) {
            snapshot.value = "Configure";
            snapshot.budgetText = "Abra para cadastrar";
            snapshot.status = "Use seus próprios dados";
            snapshot.description = "Bravavio. Cadastre seu caixa e as entradas no aplicativo.";
            return snapshot;
        }
        // The forecast is computed up to the reference date of the active month. A custom
        // reference date replaces the month name with dd/MM in the label.
        ForecastReference.Result base = FinancialCycle.reference(state,
                FinancialCycle.activeMonth(state, today), today);
        Engine.Forecast forecast = base.forecast;
        snapshot.ready = true;
        if (base.custom()) snapshot.monthLabel = "Sobra prevista · "
                + base.date.format(DateTimeFormatter.ofPattern("dd/MM"));
        // `ready` is true here while `visible` stays false, and no amounts are written to the
        // fields.
        if (hidden) {
            snapshot.monthLabel = snapshot.monthLabel.replace(
                    "Sobra prevista", "Saldo do mês");
            snapshot.value = "R$ ••••";
            snapshot.budgetText = "Valores ocultos";
            snapshot.status = "Use o olho para mostrar";
            snapshot.description = "Bravavio. Valores do widget ocultos. Use o botão Mostrar valores do widget para exibir. Toque no restante do widget para abrir o aplicativo.";
            return snapshot;
        }
        snapshot.visible = true;
        snapshot.surplus = forecast.end;
        snapshot.funds = forecast.liquid + forecast.expected;
        // The sign is dropped here and shown through `alert` and the label instead. An `end` of
        // -5000 shows 50,00 under "Falta prevista".
        snapshot.value = money(Math.abs(snapshot.surplus));
        snapshot.budgetText = "/ " + money(snapshot.funds) + " previstos";
        // This is the surplus as a share of the funds, clamped to 0 through 100. A surplus of
        // 30000 over funds of 120000 gives 25. A negative surplus gives 0, and funds at or below
        // zero give 0 without dividing.
        snapshot.percent = snapshot.funds <= 0 ? 0 : (int)
                Math.max(0, Math.min(100, Math.max(0, snapshot.surplus) * 100 / snapshot.funds));
        snapshot.alert = forecast.end < 0;
        // This can be true even when the month ends positive, because it only depends on a
        // shortfall date being set.
        snapshot.timingAlert = forecast.shortfallDate != null;
        if (snapshot.alert) snapshot.monthLabel = snapshot.monthLabel.replace(
                "Sobra prevista", "Falta prevista");
        // When several status messages apply, this order decides which one shows: the timing
        // problem first, then unconfirmed income, then estimated income, then the default text.
        snapshot.status = snapshot.timingAlert
                ? "Atenção às datas das contas"
                : CashProjection.excludedIncome(state, Engine.month(today), today) > 0
                ? "Há entradas sem confirmação"
                : forecast.expectedEstimated > 0
                ? "Inclui estimativas de renda"
                : "Após entradas e contas";
        // This repeats the figures as one full sentence with the reference date in dd/MM, even
        // when the label shows a month name.
        snapshot.description = "Bravavio. "
                + (snapshot.alert ? "Falta prevista até " : "Saldo previsto até ")
                + base.date.format(DateTimeFormatter.ofPattern("dd/MM"))
                + ": " + snapshot.value
                + ". Saldo atual mais entradas previstas, menos contas, faturas e parcelas pendentes. "
                + snapshot.status + ". Toque para abrir.";
        return snapshot;
    }
}

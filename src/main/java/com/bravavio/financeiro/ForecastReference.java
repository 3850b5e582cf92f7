/*
 * Stores and applies the user's forecast end point, which is a mode plus a day of the month. valid
 * checks the saved setting, and preference falls back to end of month when that setting is absent
 * or invalid. calculate turns the preference into a reference date, then replays the month's
 * CashPlan days up to that date to build a forecast ending there. Income and payments after the
 * date are kept aside and checked against the monthly closing.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;

import org.json.JSONObject;

/** Preferência local da projeção. */
public final class ForecastReference {
    public static final String MONTH = "month_end", DAY = "day", CARD = "last_card";

    /**
     * Requires a String mode equal to one of the three constants, a whole day from 1 to 31 and,
     * when present, an offset that is a whole 0 or 1; an offset of 0.5 fails because optInt gives
     * 0, which differs from 0.5.
     */
    public static boolean valid(Object value) {
        if (!(value instanceof JSONObject data) || !(data.opt("mode") instanceof String)
                || !(data.opt("day") instanceof Number)) return false;
        String mode = data.optString("mode");
        double day = data.optDouble("day");
        // O deslocamento opcional precisa ser um inteiro 0 ou 1.
        if (data.has("offset") && (!(data.opt("offset") instanceof Number) || data.optDouble("offset") != data.optInt("offset")
                || data.optInt("offset") < 0 || data.optInt("offset") > 1)) return false;
        return (mode.equals(MONTH) || mode.equals(DAY) || mode.equals(CARD))
                && day == Math.rint(day) && day >= 1 && day <= 31;
    }

    public static JSONObject preference(JSONObject state) {
        JSONObject settings = state.optJSONObject("settings");
        // Returns the stored object when it is valid, otherwise a new end-of-month default with
        // day 31.
        JSONObject saved = settings == null ? null : settings.optJSONObject("forecastReference");
        if (valid(saved)) return saved;
        return Engine.obj("mode", MONTH, "day", 31);
    }

    public static final class Result {
        public LocalDate date;
        public String mode;
        public String note = "";
        public CashPlan.Report plan;
        public Engine.Forecast monthly;
        public Engine.Forecast forecast;
        public long laterIncome, laterPayments, sameDayRisk;
        public boolean custom() { return !MONTH.equals(mode); }
        public FinancialCycle.Report cycle;
    }

    public static Result calculate(JSONObject state, String month, LocalDate today) {
        // Compares month strings as text, so they must sort chronologically in that form.
        if (month.compareTo(Engine.month(today)) < 0)
            throw new IllegalArgumentException("Escolha o mês atual ou um mês futuro.");
        JSONObject preference = preference(state);
        Result result = new Result();
        result.mode = preference.optString("mode");
        result.date = Engine.due(month, 31);
        if (result.mode.equals(DAY)) result.date = Engine.due(month, preference.optInt("day"));
        // Card mode takes the latest positive invoice of this month from the base projection's
        // obligations; when there is none, it keeps the end-of-month date and sets a note.
        if (result.mode.equals(CARD)) {
            LocalDate lastInvoice = null;
            // Última fatura com valor do mês navegado.
            for (Engine.Item next : Engine.obligations(CashProjection.base(state, today), month, today))
                if (next.type.equals("invoice") && next.month.equals(month) && next.amount > 0
                        && (lastInvoice == null || next.date.isAfter(lastInvoice))) lastInvoice = next.date;
            if (lastInvoice == null) result.note = "Sem fatura cadastrada neste mês. Exibindo o fim do mês.";
            else result.date = lastInvoice;
        }
        // A reference date already in the past moves to today, and this note replaces any card
        // note.
        if (result.date.isBefore(today)) {
            result.date = today;
            result.note = "Essa data já passou. Exibindo a previsão a partir de hoje.";
        }

        result.plan = CashPlan.calculate(state, month, today);
        result.monthly = result.plan.closing;
        Engine.Forecast monthly = result.monthly;
        // A fresh forecast copies the closing's fixed fields; expected, committed, min, end,
        // shortfall and points are recomputed below only up to the reference date.
        result.forecast = new Engine.Forecast();
        result.forecast.liquid = monthly.liquid;
        result.forecast.reserve = monthly.reserve;
        result.forecast.total = monthly.total;
        result.forecast.opening = monthly.opening;
        result.forecast.periodStart = monthly.periodStart;
        result.forecast.carryDebt = monthly.carryDebt;
        result.forecast.inheritedUnconfirmed = monthly.inheritedUnconfirmed;
        result.forecast.remaining = monthly.remaining;
        result.forecast.spent = monthly.spent;

        // The current month starts from liquid cash; a later month starts from its opening balance
        // floored at 0.
        long balance = month.equals(Engine.month(today))
                ? monthly.liquid : Math.max(0, monthly.opening);
        result.forecast.min = balance;
        result.forecast.points.put(result.forecast.periodStart, balance);
        for (CashPlan.Day day : result.plan.days) {
            // Days after the reference date only add to the later totals; they never touch the
            // balance, the minimum or the points.
            if (day.date.isAfter(result.date)) { result.laterIncome += day.incoming; result.laterPayments += day.payments; continue; }
            result.forecast.expected += day.incoming;
            result.forecast.committed += day.payments;
            balance += day.incoming - day.payments;
            result.forecast.min = Math.min(result.forecast.min, balance);
            // Records only the first day the balance goes negative, with the missing amount as a
            // positive number.
            if (balance < 0 && result.forecast.shortfallDate == null) {
                result.forecast.shortfallDate = day.date;
                result.forecast.shortfall = -balance;
            }
            result.forecast.points.put(day.date, balance);
            if (day.date.equals(result.date)) result.sameDayRisk = day.sameDayRisk;
        }
        // Compromissos do mês sem a dívida herdada.
        result.forecast.monthCommitted = result.forecast.committed - result.forecast.carryDebt;
        result.forecast.end = balance;
        result.forecast.points.put(result.date, balance);
        // The safe amount is the minimum balance less the buffer, kept between 0 and remaining;
        // e.g. min 800, buffer 300 and remaining 1000 give 500.
        result.forecast.safe = Math.max(0, Math.min(result.forecast.remaining,
                result.forecast.min - Engine.map(state, "settings").optLong("buffer")));
        // The balance at the date, plus later income and minus later payments, must land exactly
        // on the monthly closing; otherwise an exception rejects the result.
        if (result.forecast.end + result.laterIncome - result.laterPayments != monthly.end)
            throw new IllegalStateException("Confira a composição da previsão por data.");
        return result;
    }
}

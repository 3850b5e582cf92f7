/*
 * Builds a day-by-day cash schedule for one month from the stored financial data. Incomes and
 * unpaid obligations are grouped onto dates, then a running balance is carried forward from an
 * opening figure. The final balance must equal the month-end figure from Engine.forecast, or
 * calculate throws. nextPayment, obligations and carriedGap reuse the same projection and filters
 * to answer narrower questions.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public final class CashPlan {
    public static final class Day {
        public LocalDate date;
        public long incoming;
        public long payments;
        public long opening;
        public long closing;
        public long shortage;
        public long sameDayRisk;
        public List<Engine.Item> items = new ArrayList<>();
        public List<String> incomeNames = new ArrayList<>();
        public List<FinancialCycle.Receipt> receipts = new ArrayList<>();
    }

    public static final class Report {
        public String month;
        public Engine.Forecast closing;
        public long excludedIncome;
        public long predictedPayments;
        public List<Day> days = new ArrayList<>();
        public Day firstGap;
        public Day next;
    }

    public static Report calculate(JSONObject source, String month, LocalDate today) {
        JSONObject p = CashProjection.base(source, today);
        Report report = new Report();
        report.month = month;
        report.closing = Engine.forecast(p, month, today, false);
        report.excludedIncome = CashProjection.excludedIncome(source, month, today);
        report.predictedPayments = CashProjection.predictedPayments(source, month);
        // The TreeMap keeps days in date order, which the running-balance loop relies on.
        TreeMap<LocalDate, Day> days = new TreeMap<>();
        boolean current = month.equals(Engine.month(today));
        // A shortfall carried from before is booked as a payment on the period's first day. It is
        // typed "carry" so later checks can tell it from real bills.
        if (report.closing.carryDebt > 0) {
            Day carried = day(days, report.closing.periodStart);
            carried.payments += report.closing.carryDebt;
            carried.items.add(new Engine.Item("carry", "Falta anterior · projetada", "",
                    "carry", month, carried.date, report.closing.carryDebt, false));
        }
        // Skips estimated incomes, incomes that do not occur this month, and incomes already
        // marked received under their id and month key.
        for (JSONObject income : Engine.rows(p, "incomes")) {
            if (income.optBoolean("estimated")
                    || !Planning.incomeOccurs(income, month)
                    || Engine.map(p, "received").optBoolean(Engine.key(
                    income.optString("id"), month))) continue;
            Day d = day(days, Engine.due(month, income.optInt("day")));
            d.incoming += income.optLong("amount");
            d.incomeNames.add(income.optString("name"));
        }
        for (Engine.Item item : Engine.obligations(p, month, today)) {
            // The current month keeps unpaid items from any month, while other months keep only
            // their own. Dates before the period start are moved onto it.
            if (item.paid || !(current || item.month.equals(month))) continue;
            Day d = day(days, item.date.isBefore(report.closing.periodStart)
                    ? report.closing.periodStart : item.date);
            d.payments += item.amount;
            d.items.add(item);
        }
        // Other months start from the forecast opening floored at zero. The current month starts
        // from the liquid balance instead.
        long opening = Math.max(0, report.closing.opening);
        if (current) opening = report.closing.liquid;
        for (Day d : days.values()) {
            d.opening = opening;
            d.closing = d.incoming + d.opening - d.payments;
            d.shortage = Math.max(0, -d.closing);
            // The part of the day's payments that only that day's income can cover. With opening
            // 100, incoming 500 and payments 300, closing is 300, shortage 0 and sameDayRisk 200.
            d.sameDayRisk = d.incoming > 0
                    ? Math.max(0, d.payments - Math.max(0, d.opening)) : 0;
            opening = d.closing;
            boolean hasReal = false;
            for (Engine.Item item : d.items) {
                if (!item.type.equals("carry")) hasReal = true;
            }
            // next is the first day with a non-carry item. firstGap is the first day ending
            // negative, which may be a carry-only day.
            if (report.next == null && hasReal) report.next = d;
            if (report.firstGap == null && d.shortage > 0) report.firstGap = d;
            report.days.add(d);
        }
        // The day-by-day balance must end where the forecast does.
        if (opening != report.closing.end) {
            throw new IllegalStateException(
                    "A agenda não corresponde à previsão. Confira os cadastros.");
        }
        return report;
    }

    static Day day(TreeMap<LocalDate, Day> days, LocalDate date) {
        Day d = days.get(date);
        if (d == null) {
            d = new Day();
            d.date = date;
            days.put(date, d);
        }
        return d;
    }

    public static Day nextPayment(JSONObject source, String start, LocalDate today) {
        // Tries the start month and the twelve months after it, building a full report for each.
        // It returns null if none has a day with a real item. A mismatch in any month throws.
        for (int i = 0; i < 13; i++) {
            String m = Engine.shift(start, i);
            Day day = calculate(source, m, today).next;
            if (day != null) return day;
        }
        return null;
    }

    /**
     * True only for a non-empty day whose items are all carried debt, meaning the gap holds no
     * bill of its own.
     */
    public static boolean carriedGap(Day d) {
        if (d == null || d.items.isEmpty()) return false;
        for (Engine.Item item : d.items) {
            if (!item.type.equals("carry")) return false;
        }
        return true;
    }

    /**
     * Uses the same unpaid-item filter as calculate, but leaves dates unclamped and sums nothing.
     */
    public static List<Engine.Item> obligations(JSONObject source, String month,
            LocalDate today) {
        JSONObject p = CashProjection.base(source, today);
        List<Engine.Item> output = new ArrayList<>();
        for (Engine.Item item : Engine.obligations(p, month, today)) {
            if (!item.paid && (month.equals(Engine.month(today))
                    || item.month.equals(month))) output.add(item);
        }
        return output;
    }

    public static List<String> incomeIdeas(JSONObject source) {
        // A missing area defaults to "unknown", which, like any unlisted area, gets the prompt to
        // fill it in. The lists returned are fixed-size or immutable.
        String area = FinancialHealth.profile(source).optString("area", "unknown");
        if (area.equals("tech")) {
            return Arrays.asList(
                    "Automação de uma tarefa repetitiva",
                    "Landing page de escopo curto",
                    "Planilha ou painel de controle");
        }
        if (area.equals("design")) {
            return Arrays.asList(
                    "Pacote de peças para redes sociais",
                    "Ajuste de apresentação ou identidade visual");
        }
        if (area.equals("sales")) {
            return Arrays.asList(
                    "Serviço pontual de prospecção",
                    "Organização de contatos e CRM");
        }
        if (area.equals("services")) {
            return Arrays.asList(
                    "Serviço pontual na sua especialidade",
                    "Cobrir um turno ou evento disponível");
        }
        return Collections.singletonList(
                "Informe sua área para ver ideias compatíveis.");
    }
}

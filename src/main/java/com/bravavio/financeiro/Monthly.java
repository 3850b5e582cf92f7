/*
 * Builds the per-day view of one month's cash moves from CashProjection's forecast. days groups
 * uncollected incomes, unpaid obligations and any carried shortfall into date-keyed Day buckets,
 * each tagged with the projected balance for that date. The other helpers read the goal setting,
 * the opening balance and which card invoice month to show.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public final class Monthly {
    public static final class Day {
        public LocalDate date;
        public List<Move> moves = new ArrayList<>();
        public long balance;
        Day(LocalDate date) { this.date = date; }
    }
    public static final class Move {
        public String name;
        public LocalDate due;
        public long amount;
        public boolean estimated;
        Move(String name, LocalDate due, long amount, boolean estimated) {
            this.name = name; this.due = due; this.amount = amount; this.estimated = estimated;
        }
    }

    /**
     * The goal applies only when it is enabled and the monthly budget is positive; a missing
     * budget reads as 0 and disables it.
     */
    public static boolean goal(JSONObject data) {
        return Engine.map(data, "settings").optBoolean("goalEnabled", false)
                && Engine.map(data, "settings").optLong("monthlyBudget") > 0;
    }

    public static long opening(JSONObject data, String month, LocalDate today) {
        return CashProjection.forecast(data, month, today).opening;
    }

    /**
     * For the current month, returns the first month from Engine.cardMonths that still has a
     * pending amount on this card; otherwise, or when none is pending, the selected month itself.
     */
    public static String overviewInvoice(JSONObject data, JSONObject card, String selected, LocalDate today) {
        if (selected.equals(Engine.month(today))) {
            for (String candidate : Engine.cardMonths(data, card)) {
                if (Engine.pending(data, card, candidate) > 0) return candidate;
            }
        }
        return selected;
    }

    public static List<Day> days(JSONObject data, String month, LocalDate today) {
        data = CashProjection.base(data, today);
        // The TreeMap keeps days in date order, so the returned list is chronological.
        SortedMap<LocalDate, Day> grouped = new TreeMap<>();
        boolean current = month.equals(Engine.month(today));
        Engine.Forecast forecast = CashProjection.forecast(data, month, today);
        // A shortfall carried in from the previous month is shown as a negative move on the first
        // day of the period.
        if (forecast.carryDebt > 0) grouped.computeIfAbsent(forecast.periodStart, Day::new).moves.add(new Move(
                "Falta do mês anterior · projeção", forecast.periodStart, -forecast.carryDebt, false));
        for (JSONObject item : Engine.rows(data, "incomes")) {
            if (item.optBoolean("estimated") || !Planning.incomeOccurs(item, month)) continue;
            if (Engine.map(data, "received").optBoolean(Engine.key(item.optString("id"), month))) continue;
            LocalDate due = Engine.due(month, item.optInt("day"));
            // Overdue entries are bucketed under today, while the Move keeps the original due
            // date.
            grouped.computeIfAbsent(due.isBefore(today) ? today : due, Day::new).moves.add(new Move(
                    item.optString("name"), due, item.optLong("amount"), item.optBoolean("estimated")));
        }
        for (Engine.Item item : Engine.obligations(data, month, today)) {
            // For the current month every unpaid obligation is listed whatever its month, so
            // overdue items from earlier months appear; other months show only their own.
            if (item.paid || !current && !item.month.equals(month)) continue;
            grouped.computeIfAbsent(item.date.isBefore(today) ? today : item.date, Day::new).moves.add(
                    new Move(item.name, item.date, -item.amount, false));
        }
        NavigableMap<LocalDate, Long> points = new TreeMap<>(forecast.points);
        for (Day day : grouped.values()) {
            // Each day takes the last forecast point on or before its date; a day earlier than
            // every point falls back to the opening balance, floored at 0.
            Map.Entry<LocalDate, Long> point = points.floorEntry(day.date);
            day.balance = point == null ? Math.max(0, forecast.opening) : point.getValue();
        }
        return new ArrayList<>(grouped.values());
    }
}

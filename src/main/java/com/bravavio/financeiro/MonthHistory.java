/*
 * Works out month-level history from the JSON data model, with months held as "yyyy-MM" strings
 * and compared as text. first finds the oldest month worth showing by scanning spending, income
 * start months and the month suffix of every mark key. report totals one month's spending,
 * confirmed and unconfirmed income, and unpaid obligations from a copy of the data.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

final class MonthHistory {
    /**
     * True when month sorts before today's month; text order matches calendar order only because
     * both sides use the same zero-padded form.
     */
    static boolean past(String month, LocalDate today) {
        return month.compareTo(Engine.month(today)) < 0;
    }

    static String first(JSONObject data, LocalDate today) {
        // The search starts at the month Engine.shift gives for -12 from today, so the result is
        // never later than that.
        String oldest = Engine.shift(Engine.month(today), -12);
        oldest = earlier(oldest, Spending.firstMonth(data, today));
        for (JSONObject income : Engine.rows(data, "incomes")) oldest = earlier(oldest, income.optString("startMonth"));
        for (String field : Arrays.asList("paid", "received", "invoicePayments", "incomeActuals",
                "invoiceAdjustments")) {
            JSONObject marks = data.optJSONObject(field);
            if (marks == null) continue;
            for (Iterator<String> keys = marks.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Mark keys end in ":month", so the text after the last colon is the month; a key
                // with no colon is passed whole and is kept only if it is itself a month.
                oldest = earlier(oldest, key.substring(key.lastIndexOf(':') + 1));
            }
        }
        // Nothing before 2020-01 is returned, e.g. a stray "2019-07" mark yields "2020-01".
        return oldest.compareTo("2020-01") < 0 ? "2020-01" : oldest;
    }

    private static String earlier(String current, String candidate) {
        // Blank or malformed candidates such as "2024-13" fail the pattern and leave current
        // unchanged.
        return candidate.matches("[0-9]{4}-(0[1-9]|1[0-2])") && candidate.compareTo(current) < 0 ? candidate : current;
    }

    static boolean billOccurs(JSONObject bill, String month) {
        String start = bill.optString("startMonth");
        // A one-off bill occurs only in its start month; a recurring one also occurs in every
        // later month.
        return month.equals(start)
                || bill.optBoolean("recurring") && month.compareTo(start) > 0;
    }

    static final class Report {
        long spending;
        long received;
        long unconfirmed;
        long pending;
    }

    static Report report(JSONObject data, String month, LocalDate today) {
        JSONObject model = Engine.copy(data);
        Report out = new Report();
        out.spending = Spending.competenceMonth(model, month).total;
        for (JSONObject income : Engine.rows(model, "incomes")) {
            if (!Planning.incomeOccurs(income, month)) continue;
            String key = Engine.key(income.optString("id"), month);
            long expected = income.optLong("amount");
            // A received income counts its recorded actual when one exists for this key, otherwise
            // the expected amount; an unreceived one goes to unconfirmed.
            if (Engine.map(model, "received").optBoolean(key)) {
                JSONObject actuals = model.optJSONObject("incomeActuals");
                out.received += actuals == null ? expected : actuals.optLong(key, expected);
            } else out.unconfirmed += expected;
        }
        // Only unpaid obligations whose own month is this month count as pending, whatever else
        // Engine.obligations returns.
        for (Engine.Item item : Engine.obligations(model, month, today))
            if (month.equals(item.month) && !item.paid) out.pending += item.amount;
        return out;
    }
}

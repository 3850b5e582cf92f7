package com.bravavio.financeiro;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Cash projection over the JSON data, either on the base view from base() or on the raw data with
 * automatic prediction.
 */
public final class CashProjection {

    /**
     * Without automatic prediction, the forecast runs on base(), so income of the month already
     * past its due date counts as received and automatically expected rows are gone.
     */
    public static Engine.Forecast forecast(JSONObject data, String month, LocalDate reference) {
        return Engine.forecast(base(data, reference), month, reference, false);
    }

    public static Engine.Forecast forecast(
        JSONObject data,
        String month,
        LocalDate reference,
        boolean includeAutomaticPrediction
    ) {
        // Only the true branch sends the raw data to Engine; the false branch goes through the
        // overload above, which applies base().
        return includeAutomaticPrediction
            ? Engine.forecast(data, month, reference, true)
            : forecast(data, month, reference);
    }

    public static List<Engine.Forecast> forecastMonths(
        JSONObject data,
        int months,
        LocalDate reference,
        boolean includeAutomaticPrediction
    ) {
        // The base view is built only from the reference month, so only that month's past-due
        // income is marked as received for every forecast month.
        return Engine.forecastMonths(
            includeAutomaticPrediction ? data : base(data, reference),
            months, reference, includeAutomaticPrediction);
    }

    /**
     * Unconfirmed income of the given month that is either estimated or due strictly before
     * reference. Income due on the reference day counts only when estimated.
     */
    public static long excludedIncome(JSONObject data, String month, LocalDate reference) {
        long total = 0L;
        for (JSONObject income : Engine.rows(data, "incomes")) {
            if (!Planning.incomeOccurs(income, month)) continue;
            // Confirmation is keyed per income id and month, so a confirmed income is never added.
            if (Engine.map(data, "received").optBoolean(Engine.key(income.optString("id"), month))) {
                continue;
            }
            if (income.optBoolean("estimated")
                || Engine.due(month, income.optInt("day")).isBefore(reference)) {
                total += income.optLong("amount");
            }
        }
        return total;
    }

    // Unconfirmed income of the reference month whose due date is already past.
    public static long lateIncome(JSONObject data, LocalDate reference) {
        String month = Engine.month(reference);
        long total = 0L;
        for (JSONObject income : Engine.rows(data, "incomes")) {
            if (!Planning.incomeOccurs(income, month)
                || !Engine.due(month, income.optInt("day")).isBefore(reference)) continue;
            if (!Engine.map(data, "received").optBoolean(
                Engine.key(income.optString("id"), month))) {
                total += income.optLong("amount");
            }
        }
        return total;
    }

    public static JSONObject base(JSONObject source, LocalDate reference) {
        JSONObject data = Engine.copy(source);
        String month = Engine.month(reference);
        for (JSONObject income : Engine.rows(data, "incomes")) {
            if (Planning.incomeOccurs(income, month)
                && Engine.due(month, income.optInt("day")).isBefore(reference)) {
                // Income of the month already past its due date is treated as received in the base.
                Engine.put(Engine.map(data, "received"),
                    Engine.key(income.optString("id"), month), true);
            }
        }
        // Automatically expected expenses are dropped from the base.
        for (JSONObject expense : new ArrayList<>(Engine.rows(data, "expenses"))) {
            // The loop runs over a snapshot list, so the Engine.remove call below cannot disturb
            // the iteration.
            if (!expense.optBoolean("autoExpected")) continue;
            // A bank-included card entry on an anchored invoice moves its amount into the
            // invoice adjustment; analytics-only entries are left out of it.
            if (expense.has("cardId") && expense.optBoolean("bankIncluded")
                && !expense.optBoolean("analyticsOnly")) {
                JSONObject card = Engine.find(data, "cards", expense.optString("cardId"));
                String invoice = Engine.expenseMonth(card, expense);
                if (BankIntegration.anchored(data, card.optString("id"), invoice)) {
                    // The entry amount is added to the invoice's current adjustment; an adjustment
                    // of 1000 and an entry of 250 give 1250.
                    Engine.put(Engine.map(data, "invoiceAdjustments"),
                        Engine.key(card.optString("id"), invoice),
                        BankIntegration.adjustment(data, card.optString("id"), invoice)
                        + expense.optLong("amount"));
                }
            }
            // Every automatically expected expense is removed, whether or not its amount went into
            // an adjustment.
            Engine.remove(data, "expenses", expense.optString("id"));
        }
        // Automatically expected bills are dropped as well.
        for (JSONObject bill : new ArrayList<>(Engine.rows(data, "bills"))) {
            if (bill.optBoolean("autoExpectedBill")) {
                Engine.remove(data, "bills", bill.optString("id"));
            }
        }
        return data;
    }

    // A debit from a cash account must lower the account balance and the month's projected
    // closing by the same amount; otherwise the entry is rejected.
    public static void verifyDebit(
        JSONObject before,
        JSONObject after,
        String payment,
        long amount,
        boolean analyticsOnly,
        LocalDate reference
    ) {
        // Only payments of the form "account:<id>" are checked; null or any other payment returns
        // without a check.
        if (payment == null || !payment.startsWith("account:")) return;
        String account = payment.substring("account:".length());
        JSONObject previous = Engine.find(before, "accounts", account);
        JSONObject current = Engine.find(after, "accounts", account);
        long expected = analyticsOnly ? 0L : amount; // Analytics-only entries leave the balance unchanged.
        // A missing account on either side fails the check.
        boolean balanceOk = previous != null && current != null
            && previous.optLong("balance") - current.optLong("balance") == expected;
        // Both closings use the forecast without automatic prediction. An entry of 5000 must lower
        // both the balance and the month's closing by 5000; an analytics-only entry must change
        // neither.
        if (!balanceOk
            || forecast(before, Engine.month(reference), reference).end
                - forecast(after, Engine.month(reference), reference).end != expected) {
            throw new IllegalStateException("A compra não corresponde à nova previsão. O lançamento não foi confirmado.");
        }
    }

    // Automatically predicted payments of the month: unpaid expected bills starting in the month
    // and expected card entries of that invoice, unless the bank anchored the invoice and already
    // includes the entry.
    public static long predictedPayments(JSONObject data, String month) {
        long total = 0L;
        for (JSONObject bill : Engine.rows(data, "bills")) {
            // Month strings are compared with equals, so startMonth must use the same format as
            // the month argument.
            if (bill.optBoolean("autoExpectedBill")
                && bill.optString("startMonth").equals(month)
                && !Engine.map(data, "paid")
                    .optBoolean(Engine.key(bill.optString("id"), month))) {
                total += bill.optLong("amount");
            }
        }
        for (JSONObject expense : Engine.rows(data, "expenses")) {
            if (!expense.optBoolean("autoExpected") || !expense.has("cardId")) continue;
            JSONObject card = Engine.find(data, "cards", expense.optString("cardId"));
            // Entries whose card cannot be found are skipped.
            if (card == null || !Engine.expenseMonth(card, expense).equals(month)) continue;
            // An entry is skipped only when the invoice is anchored and the entry is
            // bank-included; either condition alone still counts it.
            if (BankIntegration.anchored(data, card.optString("id"), month)
                && expense.optBoolean("bankIncluded")) continue;
            total += expense.optLong("amount");
        }
        return total;
    }
}

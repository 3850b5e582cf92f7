/*
 * Builds a per-category spending report for one "yyyy-MM" month from a JSON document holding
 * arrays of cards, expenses, installments, bills and transfers. The three public entry points all
 * call report and differ only in two flags: whether card purchases count in their purchase month
 * instead of the month from Engine.expenseMonth, and whether installments follow the card billing
 * month. Every line item goes through add, which drops non-positive amounts and updates both the
 * category bucket and the report totals. Categories and their entries are then sorted by
 * descending amount. firstMonth separately finds the earliest month the data refers to.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Agrupa os gastos de um mês por categoria. */
public final class Spending {
    /**
     * Used for rows whose category is missing or blank, and for the part of a card invoice that no
     * classified purchase or installment explains.
     */
    public static final String UNCLASSIFIED = "Sem categoria";

    /**
     * One line item inside a category; amount is always positive, because add discards zero and
     * negative amounts before building an Entry.
     */
    public static final class Entry {
        public final String name;
        public final String category;
        public final String detail;
        public final LocalDate date;
        public final long amount;
        Entry(String name, String category, String detail, LocalDate date, long amount) {
            this.name = name; this.category = category; this.detail = detail; this.date = date; this.amount = amount;
        }
    }

    public static final class Category {
        /**
         * amount is the running sum of the entries' amounts, kept in step by add.
         */
        public final String name; public long amount; public final List<Entry> entries = new ArrayList<>();
        Category(String name) { this.name = name; }
    }

    public static final class Report {
        /**
         * total sums every added entry; purchases, installments, bills and unclassified split it
         * by source. unassignedInvoice and excludedDebtTransfers are accumulated directly and
         * never enter total or count.
         */
        public String month; public long total, purchases, installments, bills, unassignedInvoice, unclassified, excludedDebtTransfers;
        public int count; public final List<Category> categories = new ArrayList<>();
        /** Quando verdadeiro, compras no cartão contam no mês da compra e não no da fatura. */
        public boolean byPurchaseDate;
        /**
         * Percentage of total, for example 2500 out of 10000 gives 25.0; a zero total returns 0
         * instead of dividing by zero.
         */
        public double share(Category category) { return total == 0 ? 0 : category.amount * 100.0 / total; }
    }

    /**
     * month places card purchases by invoice month, activityMonth by purchase date, and
     * competenceMonth also places installments by the card billing month.
     */
    public static Report month(JSONObject root, String month) { return report(root, month, false, false); }
    public static Report activityMonth(JSONObject root, String month) { return report(root, month, true, false); }
    public static Report competenceMonth(JSONObject root, String month) { return report(root, month, true, true); }

    private static Report report(JSONObject root, String month, boolean byPurchaseDate, boolean byCardDueMonth) {
        // Parsing only checks the month format and throws DateTimeParseException on bad input
        // before any work; later comparisons use the raw string.
        YearMonth.parse(month); Report report = new Report(); report.month = month; report.byPurchaseDate = byPurchaseDate;
        Map<String, Category> categories = new HashMap<>();
        Map<String, JSONObject> cards = new HashMap<>();
        // Cards are indexed by id; with a duplicate id the last row wins.
        for (JSONObject card : rows(root, "cards")) cards.put(card.optString("id"), card);

        for (JSONObject expense : rows(root, "expenses")) {
            // Under the purchase-date regime, autoExpected rows are left out entirely.
            if (byPurchaseDate && expense.optBoolean("autoExpected")) continue;
            LocalDate purchaseDate = LocalDate.parse(expense.optString("date")); String effectiveMonth = Engine.month(purchaseDate);
            LocalDate effectiveDate; String detail;
            if (expense.has("cardId")) {
                // A card expense whose card id is not found is skipped.
                JSONObject card = cards.get(expense.optString("cardId")); if (card == null) continue;
                String dueMonth = Engine.expenseMonth(card, expense);
                // Only the month choice depends on the regime; the displayed date is always the
                // card due date for dueMonth.
                if (!byPurchaseDate) effectiveMonth = dueMonth; effectiveDate = Engine.due(dueMonth, card.optInt("dueDay"));
                detail = (expense.optBoolean("autoExpected") ? "Assinatura prevista · " : expense.optBoolean("analyticsOnly") ? "Extrato categorizado · " : "Compra no cartão · ") + card.optString("name") + " · " + purchaseDate;
            } else { effectiveDate = purchaseDate; detail = "Compra à vista"; }
            // Plain string equality, so effectiveMonth and month must share the same "yyyy-MM"
            // form.
            if (effectiveMonth.equals(month)) { long amount = expense.optLong("amount"); add(report, categories, expense.optString("name"), category(expense), detail, effectiveDate, amount); report.purchases += amount; }
        }
        for (JSONObject installment : rows(root, "installments")) {
            JSONObject card = cards.get(installment.optString("cardId"));
            // No regime por competência, o mês da parcela segue o ciclo de faturamento do cartão.
            String dueMonth = byCardDueMonth && card != null ? FinancialCycle.billingMonth(card, month) : month;
            long amount = Planning.amount(installment, dueMonth);
            if (amount <= 0) continue;
            // Builds the displayed installment number; for example, if Planning.index gives 2 and
            // paidCount is 3, the detail reads "Parcela 6/" followed by totalCount.
            int index = Planning.index(installment, dueMonth) + installment.optInt("paidCount") + 1;
            String detail = "Parcela " + index + "/" + installment.optInt("totalCount") + (card == null ? " · boleto/carnê" : " · " + card.optString("name"));
            // Installments without a card use their own day field; card installments take the card
            // invoice due date.
            LocalDate date = card == null ? Engine.due(dueMonth, installment.optInt("day")) : Engine.invoiceDue(root, card, dueMonth);
            add(report, categories, installment.optString("name"), category(installment), detail, date, amount); report.installments += amount;
        }
        for (JSONObject bill : rows(root, "bills")) {
            // Lexicographic comparison orders "yyyy-MM" strings correctly, so months before
            // startMonth are skipped.
            String start = bill.optString("startMonth"); if (month.compareTo(start) < 0) continue;
            // A non-recurring bill appears only in its start month.
            boolean active = bill.optBoolean("recurring") || month.equals(start);
            // Under the purchase-date regime, autoExpectedBill rows count only once the paid map
            // marks them for this month; all other active bills always count.
            if (active && (!byPurchaseDate || !bill.optBoolean("autoExpectedBill") || marked(root, "paid", Engine.key(bill.optString("id"), month)))) {
                long amount = bill.optLong("amount");
                String detail = marked(root, "paid", Engine.key(bill.optString("id"), month)) ? "Conta paga" : "Conta cadastrada · a pagar";
                add(report, categories, bill.optString("name"), category(bill), detail, Engine.due(month, bill.optInt("day")), amount); report.bills += amount;
            }
        }
        // A dívida total da fatura é a referência. Compras e parcelas já classificadas
        // aparecem individualmente; a diferença é tratada explicitamente como pendente.
        for (JSONObject card : cards.values()) {
            long classified = 0;
            // Expenses are matched by Engine.expenseMonth whatever the regime, so the remainder is
            // measured against the invoice month.
            for (JSONObject expense : rows(root, "expenses")) if (expense.optString("cardId").equals(card.optString("id")) && Engine.expenseMonth(card, expense).equals(month)) classified += expense.optLong("amount");
            for (JSONObject installment : rows(root, "installments")) if (installment.optString("cardId").equals(card.optString("id"))) classified += Planning.amount(installment, month);
            long paidBalance = 0;
            for (JSONObject transfer : rows(root, "transfers")) if (transfer.optString("cardId").equals(card.optString("id")) && transfer.optString("dueMonth").equals(month)) paidBalance += transfer.optLong("amount");
            // The remainder is floored at zero; for example, invoice 1000, classified 700 and
            // transfers 200 leave 100, while classified 1200 leaves 0.
            long pending = Math.max(0, Engine.invoice(root, card, month) - classified - paidBalance);
            // In the purchase-date regime the remainder stays out of categories and total.
            if (byPurchaseDate) report.unassignedInvoice += pending;
            else {
                // When pending is zero, add drops it, so no empty row appears.
                add(report, categories, "Fatura sem detalhamento · " + card.optString("name"), UNCLASSIFIED, "Parte da fatura inicial ou conciliada sem compras categorizadas", Engine.due(month, card.optInt("dueDay")), pending);
                report.unclassified += pending;
            }
        }
        for (JSONObject transfer : rows(root, "transfers")) {
            // Transfers due this month are summed for display only and never enter total.
            if (month.equals(transfer.optString("dueMonth"))) report.excludedDebtTransfers += transfer.optLong("amount");
        }
        report.categories.addAll(categories.values());
        // HashMap order is unspecified; sorting by descending amount, then by name, makes the
        // order stable.
        report.categories.sort((first, second) -> {
            int byAmount = Long.compare(second.amount, first.amount); return byAmount == 0 ? first.name.compareTo(second.name) : byAmount;
        });
        for (Category category : report.categories) {
            // Ties on amount fall back to the earlier date, then to the name.
            category.entries.sort((first, second) -> {
                int byAmount = Long.compare(second.amount, first.amount); if (byAmount == 0) byAmount = first.date.compareTo(second.date); if (byAmount == 0) byAmount = first.name.compareTo(second.name); return byAmount;
            });
        }
        return report;
    }

    /**
     * Starts from today's month and moves back to the earliest month found in the data.
     */
    public static String firstMonth(JSONObject root, LocalDate today) {
        String first = Engine.month(today);
        for (JSONObject row : rows(root, "expenses")) {
            // Takes the "yyyy-MM" prefix; a date shorter than seven characters throws
            // StringIndexOutOfBoundsException.
            String value = row.optString("date").substring(0, 7);
            if (value.compareTo(first) < 0) first = value;
        }
        for (String key : Arrays.asList("bills", "installments", "cards")) {
            for (JSONObject row : rows(root, key)) {
                // Cards are dated by baseMonth, bills and installments by startMonth; blank values
                // are ignored.
                String value = row.optString(key.equals("cards") ? "baseMonth" : "startMonth");
                if (!value.isEmpty() && value.compareTo(first) < 0) first = value;
            }
        }
        // Nunca retorna mês anterior a Jan/2020.
        return first.compareTo("2020-01") < 0 ? "2020-01" : first;
    }

    /**
     * A missing array gives an empty list, and elements that are not objects are skipped.
     */
    private static List<JSONObject> rows(JSONObject root, String key) {
        List<JSONObject> result = new ArrayList<>(); JSONArray array = root.optJSONArray(key);
        if (array != null) for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) result.add(array.optJSONObject(i));
        return result;
    }
    /**
     * A missing map or key counts as not marked.
     */
    private static boolean marked(JSONObject root, String key, String item) { JSONObject object = root.optJSONObject(key); return object != null && object.optBoolean(item); }
    /**
     * A missing or whitespace-only category falls back to UNCLASSIFIED.
     */
    private static String category(JSONObject object) { String category = object.optString("category", "").trim(); return category.isEmpty() ? UNCLASSIFIED : category; }
    private static void add(Report report, Map<String, Category> all, String name, String category, String detail, LocalDate date, long amount) {
        // Zero and negative amounts are ignored, so they never create a bucket or raise count.
        if (amount <= 0) return;
        Category bucket = all.get(category); if (bucket == null) { bucket = new Category(category); all.put(category, bucket); }
        bucket.amount += amount; bucket.entries.add(new Entry(name, category, detail, date, amount));
        report.total += amount; report.count++;
    }
}

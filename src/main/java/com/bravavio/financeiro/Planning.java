/*
 * Works out installment plans, their amounts per month and their share of card invoices, and
 * records income receipts, all on the JSON state object. A plan's remaining installments start at
 * startMonth (index 0) and run for totalCount minus paidCount months, each worth amount except the
 * last, which uses lastAmount. add, saveIncome and receive work on an Engine.copy of the state
 * and, except where add or receive return early, run the validators before returning it; purchase
 * splits a total and delegates to add, and saveIncome may delegate to receive.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Planning {
    public static List<JSONObject> plans(JSONObject state) {
        if (state.has("installments")) return Engine.rows(state, "installments");
        return Collections.emptyList();
    }

    public static JSONObject find(JSONObject state, String id) {
        for (JSONObject plan : plans(state)) if (plan.optString("id").equals(id)) return plan;
        return null;
    }

    /**
     * Remaining installments: totalCount 12 with paidCount 4 gives 8.
     */
    public static int count(JSONObject plan) {
        return plan.optInt("totalCount") - plan.optInt("paidCount");
    }

    public static int index(JSONObject plan, String month) {
        // Months from startMonth to month: start 2024-03 and month 2024-05 give 2; earlier months
        // give negative indexes.
        return (int) ChronoUnit.MONTHS.between(YearMonth.parse(plan.optString("startMonth")), YearMonth.parse(month));
    }

    public static long amount(JSONObject plan, int index) {
        // The last remaining installment takes lastAmount (falling back to amount), which absorbs
        // rounding left over from the split.
        return index == count(plan) - 1
            ? plan.optLong("lastAmount", plan.optLong("amount"))
            : plan.optLong("amount");
    }

    public static long amount(JSONObject plan, String month) {
        int index = index(plan, month);
        // Indexes outside the remaining range give 0, so callers can sum a plan over any month.
        return index < 0 || index >= count(plan) ? 0L : amount(plan, index);
    }

    public static String month(JSONObject plan, int index) {
        return Engine.shift(plan.optString("startMonth"), index);
    }

    public static long total(JSONObject plan) {
        // amount 333 with count 3 and lastAmount 334 gives 333·2 + 334 = 1000.
        return plan.optLong("amount") * (count(plan) - 1)
            + plan.optLong("lastAmount", plan.optLong("amount"));
    }

    public static String paidKey(String id, String month) {
        return Engine.key("plan_" + id, month);
    }

    public static String paidKey(Engine.Item item) {
        // Installments are keyed with a "plan_" prefix on the id; other item types use their id
        // directly.
        return item.type.equals("installment") ? paidKey(item.id, item.month) : Engine.key(item.id, item.month);
    }

    public static boolean paid(JSONObject state, JSONObject plan, String month) {
        // Card plans have no paid flag of their own: they count as paid when the card's pending
        // amount for that month is zero.
        if (plan.has("cardId")) {
            JSONObject card = Engine.find(state, "cards", plan.optString("cardId"));
            return card != null && Engine.pending(state, card, month) == 0;
        }
        return Engine.map(state, "paid").optBoolean(paidKey(plan.optString("id"), month));
    }

    public static long invoiceExtra(JSONObject state, String cardId, String month) {
        long total = 0;
        for (JSONObject plan : plans(state)) {
            if (!plan.optString("cardId").equals(cardId)) continue;
            long part = amount(plan, month);
            // With baseIncluded, the start month's installment is already in the card's base
            // invoice, so it is skipped; later months are added.
            if (part > 0 && (!plan.optBoolean("baseIncluded") || !month.equals(plan.optString("startMonth")))) total += part;
        }
        return total;
    }

    public static SortedSet<String> cardMonths(JSONObject state, String cardId) {
        SortedSet<String> months = new TreeSet<>();
        for (JSONObject plan : plans(state)) {
            if (!plan.optString("cardId").equals(cardId)) continue;
            // TreeSet keeps "yyyy-MM" strings in chronological order, and months shared by several
            // plans appear once.
            for (int i = 0; i < count(plan); i++) months.add(month(plan, i));
        }
        return months;
    }

    public static long budget(JSONObject state, String month) {
        long total = 0;
        // Only discretionary plans count toward the month's budget.
        for (JSONObject plan : plans(state)) if (plan.optBoolean("discretionary")) total += amount(plan, month);
        return total;
    }

    public static boolean incomeOccurs(JSONObject income, String month) {
        // Plain string comparison works because months are "yyyy-MM"; recurring defaults to true,
        // and a non-recurring income occurs only in its start month.
        return month.compareTo(income.optString("startMonth")) >= 0 && (income.optBoolean("recurring", true)
            || month.equals(income.optString("startMonth")));
    }

    public static void upgrade(JSONObject state) {
        // Never lowers the version.
        Engine.put(state, "version", Math.max(2, state.optInt("version")));
        Engine.arr(state, "installments");
        Engine.map(state, "incomeActuals");
    }

    private static boolean integer(Object raw, int min, int max) {
        // Accepts any whole-valued number, including a double such as 3.0, within min..max.
        return raw instanceof Number && ((Number) raw).doubleValue() == Math.rint(((Number) raw).doubleValue())
            && ((Number) raw).doubleValue() >= min && ((Number) raw).doubleValue() <= max;
    }

    private static boolean money(Object raw) {
        return raw instanceof Number && ((Number) raw).doubleValue() == Math.rint(((Number) raw).doubleValue())
            && ((Number) raw).doubleValue() >= 0 && ((Number) raw).doubleValue() <= 100_000_000_000d;
    }

    private static boolean monthValid(String month) {
        // The round-trip through YearMonth rejects forms that don't print back identically; months
        // are limited to 2020-01 through 2100-12.
        try { return YearMonth.parse(month).toString().equals(month) && month.compareTo("2020-01") >= 0 && month.compareTo("2100-12") <= 0; }
        catch (Exception error) { return false; }
    }

    public static boolean valid(JSONObject state) {
        try {
            for (JSONObject income : Engine.rows(state, "incomes"))
                if ((income.has("recurring") && !(income.opt("recurring") instanceof Boolean))
                    || (income.has("estimated") && !(income.opt("estimated") instanceof Boolean))) return false;
            if (state.has("incomeActuals")) {
                JSONObject actuals = state.optJSONObject("incomeActuals");
                if (actuals == null || actuals.length() > 50_000) return false;
                Iterator<String> keys = actuals.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each key must be an id of letters, digits, "_" or "-", then a colon and a
                    // valid month; the value must pass the money check.
                    if (!key.matches("[A-Za-z0-9_-]+:[0-9]{4}-(0[1-9]|1[0-2])") || !money(actuals.opt(key))) return false;
                }
            }
            // A state without installments is valid only if its version is 1.
            if (!state.has("installments")) return state.optInt("version") == 1;
            JSONArray rows = state.optJSONArray("installments");
            if (rows == null || rows.length() > 1000) return false;
            Set<String> ids = new HashSet<>();
            Map<String, Long> bases = new HashMap<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject plan = rows.optJSONObject(i);
                if (plan == null) return false;
                String id = plan.optString("id");
                // Plan ids must be unique, must not reuse an expense id, and must not be one of
                // the listed reserved words.
                if (!id.matches("[A-Za-z0-9_-]{1,110}") || Arrays.asList("__proto__", "constructor", "prototype").contains(id)
                    || !ids.add(id) || Engine.find(state, "expenses", id) != null) return false;
                if (!(plan.opt("name") instanceof String) || plan.optString("name").trim().isEmpty()
                    || plan.optString("name").length() > 200
                    || !Arrays.asList(PurchaseEngine.CATEGORIES).contains(plan.optString("category"))) return false;
                // paidCount below totalCount keeps count positive, and both the first and the last
                // remaining month must fall inside the allowed month range.
                if (!money(plan.opt("amount")) || plan.optLong("amount") <= 0 || !money(plan.opt("lastAmount"))
                    || plan.optLong("lastAmount") <= 0 || !integer(plan.opt("totalCount"), 1, 120)
                    || !integer(plan.opt("paidCount"), 0, 119) || count(plan) <= 0 || !integer(plan.opt("day"), 1, 31)
                    || !monthValid(plan.optString("startMonth")) || !monthValid(month(plan, count(plan) - 1))
                    || total(plan) > 100_000_000_000L || !(plan.opt("discretionary") instanceof Boolean)
                    || !(plan.opt("baseIncluded") instanceof Boolean)) return false;
                if (plan.has("cardId")) {
                    JSONObject card = Engine.find(state, "cards", plan.optString("cardId"));
                    if (card == null) return false;
                    // baseIncluded is allowed only for card plans starting in the card's
                    // baseMonth; those first installments are summed per card.
                    if (plan.optBoolean("baseIncluded")) {
                        if (!plan.optString("startMonth").equals(card.optString("baseMonth"))) return false;
                        bases.put(card.optString("id"), bases.getOrDefault(card.optString("id"), 0L) + amount(plan, 0));
                    }
                } else if (plan.optBoolean("baseIncluded")) return false;
            }
            // The included first installments of a card may not add up to more than its
            // baseAmount.
            for (JSONObject card : Engine.rows(state, "cards"))
                if (bases.getOrDefault(card.optString("id"), 0L) > card.optLong("baseAmount")) return false;
            return true;
        } catch (Exception error) { return false; }
    }

    public static JSONObject add(JSONObject state, String id, String name, String category, long first,
                          long last, int total, int paidCount, String start, int day, String cardId, boolean baseIncluded, boolean discretionary) {
        // Demo states cannot receive plans.
        if (state.optBoolean("demo")) throw new IllegalArgumentException("Comece com seus dados antes de cadastrar parcelas.");
        // An id already used by a plan or expense returns an unchanged copy, so resubmitting the
        // same plan adds nothing.
        if (find(state, id) != null || Engine.find(state, "expenses", id) != null) return Engine.copy(state);
        JSONObject next = Engine.copy(state);
        upgrade(next);
        JSONObject plan = Engine.obj("id", id, "name", name.trim(), "category", category,
            "amount", first, "lastAmount", last, "totalCount", total, "paidCount", paidCount,
            "startMonth", start, "day", day, "discretionary", discretionary, "baseIncluded", baseIncluded);
        if (cardId != null && !cardId.isEmpty()) Engine.put(plan, "cardId", cardId);
        Engine.arr(next, "installments").put(plan);
        // Validates the whole copy; on failure the caller's state is untouched.
        if (!valid(next) || !Engine.valid(next))
            throw new IllegalArgumentException("Confira valor, parcelas pagas, próximo mês e se a primeira parcela já está incluída na fatura inicial.");
        if (plan.has("cardId")) {
            JSONObject card = Engine.find(next, "cards", cardId);
            // The card's used amount is checked against its limit only after the new plan is in
            // place.
            if (Engine.used(next, card) > card.optLong("limit"))
                throw new IllegalArgumentException("As parcelas excedem o limite cadastrado. Confira o limite e evite duplicar a fatura inicial.");
        }
        return next;
    }

    public static JSONObject purchase(JSONObject state, String purchaseId, String description, long total,
                               String category, String cardId, LocalDate date, int count, boolean discretionary, LocalDate today) {
        // total ≥ count makes every installment at least 1.
        if (date.isAfter(today) || date.getYear() < 2020 || count < 2 || count > 120 || total < count || total > 100_000_000_000L)
            throw new IllegalArgumentException("Confira o total e informe de 2 a 120 parcelas.");
        JSONObject card = Engine.find(state, "cards", cardId);
        if (card == null) throw new IllegalArgumentException("Selecione o cartão usado.");
        // A captured purchase gets a fixed id, so sending it again hits the duplicate check in
        // add; other purchases get a random id.
        String id = purchaseId != null && !purchaseId.isEmpty() ? "capture_" + purchaseId : UUID.randomUUID().toString();
        // total 1000 over 3 gives first 333 and last 1000 − 666 = 334; the plan starts in the
        // card's invoice month for the date and uses the card's due day.
        long first = total / count;
        return Planning.add(state, id, description, category, first, total - first * (count - 1),
            count, 0, Engine.invoiceMonth(card, date), card.optInt("dueDay"), cardId, false, discretionary);
    }

    public static JSONObject saveIncome(JSONObject state, JSONObject input, String receipt, String month, String accountId) {
        if (state.optBoolean("demo")) throw new IllegalArgumentException("Comece com seus dados antes de cadastrar uma entrada.");
        if (!Arrays.asList("expected", "received", "included").contains(receipt))
            throw new IllegalArgumentException("Escolha se a entrada ainda vai chegar ou já foi recebida.");
        JSONObject next = Engine.copy(state);
        upgrade(next);
        String id = input.optString("id");
        JSONArray incomes = Engine.arr(next, "incomes");
        int found = -1;
        // An income with the same id is replaced in place; otherwise the input is appended.
        for (int i = 0; i < incomes.length(); i++) if (incomes.optJSONObject(i).optString("id").equals(id)) { found = i; break; }
        try {
            if (found < 0) incomes.put(Engine.copy(input)); else incomes.put(found, Engine.copy(input));
        } catch (JSONException error) {
            throw new IllegalArgumentException("Não foi possível atualizar a entrada.");
        }
        if (input.optLong("amount") <= 0 || !Engine.valid(next))
            throw new IllegalArgumentException("Confira o nome, o valor, o dia e o mês da entrada.");
        // "expected" only saves the income; "received" also credits an account, and "included"
        // records the receipt without changing any balance.
        return receipt.equals("expected") ? next
            : receive(next, id, month, input.optLong("amount"), accountId, receipt.equals("included"));
    }

    public static JSONObject receive(JSONObject state, String id, String month, long amount, String accountId, boolean inPlanning) {
        JSONObject next = Engine.copy(state);
        JSONObject income = Engine.find(next, "incomes", id);
        if (income == null || !incomeOccurs(income, month) || !monthValid(month) || amount <= 0 || amount > 100_000_000_000L)
            throw new IllegalArgumentException("Confira a entrada, o mês e o valor realmente recebido.");
        String key = Engine.key(id, month);
        // If the income is already received for this month, the copy is returned unchanged, so it
        // is never credited twice.
        if (Engine.map(next, "received").optBoolean(key)) return next;
        if (!inPlanning) {
            JSONObject account = Engine.find(next, "accounts", accountId);
            if (account == null) throw new IllegalArgumentException("Escolha a conta que recebeu o dinheiro.");
            // Only money received outside the planning raises the chosen account's balance.
            Engine.put(account, "balance", account.optLong("balance") + amount);
        }
        upgrade(next);
        // The actual amount and the received flag share the same id:month key.
        Engine.put(Engine.map(next, "incomeActuals"), key, amount);
        Engine.put(Engine.map(next, "received"), key, true);
        if (!Engine.valid(next)) throw new IllegalArgumentException("Confira os valores antes de confirmar.");
        return next;
    }
}

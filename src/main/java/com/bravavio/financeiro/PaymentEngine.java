/*
 * Builds payable items from a JSON state and applies payments and reversals to it. `item` rebuilds
 * a bill, installment or invoice for an id and month, throwing an `IllegalArgumentException` with
 * a user-facing message when it does not exist that month. `history` walks the `paid` and
 * `invoicePayments` maps and turns each key back into an item through `item`. `record` and
 * `reopen` change the object returned by `Engine.copy`, then check it with `Engine.valid` before
 * returning it.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class PaymentEngine {
    /**
     * Accepts only a canonical yyyy-MM month from 2020-01 to 2100-12. The round-trip check rejects
     * text that does not reformat to the same string. Plain string comparison works because the
     * width is fixed. A failed parse or a null month ends in the same message.
     */
    private static void month(String month) {
        try { if (!YearMonth.parse(month).toString().equals(month)
                || month.compareTo("2020-01") < 0 || month.compareTo("2100-12") > 0)
                throw new Exception(); }
        catch (Exception e) { throw new IllegalArgumentException("Confira o mês desse pagamento."); }
    }
    public static Engine.Item item(JSONObject s, String type, String id, String month) {
        month(month);
        if (type.equals("bill")) {
            JSONObject b = Engine.find(s, "bills", id);
            // A bill exists only from its start month on, and a non-recurring bill only in that
            // month. With start 2024-03, the month 2024-02 is rejected.
            if (b == null || month.compareTo(b.optString("startMonth")) < 0
                    || (!b.optBoolean("recurring") && !month.equals(b.optString("startMonth"))))
                throw new IllegalArgumentException("Esta conta não está cadastrada nesse mês.");
            return new Engine.Item(id, b.optString("name"), b.optString("category"), type, month,
                    Engine.due(month, b.optInt("day")), b.optLong("amount"),
                    Engine.map(s, "paid").optBoolean(Engine.key(id, month)));
        }
        if (type.equals("installment")) {
            JSONObject p = Planning.find(s, id);
            // Installments that carry a `cardId`, or whose amount for the month is not positive,
            // are refused here.
            if (p == null || p.has("cardId") || Planning.amount(p, month) <= 0)
                throw new IllegalArgumentException("Esta parcela deve ser corrigida na fatura do cartão ou no mês correspondente.");
            // The label counts up from the already-paid installments. With `paidCount` 2, index 0
            // and total 10, it reads "name · 3/10".
            return new Engine.Item(id, p.optString("name") + " · "
                    + (p.optInt("paidCount") + Planning.index(p, month) + 1) + "/"
                    + p.optInt("totalCount"), p.optString("category"), type, month,
                    Engine.due(month, p.optInt("day")), Planning.amount(p, month),
                    Planning.paid(s, p, month));
        }
        if (!type.equals("invoice")) throw new IllegalArgumentException("Escolha uma conta, parcela ou fatura registrada.");
        JSONObject card = Engine.find(s, "cards", id);
        if (card == null) throw new IllegalArgumentException("O cartão desse pagamento não está cadastrado.");
        // For an invoice, the item amount is the sum already paid for that card and month, not the
        // bill total. It counts as paid once that sum is positive.
        long paid = Engine.map(s, "invoicePayments").optLong(Engine.key(id, month));
        return new Engine.Item(id, "Fatura " + card.optString("name"), "Cartão de crédito",
                type, month, Engine.invoiceDue(s, card, month), paid, paid > 0);
    }
    public static List<Engine.Item> history(JSONObject s) {
        List<Engine.Item> result = new ArrayList<>(); JSONObject paid = Engine.map(s, "paid");
        for (Iterator<String> keys = paid.keys(); keys.hasNext(); ) {
            String key = keys.next(); if (!paid.optBoolean(key)) continue;
            // Keys are split at the last colon into id and month. Keys without a colon, or with an
            // empty id, are skipped.
            int separator = key.lastIndexOf(':'); if (separator < 1) continue;
            String id = key.substring(0, separator), month = key.substring(separator + 1), type;
            try {
                // Bill ids are checked first. Otherwise a `plan_` prefix marks an installment and
                // is stripped. Any key that `item` rejects is dropped silently by the catch.
                if (Engine.find(s, "bills", id) != null) type = "bill";
                else if (id.startsWith("plan_")) { type = "installment"; id = id.substring(5); }
                else continue;
                result.add(item(s, type, id, month));
            } catch (IllegalArgumentException ignored) { }
        }
        JSONObject invoices = Engine.map(s, "invoicePayments");
        for (Iterator<String> keys = invoices.keys(); keys.hasNext(); ) {
            String key = keys.next(); if (invoices.optLong(key) <= 0) continue;
            int separator = key.lastIndexOf(':'); if (separator < 1) continue;
            try {
                result.add(item(s, "invoice", key.substring(0, separator), key.substring(separator + 1)));
            } catch (IllegalArgumentException ignored) { }
        }
        // Newest dates come first, and ties are ordered by name.
        result.sort((a, b) -> { int byDate = b.date.compareTo(a.date);
            return byDate != 0 ? byDate : a.name.compareTo(b.name); });
        return result;
    }
    public static JSONObject record(JSONObject source, Engine.Item expected, String accountId,
            boolean correction, LocalDate paidOn) {
        JSONObject s = Engine.copy(source); boolean invoice = expected.type.equals("invoice");
        long outstanding;
        if (invoice) {
            JSONObject card = Engine.find(s, "cards", expected.id);
            if (card == null) throw new IllegalArgumentException("O cartão não está mais cadastrado.");
            // The invoice balance comes from `Engine.pending` on a projection for today. For other
            // types the balance is the full amount, or 0 if already paid.
            outstanding = Engine.pending(CashProjection.base(s, Engine.today()), card, expected.month);
        } else {
            Engine.Item current = item(s, expected.type, expected.id, expected.month);
            outstanding = current.paid ? 0 : current.amount;
        }
        // The balance must be non-zero and equal to the amount the caller saw. Any change since
        // the item was built refuses the payment.
        if (outstanding == 0 || outstanding != expected.amount)
            throw new IllegalArgumentException("O saldo desta obrigação mudou. Confira antes de registrar o pagamento.");
        // A correction only marks the item paid and debits no account.
        if (!correction) {
            JSONObject account = Engine.find(s, "accounts", accountId);
            // The account must cover the whole amount. A balance of 50 against 80 due is refused,
            // so payments never push a balance below zero.
            if (account == null || account.optLong("balance") < outstanding)
                throw new IllegalArgumentException("Confira a conta e o saldo disponível.");
            Engine.put(account, "balance", account.optLong("balance") - outstanding);
        }
        String key = Planning.paidKey(expected);
        // Invoice payments add to the existing sum for the key. Bills and installments just become
        // `true`.
        if (invoice) Engine.put(Engine.map(s, "invoicePayments"), key, Engine.map(s, "invoicePayments").optLong(key) + outstanding);
        else Engine.put(Engine.map(s, "paid"), key, true);
        // A null date leaves any existing entry in `paymentDates` unchanged.
        if (paidOn != null) Engine.put(Engine.map(s, "paymentDates"), key, paidOn.toString());
        if (!Engine.valid(s)) throw new IllegalArgumentException("Confira os dados antes de confirmar o pagamento.");
        return s;
    }
    public static JSONObject reopen(JSONObject source, String type, String itemId, String month,
            long refund, String accountId) {
        // Demo state and invalid input are refused before anything is copied.
        if (source.optBoolean("demo") || !Engine.valid(source))
            throw new IllegalArgumentException("Confira seus dados antes de corrigir um pagamento.");
        // A refund must fall between 0 and 100,000,000,000 inclusive.
        if (refund < 0 || refund > 100000000000L)
            throw new IllegalArgumentException("Informe um valor válido para devolver ao saldo.");
        JSONObject s = Engine.copy(source);
        Engine.Item expected = item(s, type, itemId, month);
        // An item that is not paid is returned as the copy, with nothing changed.
        if (!expected.paid) return s;
        // For invoices, `expected.amount` is the recorded paid sum, so the refund cannot exceed
        // it. Other types are bounded only by the range above.
        if (type.equals("invoice") && (refund > expected.amount))
            throw new IllegalArgumentException("A devolução não pode superar o pagamento registrado nessa fatura.");
        // A refund of 0 needs no account, and no balance is touched.
        if (refund > 0) {
            JSONObject account = Engine.find(s, "accounts", accountId);
            if (account == null) throw new IllegalArgumentException("Escolha a conta que teve o valor descontado no app.");
            Engine.put(account, "balance", account.optLong("balance") + refund);
        }
        // The whole invoice entry is removed, whatever its sum. Its payment date is also cleared.
        if (type.equals("invoice")) { Engine.map(s, "invoicePayments").remove(Engine.key(itemId, month)); }
        else Engine.map(s, "paid").remove(Planning.paidKey(expected));
        JSONObject dates = s.optJSONObject("paymentDates"); if (dates != null) dates.remove(Planning.paidKey(expected));
        if (!Engine.valid(s)) throw new IllegalArgumentException("Confira o saldo e o valor antes de confirmar a correção.");
        return s;
    }
}

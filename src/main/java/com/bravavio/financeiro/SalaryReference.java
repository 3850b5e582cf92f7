/*
 * Finds an unambiguous monthly salary deposit in linked bank data and records it against a fixed
 * salary income. payroll filters incoming transactions and eligible filters incomes. apply first
 * gathers qualifying receipts by month across every bank and account, then settles each month
 * separately. It writes the month's actual amount and received flag into result.state, may refresh
 * the income's amount and bank reference, records a decision for the transaction, and increments
 * result.matched. Receipt carries each transaction together with its bank and account between the
 * two passes.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/** Atualiza salários fixos quando um recebimento do mês é inequívoco. */
final class SalaryReference {
    /**
     * Provider operation type wins outright; otherwise a non-empty category alone decides by
     * whole-word match, so description is checked only when category is empty, e.g. category
     * "transferencia" returns false even if the description says "salario".
     */
    static boolean payroll(JSONObject transaction) {
        String category = PurchaseEngine.fold(transaction.optString("providerCategory"));
        String operation = transaction.optString("providerOperationType");
        String description = PurchaseEngine.fold(transaction.optString("description"));
        if (Arrays.asList("FOLHA_PAGAMENTO", "PORTABILIDADE_SALARIO").contains(operation)) return true;
        if (!category.isEmpty()) return category.matches(".*\\b(salary|salario|salarios|payroll)\\b.*");
        return description.matches(".*\\b(salario|salarios|salary|payroll)\\b.*");
    }

    /**
     * A missing setupExtra reads as false, so only an explicit extra flag excludes a salary
     * income.
     */
    static boolean eligible(JSONObject income) {
        return income.optString("setupIncomeKind").equals("salary")
                && !income.optBoolean("setupExtra");
    }

    static void apply(BankAutomation.Result result, JSONObject banks, long now, LocalDate today) {
        Map<String, List<Receipt>> byMonth = new TreeMap<>();
        // Keys already collected are skipped, so a transaction repeated in the feed cannot make a
        // month look like two receipts.
        Set<String> seenTransactions = new HashSet<>();
        for (JSONObject bank : Engine.rows(banks, "banks")) {
            for (JSONObject remote : Engine.rows(bank, "accounts")) {
                // Bank-level checks sit inside the account loop, so a stale or failed bank skips
                // each of its accounts; only BRL BANK accounts are considered.
                if (!bank.optString("state").equals("ok")
                        || !BankAutomation.fresh(bank, now)
                        || !remote.optString("type").equals("BANK")
                        || !remote.optString("currency").equals("BRL")) continue;
                JSONObject link = BankIntegration.link(result.state, bank.optString("id"), remote);
                if (link == null) continue;
                for (JSONObject transaction : Engine.rows(remote, "transactions")) {
                    LocalDate date = BankIntegration.date(transaction.optString("date"));
                    // Rejects unparseable or future dates, non-posted or outgoing entries, and
                    // non-money or non-positive amounts before the payroll text test.
                    if (date == null
                            || date.isAfter(today)
                            || !transaction.optString("status").equals("POSTED")
                            || !BankIntegration.direction(transaction).equals("IN")
                            || !BankAutomation.money(transaction.opt("amountCents"))
                            || transaction.optLong("amountCents") <= 0
                            || !payroll(transaction)) continue;
                    String key = BankIntegration.transactionKey(
                            bank.optString("id"), remote, transaction);
                    if (!seenTransactions.add(key)) continue;
                    // TreeMap keeps months in key order for the second pass.
                    byMonth.computeIfAbsent(Engine.month(date), ignored -> new ArrayList<>())
                            .add(new Receipt(bank, remote, transaction, date));
                }
            }
        }
        for (Map.Entry<String, List<Receipt>> entry : byMonth.entrySet()) {
            List<Receipt> monthReceipts = entry.getValue();
            String monthKey = entry.getKey();
            // A month with two payroll receipts, such as salary plus another payroll-like credit,
            // is ambiguous and left untouched.
            if (monthReceipts.size() != 1) continue;
            Receipt receipt = monthReceipts.get(0);
            JSONObject transaction = receipt.tx;
            List<JSONObject> candidates = new ArrayList<>();
            for (JSONObject income : Engine.rows(result.state, "incomes")) {
                // Day distance does not wrap across months: scheduled day 5 with a receipt on the
                // 12th gives 7 and is kept, on the 13th gives 8 and is skipped; day 30 against the
                // 2nd gives 28.
                if (!eligible(income)
                        || !Planning.incomeOccurs(income, monthKey)
                        || Math.abs(income.optInt("day") - receipt.date.getDayOfMonth()) > 7) continue;
                candidates.add(income);
            }
            // Ties are broken by name against the description; zero or several name matches fall
            // to the size check and the month is skipped.
            if (candidates.size() > 1) {
                List<JSONObject> named = new ArrayList<>();
                for (JSONObject income : candidates) {
                    if (BankAutomation.sameName(
                            income.optString("name"), transaction.optString("description"))) {
                        named.add(income);
                    }
                }
                candidates = named;
            }
            if (candidates.size() != 1) continue;
            JSONObject income = candidates.get(0);
            String incomeId = income.optString("id");
            String transactionKey = BankIntegration.transactionKey(
                    receipt.bank.optString("id"), receipt.remote, transaction);
            JSONObject confirmedManual = BankIntegration.decision(result.state, transactionKey);
            // A stored decision for this transaction vetoes the match unless it targets this same
            // income with an unchanged fingerprint.
            if (confirmedManual != null
                    && (!confirmedManual.optString("action").equals("income")
                    || !confirmedManual.optString("target").equals(incomeId)
                    || !confirmedManual.optString("fingerprint")
                    .equals(BankIntegration.fingerprint(transaction)))) continue;
            JSONObject existingReference = income.optJSONObject("bankSalaryReference");
            String key = Engine.key(incomeId, monthKey);
            long amount = transaction.optLong("amountCents");
            // Evaluated before the writes below; the -1 default never equals a positive amount, so
            // a missing actual is never current.
            boolean alreadyCurrent =
                    Engine.map(result.state, "incomeActuals").optLong(key, -1) == amount
                            && Engine.map(result.state, "received").optBoolean(key);
            // The month's actual and received flag are written even when the income's reference is
            // not advanced below.
            Engine.put(Engine.map(result.state, "incomeActuals"), key, amount);
            Engine.put(Engine.map(result.state, "received"), key, true);
            // ISO dates compare correctly as strings, so the reference only moves forward or stays
            // on the same date; since months run in ascending order, a later month overwrites an
            // earlier one within one run.
            if (existingReference == null
                    || existingReference.optString("date")
                    .compareTo(receipt.date.toString()) <= 0) {
                Engine.put(income, "amount", amount);
                Engine.put(income, "estimated", false);
                Engine.put(income, "bankSalaryReference", Engine.obj(
                        "date", receipt.date.toString(),
                        "transactionKey", transactionKey,
                        "amount", amount));
            }
            BankAutomation.decision(result.state, receipt.bank.optString("id"),
                    receipt.remote, transaction, "income", incomeId, monthKey);
            // matched counts only months whose actual or received state actually changed.
            if (!alreadyCurrent) result.matched++;
        }
    }

    /**
     * Bank and account are kept so the transaction key and decision can be rebuilt in the second
     * pass.
     */
    static final class Receipt {
        JSONObject bank;
        JSONObject remote;
        JSONObject tx;
        LocalDate date;

        Receipt(JSONObject bank, JSONObject remote, JSONObject tx, LocalDate date) {
            this.bank = bank; this.remote = remote; this.tx = tx; this.date = date;
        }
    }
}

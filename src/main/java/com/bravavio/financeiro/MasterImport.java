/*
 * Turns a bank snapshot and identity fields into a proposed onboarded state, leaving the current
 * one unchanged. It validates a copy of the snapshot, finishes onboarding with the name, email and
 * phone, links accounts, applies balances from a zero baseline, may add one suggested salary, then
 * organises and validates the result. Any invalid result throws instead of being returned.
 * filtered separately copies a snapshot without the accounts whose keys are given.
 */
package com.bravavio.financeiro;

import org.json.JSONArray;
import org.json.JSONObject;

final class MasterImport {
    static JSONObject propose(JSONObject current, JSONObject identity, JSONObject master, long now) {
        // master itself is only read here, so validation and every later step work on the copy.
        JSONObject bank = Engine.copy(master);
        BankCashSync.validateSnapshot(bank);
        JSONObject draft = Onboarding.blankDraft(current);
        // Missing identity fields become empty strings through optString.
        for (String field : java.util.Arrays.asList("name", "email", "phone"))
            Engine.put(draft, field, identity.optString(field));
        JSONObject onboarded = Onboarding.finish(current, draft, "connect");
        JSONObject withAccounts = BankAutomation.associate(onboarded, bank, now).state;
        // Every linked account starts at 0, so the cash sync applies the bank balances from zero
        // rather than from balances already in the state.
        JSONObject baselineBalances = new JSONObject();
        for (JSONObject account : Engine.rows(withAccounts, "accounts"))
            Engine.put(baselineBalances, account.optString("id"), 0);
        JSONObject withCash = BankCashSync.apply(withAccounts, bank, baselineBalances, now).state;
        // Today is taken in Engine.ZONE, so the 60-day window and the month keys follow that zone.
        java.time.LocalDate today = java.time.Instant.ofEpochMilli(now)
                .atZone(Engine.ZONE).toLocalDate();
        java.util.TreeMap<String, JSONObject> latestSalary = new java.util.TreeMap<>();
        java.util.Set<String> ambiguousSalary = new java.util.HashSet<>();
        // Sugere um salário recente encontrado na folha bancária
        for (JSONObject bankEntry : Engine.rows(bank, "banks")) {
            for (JSONObject account : Engine.rows(bankEntry, "accounts")) {
                // Scans only accounts of banks in state ok that are fresh, and only BRL accounts
                // of type BANK that are linked in the synced state.
                if (!bankEntry.optString("state").equals("ok")
                        || !BankAutomation.fresh(bankEntry, now)
                        || !account.optString("type").equals("BANK")
                        || !account.optString("currency").equals("BRL")
                        || BankIntegration.link(withCash,
                        bankEntry.optString("id"), account) == null) continue;
                for (JSONObject transaction : Engine.rows(account, "transactions")) {
                    java.time.LocalDate date = BankIntegration.date(
                            transaction.optString("date"));
                    // A credit qualifies only if it is posted, incoming, recognised as payroll,
                    // has a valid positive cents amount, and is dated from 60 days ago through
                    // today.
                    if (date == null || date.isAfter(today)
                            || date.isBefore(today.minusDays(60))
                            || !transaction.optString("status").equals("POSTED")
                            || !BankIntegration.direction(transaction).equals("IN")
                            || !SalaryReference.payroll(transaction)
                            || !BankAutomation.money(transaction.opt("amountCents"))
                            || transaction.optLong("amountCents") <= 0) continue;
                    String monthKey = Engine.month(date);
                    // A second qualifying credit in the same month marks that month ambiguous, and
                    // the later one in iteration order overwrites the first.
                    if (latestSalary.containsKey(monthKey))
                        ambiguousSalary.add(monthKey);
                    latestSalary.put(monthKey, transaction);
                }
            }
        }
        // A salary is suggested only when the state has no incomes yet. lastKey takes the latest
        // month because the TreeMap sorts its keys. If the latest month is ambiguous, nothing is
        // suggested, even when an earlier month has a single credit.
        if (Engine.rows(withCash, "incomes").isEmpty() && !latestSalary.isEmpty()) {
            String bestMonth = latestSalary.lastKey();
            // Mais de um crédito no mesmo mês deixa a sugestão ambígua
            if (!ambiguousSalary.contains(bestMonth)) {
                JSONObject transaction = latestSalary.get(bestMonth);
                java.time.LocalDate date = BankIntegration.date(transaction.optString("date"));
                // The suggestion recurs from the current month on the credit's day of month, so a
                // credit on the 5th gives day 5.
                Engine.arr(withCash, "incomes").put(Engine.obj(
                    "id", "master_salary", "name", "Possível salário · confirmar",
                    "amount", transaction.optLong("amountCents"), "day", date.getDayOfMonth(),
                    "startMonth", Engine.month(today), "recurring", true,
                    "estimated", false, "setupIncomeKind", "salary", "setupExtra", false));
                // Salário já pago não aparece como pendente outra vez
                if (Engine.month(date).equals(Engine.month(today)))
                    Engine.put(Engine.map(withCash, "received"),
                            Engine.key("master_salary", Engine.month(today)), true);
            }
        }
        JSONObject next = BankAutomation.organize(withCash, bank, now).state;
        if (!Engine.valid(next)) throw new IllegalArgumentException(
                "A origem retornou dados que precisam de revisão manual.");
        return next;
    }

    // Remove as contas cujas chaves estão no conjunto informado
    static JSONObject filtered(JSONObject master, java.util.Set<String> keys) {
        // A bank whose accounts are all removed keeps them, as the snapshot must hold both banks
        // with accounts; the state's masterExcludedAccounts leaves them unlinked.
        JSONObject result = Engine.copy(master);
        // Matches accounts by BankIntegration.accountKey, built from the bank id and the account.
        for (JSONObject bank : Engine.rows(result, "banks")) {
            JSONArray kept = new JSONArray();
            for (JSONObject account : Engine.rows(bank, "accounts"))
                if (!keys.contains(BankIntegration.accountKey(bank.optString("id"), account)))
                    kept.put(account);
            if (kept.length() > 0) Engine.put(bank, "accounts", kept);
        }
        return result;
    }
}

/*
 * Merges a fetched bank snapshot's account balances into a working copy of the local finance
 * state, and skips any account whose local balance was marked as edited at or after the bank's
 * source time. validateSnapshot checks the snapshot's shape first. apply then takes each bank
 * account through link lookup, amount checks, time checks and local-edit checks before passing the
 * balance to BankIntegration.reconcile, and it counts each outcome in a Result. The edit marks
 * that apply compares against are keyed by local account id and hold epoch milliseconds. seedTimes
 * builds them from undo history, and markChanges builds them from a before/after pair. due decides
 * whether enough time has passed to fetch again.
 */
package com.bravavio.financeiro;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Applies bank balances without overwriting changes saved more recently on this device. */
public final class BankCashSync {
    /**
     * Allowed clock skew of 5 minutes in milliseconds (300,000), so timestamps slightly ahead of
     * the device clock are still accepted.
     */
    public static final long CLOCK_MARGIN = 5 * 60_000L;
    /**
     * Oldest bank source time accepted, three days in milliseconds (259,200,000); anything older
     * is counted as stale by apply.
     */
    public static final long MAX_AGE = 3 * 86_400_000L;

    /**
     * Parses an ISO-8601 instant to epoch milliseconds; any parse failure returns -1, so callers
     * test for a negative value instead of catching.
     */
    public static long stamp(String value) {
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception exception) {
            return -1L;
        }
    }

    /**
     * A cents balance passes only as a finite whole number within plus or minus 100,000,000,000;
     * for example 1234.5, NaN or a numeric string fails.
     */
    private static boolean amount(Object value) {
        return value instanceof Number
                && Double.isFinite(((Number) value).doubleValue())
                && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())
                && Math.abs(((Number) value).doubleValue()) <= 100_000_000_000d;
    }

    /**
     * Returns the stored mark for an id, or the fallback when marks is null or the mark is
     * missing, non-numeric, fractional or negative; apply passes now as the fallback, so an
     * unmarked account counts as edited just now.
     */
    private static long editTime(JSONObject marks, String id, long fallback) {
        Object value = marks == null ? null : marks.opt(id);
        return value instanceof Number && Double.isFinite(((Number) value).doubleValue())
                && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())
                && ((Number) value).longValue() >= 0
                ? ((Number) value).longValue()
                : fallback;
    }

    /** Accepts only the exact two-bank response. */
    public static void validateSnapshot(JSONObject snapshot) {
        // Top-level shape gate: version 1, read-only mode, exactly two banks and a parsable
        // fetchedAt, all before any bank is inspected.
        if (snapshot == null
                || snapshot.optInt("version") != 1
                || !snapshot.optString("mode").equals("read-only")
                || snapshot.optJSONArray("banks") == null
                || snapshot.optJSONArray("banks").length() != 2
                || stamp(snapshot.optString("fetchedAt")) < 0) {
            throw new IllegalArgumentException("Resposta de consulta inválida.");
        }
        // Ids are collected so that a repeated bank id is rejected even though the array length is
        // already two.
        Set<String> banks = new HashSet<>();
        for (JSONObject bank : Engine.rows(snapshot, "banks")) {
            String id = bank.optString("id");
            if (!Arrays.asList("itau", "nubank").contains(id)
                    || !banks.add(id)) {
                throw new IllegalArgumentException("Resposta de consulta inválida.");
            }
            // One bank in any state other than ok rejects the whole snapshot with that bank's
            // message, so the other bank's data is not applied on its own.
            if (!bank.optString("state").equals("ok")) {
                throw new IllegalArgumentException(
                        BankClientMessage.failure(bank));
            }
            JSONArray accounts = bank.optJSONArray("accounts");
            // Each bank must list 1 to 25 accounts, and each account needs a non-empty id that is
            // unique within that bank.
            if (accounts == null
                    || accounts.length() == 0
                    || accounts.length() > 25) {
                throw new IllegalArgumentException("O banco não retornou dados completos.");
            }
            Set<String> accountIds = new HashSet<>();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.optJSONObject(i);
                if (account == null
                        || account.optString("id").isEmpty()
                        || !accountIds.add(account.optString("id"))) {
                    throw new IllegalArgumentException("Resposta de consulta inválida.");
                }
            }
        }
        if (banks.size() != 2) {
            throw new IllegalArgumentException("Resposta de consulta inválida.");
        }
    }

    /**
     * Applies the snapshot to result.state, which starts as Engine.copy(current), and returns the
     * counters. It requires a valid, non-demo current state, a snapshot that passes
     * validateSnapshot, and a fetchedAt no more than CLOCK_MARGIN ahead of now.
     */
    public static Result apply(
            JSONObject current,
            JSONObject snapshot,
            JSONObject marks,
            long now) {
        if (!Engine.valid(current) || current.optBoolean("demo")) {
            throw new IllegalArgumentException("Abra seu cadastro antes de atualizar os bancos.");
        }
        validateSnapshot(snapshot);
        Result result = new Result(current);
        long fetchedAt = stamp(snapshot.optString("fetchedAt"));
        // With now 1,000,000 and fetchedAt 1,400,000, the limit is 1,300,000, so the whole apply
        // throws.
        if (fetchedAt > now + CLOCK_MARGIN) {
            throw new IllegalArgumentException("Confira a data e a hora do aparelho.");
        }
        for (JSONObject bank : Engine.rows(snapshot, "banks")) {
            for (JSONObject account : Engine.rows(bank, "accounts")) {
                // Only BANK-typed accounts carry cash balances here; other types are skipped
                // without being counted.
                if (!account.optString("type").equals("BANK")) {
                    continue;
                }
                JSONObject link = BankIntegration.link(
                        result.state,
                        bank.optString("id"),
                        account);
                if (link == null || !link.optString("kind").equals("BANK")) {
                    result.unlinked++;
                    continue;
                }
                JSONObject local =
                        Engine.find(result.state, "accounts", link.optString("localId"));
                // A link to a missing local account, a non-BRL currency or a bad amount all count
                // as invalid.
                if (local == null
                        || !account.optString("currency").equals("BRL")
                        || !amount(account.opt("balanceCents"))) {
                    result.invalid++;
                    continue;
                }
                // The time compared is the bank-level sourceUpdatedAt, so every account of that
                // bank shares it.
                String updated = bank.optString("sourceUpdatedAt");
                long remoteTime = stamp(updated);
                long linkedTime = stamp(link.optString("sourceAt"));
                // Counted as stale when either time is unparsable, when the remote time is more
                // than the margin ahead, or when it is more than MAX_AGE old; for example, data
                // four days old is stale.
                if (remoteTime < 0
                        || linkedTime < 0
                        || remoteTime > now + CLOCK_MARGIN
                        || now - remoteTime > MAX_AGE) {
                    result.stale++;
                    continue;
                }
                // The link already holds this or newer data, so nothing is applied or counted.
                if (remoteTime <= linkedTime) {
                    continue;
                }
                // A local mark at or after the bank time wins. For example, a mark 5 minutes after
                // remoteTime skips the account, and an account with no mark gets now as its time,
                // so only remote times later than now are applied to it.
                if (remoteTime <= editTime(marks, local.optString("id"), now)) {
                    result.localEdits++;
                    continue;
                }
                // A local expense the bank has not reflected yet also protects the local balance.
                if (unchangedBeforeDebit(result.state, local, account, linkedTime, now)) {
                    result.localEdits++;
                    continue;
                }
                result.state = BankIntegration.reconcile(
                        result.state,
                        bank.optString("id"),
                        account,
                        local.optString("id"),
                        local.optString("name"),
                        account.optLong("balanceCents"),
                        "",
                        1,
                        1,
                        0,
                        local.optBoolean("reserve"),
                        updated,
                        snapshot.optString("fetchedAt"));
                result.updated++;
            }
        }
        // Compares digests rather than counters, so updates that leave the state identical report
        // changed as false.
        result.changed = !UndoEngine.digest(result.state).equals(UndoEngine.digest(current));
        return result;
    }

    /**
     * True when the bank still reports the balance recorded before a local
     * expense and does not yet show the matching posted debit.
     */
    private static boolean unchangedBeforeDebit(
            JSONObject state,
            JSONObject local,
            JSONObject remote,
            long linkedTime,
            long now) {
        // Example: local balance 900, an unincluded expense recorded after the link time with
        // cashBeforeCents 1000, and a bank still reporting 1000 with no matching posted debit
        // gives true, so 900 is kept.
        for (JSONObject expense : Engine.rows(state, "expenses")) {
            // optLong gives 0 when the field is missing, and linkedTime is already known to be
            // non-negative, so an expense without cashRecordedAt never matches.
            long recordedAt = expense.optLong("cashRecordedAt");
            if (expense.optString("accountId").equals(local.optString("id"))
                    && !expense.optBoolean("cashIncluded")
                    && expense.has("cashBeforeCents")
                    && recordedAt > linkedTime
                    && recordedAt <= now + CLOCK_MARGIN
                    && remote.optLong("balanceCents")
                            == expense.optLong("cashBeforeCents")
                    && local.optLong("balance") != remote.optLong("balanceCents")
                    && !remoteHasDebit(remote, expense)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A match needs a posted outgoing row whose amountCents equals the expense amount, whose
     * parsed date string equals the expense date and whose description matches the expense name
     * under BankAutomation.sameName.
     */
    private static boolean remoteHasDebit(JSONObject account, JSONObject expense) {
        JSONArray rows = account.optJSONArray("transactions");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null
                    && row.optString("status").equals("POSTED")
                    && BankIntegration.direction(row).equals("OUT")
                    && row.optLong("amountCents") == expense.optLong("amount")
                    && expense.optString("date").equals(String.valueOf(
                            BankIntegration.date(row.optString("date"))))
                    && BankAutomation.sameName(
                            expense.optString("name"),
                            row.optString("description"))) {
                return true;
            }
        }
        return false;
    }

    /** Initializes comparison marks from existing marks and any manual history batches. */
    public static JSONObject seedTimes(
            JSONObject current,
            JSONObject metadata,
            JSONObject existing,
            long now) {
        // Scans for the first account without an existing mark. If one is found, marks are
        // computed for every account and the method returns inside the loop. The loop after it
        // runs only when every account is already marked or there are none.
        JSONObject marks = new JSONObject();
        List<JSONObject> accounts = Engine.rows(current, "accounts");
        for (JSONObject account : accounts) {
            if (existing != null && existing.has(account.optString("id"))) {
                continue;
            }
            // History is usable only with 1 to 5 entries and a non-null UndoEngine.info; the loop
            // below also checks each entry's chain.
            JSONArray entries = metadata == null ? null : metadata.optJSONArray("entries");
            boolean usableHistory = entries != null
                    && entries.length() > 0
                    && entries.length() <= 5
                    && UndoEngine.info(metadata, current) != null;
            for (int i = 0; usableHistory && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                // The state after entry i is the next entry's before, or current for the last one;
                // its digest must equal the entry's after field, and the entry time must be
                // positive and not beyond now plus the margin.
                JSONObject following = historyAfter(entries, i, current);
                if (entry == null
                        || entry.optJSONObject("before") == null
                        || !Engine.valid(entry.optJSONObject("before"))
                        || following == null
                        || !entry.optString("after")
                                .equals(UndoEngine.digest(following))
                        || entry.optLong("at") <= 0
                        || entry.optLong("at") > now + CLOCK_MARGIN) {
                    usableHistory = false;
                }
            }
            // One id-to-balance map per entry, before and after it, built only from history that
            // passed every check.
            List<Map<String, Long>> before = new ArrayList<>();
            List<Map<String, Long>> after = new ArrayList<>();
            if (usableHistory) {
                for (int i = 0; i < entries.length(); i++) {
                    before.add(
                            balances(entries.optJSONObject(i).optJSONObject("before")));
                    after.add(balances(historyAfter(entries, i, current)));
                }
            }
            for (JSONObject candidate : accounts) {
                String id = candidate.optString("id");
                if (existing != null && existing.has(id)) {
                    Engine.put(marks, id, editTime(existing, id, now));
                    continue;
                }
                // Starts from the first entry's time, then raises it to the time of any entry
                // where this account's balance changed or first appeared. With entries at 100, 200
                // and 300 and a change only in the second, the mark is 200; with no change
                // anywhere, it is 100. Without usable history it is now.
                long changed = usableHistory ? entries.optJSONObject(0).optLong("at") : now;
                for (int i = 0; usableHistory && i < entries.length(); i++) {
                    Long old = before.get(i).get(id);
                    Long next = after.get(i).get(id);
                    if (next != null && (old == null || !old.equals(next))) {
                        changed = Math.max(changed, entries.optJSONObject(i).optLong("at"));
                    }
                }
                Engine.put(marks, id, changed);
            }
            return marks;
        }
        for (JSONObject account : accounts) {
            Engine.put(marks, account.optString("id"), editTime(existing, account.optString("id"), now));
        }
        return marks;
    }

    /** Returns the state that followed the history entry at the given index. */
    private static JSONObject historyAfter(
            JSONArray entries,
            int index,
            JSONObject current) {
        // The last entry is followed by the current state itself.
        if (index + 1 >= entries.length()) {
            return current;
        }
        JSONObject next = entries.optJSONObject(index + 1);
        return next == null ? null : next.optJSONObject("before");
    }

    /**
     * A missing balance reads as 0 through optLong, and a repeated id keeps the later account's
     * balance.
     */
    private static Map<String, Long> balances(JSONObject state) {
        Map<String, Long> values = new HashMap<>();
        if (state != null) {
            for (JSONObject account : Engine.rows(state, "accounts")) {
                values.put(account.optString("id"), account.optLong("balance"));
            }
        }
        return values;
    }

    /**
     * An account whose balance equals its balance in before keeps its existing mark, or now if it
     * has none; a changed or newly added account gets now. Accounts only in before get no mark.
     */
    public static JSONObject markChanges(
            JSONObject before,
            JSONObject after,
            JSONObject existing,
            long now) {
        JSONObject result = new JSONObject();
        Map<String, Long> old = balances(before);
        for (JSONObject account : Engine.rows(after, "accounts")) {
            String id = account.optString("id");
            Long previous = old.get(id);
            Engine.put(
                    result,
                    id,
                    previous != null && previous == account.optLong("balance")
                            ? editTime(existing, id, now)
                            : now);
        }
        return result;
    }

    /**
     * Fetches when there is no previous fetch, when the clock has moved backwards, or when 15
     * minutes (900,000 ms) have passed.
     */
    public static boolean due(long now, long lastFetch) {
        return lastFetch <= 0 || now < lastFetch || now - lastFetch >= 900_000L;
    }

    /**
     * Builds the user-facing error: needs_consent asks the user to renew authorization, and any
     * other failing state reports incomplete data; the display name is chosen from the bank id.
     */
    private static class BankClientMessage {
        static String failure(JSONObject bank) {
            String name = bank.optString("id").equals("itau") ? "Itaú" : "Nubank";
            return bank.optString("state").equals("needs_consent")
                    ? name + ": renove a autorização no Meu Pluggy."
                    : name + ": o banco não retornou dados completos. "
                            + "A cópia anterior foi preservada.";
        }
    }

    /**
     * Mutable outcome of apply: state is the working copy, and each counter matches one skip
     * reason in apply besides updated.
     */
    public static final class Result {
        public JSONObject state;
        public int updated;
        public int unlinked;
        public int localEdits;
        public int stale;
        public int invalid;
        public boolean changed;

        Result(JSONObject source) {
            state = Engine.copy(source);
        }

        /**
         * Summary for display or storage; it omits state and changed.
         */
        public JSONObject info(long now) {
            return Engine.obj(
                    "at",
                    now,
                    "updated",
                    updated,
                    "unlinked",
                    unlinked,
                    "localEdits",
                    localEdits,
                    "stale",
                    stale,
                    "invalid",
                    invalid);
        }
    }
}

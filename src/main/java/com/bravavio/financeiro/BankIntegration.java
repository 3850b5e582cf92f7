/*
 * Reconciles accounts, card invoices and single transactions reported by a bank source against a
 * JSON finance document. The public operations reconcile, correctInvoice, unlink, reopenDecision,
 * reclassify, expense, resolve and installment first require a non-demo, valid document. Where
 * they make a change, they apply it to Engine.copy of the input, most after upgrade, and finish
 * with check, so a change that leaves the document invalid throws instead of being returned. Card
 * reconciliation is stored as an offset per card and month in invoiceAdjustments, and expenses and
 * plans counted in that bank invoice are flagged so removeExpense and removePlan can give their
 * share back. Each reviewed transaction is recorded in bankDecisions under its transactionKey with
 * a content fingerprint, which lets a repeated review of an unchanged transaction return early.
 */
package com.bravavio.financeiro;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BankIntegration {
    /**
     * Upper bound in cents for balances, amounts and limits: 100_000_000_000 cents is one billion
     * in whole currency units.
     */
    public static final long MAX = 100_000_000_000L;

    /**
     * Every input rule in this class goes through here, turning a failed condition into an
     * IllegalArgumentException that carries a user-facing message.
     */
    private static void ensure(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /**
     * Runs before any mutation: demo documents and documents that Engine.valid rejects are refused
     * outright.
     */
    private static void ordinary(JSONObject source) {
        ensure(!source.optBoolean("demo") && Engine.valid(source), "Comece com seus dados e confira o cadastro antes de conciliar.");
    }

    /**
     * Compares through the double value, so 150.0 passes as a whole number while 150.5, NaN,
     * infinities and non-Number values fail.
     */
    private static boolean integer(Object value, long low, long high) {
        return value instanceof Number n
                && Double.isFinite(n.doubleValue())
                && n.doubleValue() == Math.rint(n.doubleValue())
                && n.doubleValue() >= low && n.doubleValue() <= high;
    }

    /**
     * The round trip through YearMonth accepts only canonical yyyy-MM text. Because that form has
     * a fixed width, plain string comparison enforces the range 2020-01 to 2100-12, so 2019-12
     * fails.
     */
    private static boolean month(String text) {
        try {
            return YearMonth.parse(text).toString().equals(text) && text.compareTo("2020-01") >= 0 && text.compareTo("2100-12") <= 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Exactly 64 lowercase hex characters, the shape valid requires of link ids, signatures,
     * decision keys, fingerprints and bankTxKey values.
     */
    private static boolean hash(String value) {
        return value.matches("[a-f0-9]{64}");
    }

    /**
     * Allows 1 to 119 letters, digits, underscores or hyphens, and still rejects the three listed
     * reserved words.
     */
    private static boolean id(String value) {
        return value.matches("[A-Za-z0-9_-]{1,119}") && !java.util.Arrays.asList("__proto__", "prototype", "constructor").contains(value);
    }

    /**
     * Returns the trimmed text, and the 1 to 200 length rule is applied after trimming, so input
     * made only of spaces is refused.
     */
    private static String name(String value) {
        ensure(value != null && !value.trim().isEmpty() && value.trim().length() <= 200, "Informe um nome de até 200 caracteres.");
        return value.trim();
    }

    /**
     * Final gate after a change: the mutated copy is returned only if it passes Engine.valid.
     */
    private static void check(JSONObject source) {
        ensure(Engine.valid(source), "Confira os dados antes de salvar a conciliação. Nada foi alterado.");
    }

    /**
     * Lifts version to at least 3. It then calls Engine.arr and Engine.map on the three bank
     * containers, which valid requires to be one array and two objects once version is 3 or more.
     */
    public static void upgrade(JSONObject source) {
        Planning.upgrade(source);
        Engine.put(source, "version", Math.max(3, source.optInt("version")));
        Engine.arr(source, "bankLinks");
        Engine.map(source, "bankDecisions");
        Engine.map(source, "invoiceAdjustments");
    }

    /**
     * Checks two shapes. Data below version 3 must carry no bank fields at all, while version 3 or
     * later gets full structural and cross-reference checks. Any exception thrown while checking
     * yields false.
     */
    public static boolean valid(JSONObject source) {
        try {
            // True when any of the three top-level bank containers is present.
            boolean third = source.has("bankLinks") || source.has("bankDecisions") || source.has("invoiceAdjustments");
            // Data older than version 3 must not carry any bank reconciliation fields.
            if (source.optInt("version") < 3) {
                if (third) return false;
                for (var plan : Planning.plans(source)) if (plan.has("bankCoveredMonths") || plan.has("bankTxKey")) return false;
                for (var expense : Engine.rows(source, "expenses")) if (expense.has("bankInvoiceMonth") || expense.has("bankIncluded") || expense.has("bankTxKey")) return false;
                return true;
            }
            // Size caps: at most 100 links, 30,000 decisions and 10,000 invoice adjustments.
            if (!(source.opt("bankLinks") instanceof JSONArray) || Engine.arr(source, "bankLinks").length() > 100 || !(source.opt("bankDecisions") instanceof JSONObject) || Engine.map(source, "bankDecisions").length() > 30_000 || !(source.opt("invoiceAdjustments") instanceof JSONObject) || Engine.map(source, "invoiceAdjustments").length() > 10_000) return false;
            // linkIds keeps link ids unique. localKinds keeps each local account or card bound by
            // at most one link per kind.
            var linkIds = new java.util.HashSet<String>();
            var localKinds = new java.util.HashSet<String>();
            for (var link : links(source)) {
                var kind = link.optString("kind");
                // A BANK link must point at an existing entry in accounts, and a CREDIT link at an
                // existing entry in cards.
                if (!hash(link.optString("id")) || !linkIds.add(link.optString("id")) || !java.util.Arrays.asList("itau", "nubank").contains(link.optString("bank")) || !java.util.Arrays.asList("BANK", "CREDIT").contains(kind) || !id(link.optString("localId"))
                        || Engine.find(source, kind.equals("BANK") ? "accounts" : "cards", link.optString("localId")) == null || !localKinds.add(kind + ":" + link.optString("localId")) || !hash(link.optString("signature"))
                        || link.optString("sourceAt").length() > 64 || link.optString("fetchedAt").length() > 64) return false;
            }
            var adjustments = Engine.map(source, "invoiceAdjustments");
            for (var entry = adjustments.keys(); entry.hasNext();) {
                var key = entry.next();
                // Adjustment keys have the form cardId:yyyy-MM split at the last colon. For "c1:"
                // plus a month, split is 2, giving card "c1". A split below 1 rejects a missing
                // colon or an empty card id.
                var split = key.lastIndexOf(':');
                if (split < 1 || !month(key.substring(split + 1))) return false;
                // The offset must be a whole number within plus or minus 2e14 cents, and the card
                // part must name an existing card.
                try { if (Engine.find(source, "cards", key.substring(0, split)) == null || !integer(adjustments.opt(key), -200_000_000_000_000L, 200_000_000_000_000L)) return false; }
                catch (RuntimeException ignored) { return false; }
            }
            var decisions = Engine.map(source, "bankDecisions");
            for (var entry = decisions.keys(); entry.hasNext();) {
                var key = entry.next();
                var decision = decisions.optJSONObject(key);
                // Target and month must be strings, with the empty string allowed. Because &&
                // binds tighter than ||, a non-empty target must pass id and a non-empty month
                // must pass month.
                if (!hash(key) || decision == null || !hash(decision.optString("fingerprint")) || !java.util.Arrays.asList("expense", "existing", "bill", "income", "installment", "transfer", "ignored", "plan").contains(decision.optString("action")) || !(decision.opt("target") instanceof String) || !decision.optString("target").isEmpty() && !id(decision.optString("target")) || !(decision.opt("month") instanceof String) || !decision.optString("month").isEmpty() && !month(decision.optString("month"))) return false;
            }
            for (var expense : Engine.rows(source, "expenses")) {
                if (expense.has("bankTxKey") && !hash(expense.optString("bankTxKey"))) return false;
                // An invoice month is only allowed on card expenses. bankIncluded must be a
                // Boolean next to that month, and when true the card-month must already be
                // anchored.
                if (expense.has("bankInvoiceMonth") && (!expense.has("cardId") || !month(expense.optString("bankInvoiceMonth")))) return false;
                if (expense.has("bankIncluded") && (!(expense.opt("bankIncluded") instanceof Boolean) || !expense.has("bankInvoiceMonth") || expense.optBoolean("bankIncluded") && !anchored(source, expense.optString("cardId"), expense.optString("bankInvoiceMonth")))) return false;
            }
            for (var plan : Planning.plans(source)) {
                if (plan.has("bankTxKey") && !hash(plan.optString("bankTxKey"))) return false;
                if (plan.has("bankCoveredMonths")) {
                    var covered = plan.optJSONObject("bankCoveredMonths");
                    // A plan may cover at most 120 months and must belong to a card.
                    if (covered == null || covered.length() > 120 || !plan.has("cardId")) return false;
                    for (var entry = covered.keys(); entry.hasNext();) {
                        var invoiceMonth = entry.next();
                        if (!month(invoiceMonth) || Planning.amount(plan, invoiceMonth) <= 0 || !integer(covered.opt(invoiceMonth), 0, MAX)) return false;
                        // Expected coverage is 0 for the start month of a plan whose base is
                        // already included, and the month's plan amount otherwise. This is the
                        // same formula anchorInvoice writes.
                        long expected = plan.optBoolean("baseIncluded") && invoiceMonth.equals(plan.optString("startMonth")) ? 0 : Planning.amount(plan, invoiceMonth);
                        if (covered.optLong(invoiceMonth) != expected || !anchored(source, plan.optString("cardId"), invoiceMonth)) return false;
                    }
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns an empty list when bankLinks is absent, so pre-version-3 data can be queried without
     * upgrading.
     */
    public static List<JSONObject> links(JSONObject source) {
        return source.has("bankLinks") ? Engine.rows(source, "bankLinks") : List.of();
    }

    public static boolean linked(JSONObject source, String kind, String localId) {
        return links(source).stream().anyMatch(link -> link.optString("kind").equals(kind) && link.optString("localId").equals(localId));
    }

    /**
     * Link ids are accountKey values, so the link is found by recomputing that key. It returns
     * null when the account was never reconciled.
     */
    public static JSONObject link(JSONObject source, String bank, JSONObject sourceAccount) {
        var id = accountKey(bank, sourceAccount);
        return links(source).stream().filter(link -> link.optString("id").equals(id)).findFirst().orElse(null);
    }

    public static JSONObject decision(JSONObject source, String key) {
        var decisions = source.optJSONObject("bankDecisions");
        return decisions == null ? null : decisions.optJSONObject(key);
    }

    /**
     * A missing map or key yields 0, so an unreconciled month adds no offset.
     */
    public static long adjustment(JSONObject source, String cardId, String month) {
        var adjustments = source.optJSONObject("invoiceAdjustments");
        return adjustments == null ? 0 : adjustments.optLong(Engine.key(cardId, month));
    }

    /**
     * Tests key presence rather than value, so a month reconciled to an offset of exactly 0 still
     * counts as anchored.
     */
    public static boolean anchored(JSONObject source, String cardId, String month) {
        var adjustments = source.optJSONObject("invoiceAdjustments");
        return adjustments != null && adjustments.has(Engine.key(cardId, month));
    }

    // Accepts a plain ISO date or an ISO instant converted to the app's zone; null when unparseable.
    public static LocalDate date(String text) {
        try {
            // Date-only text is parsed as is. Other text is read as an instant and shifted into
            // Engine.ZONE, which can move it to a neighbouring calendar day.
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) return LocalDate.parse(text);
            return Instant.parse(text).atZone(Engine.ZONE).toLocalDate();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A declared OUT, IN or UNKNOWN wins. Otherwise type DEBIT maps to OUT, CREDIT maps to IN, and
     * anything else, including a missing type, maps to UNKNOWN.
     */
    public static String direction(JSONObject transaction) {
        var declared = transaction.optString("direction");
        if (java.util.Arrays.asList("OUT", "IN", "UNKNOWN").contains(declared)) return declared;
        return transaction.optString("type").equals("DEBIT") ? "OUT" : transaction.optString("type").equals("CREDIT") ? "IN" : "UNKNOWN";
    }

    /**
     * Covers date, amount, description and direction. If the bank later changes any of them, the
     * fingerprint no longer matches and reviewed treats the transaction as unreviewed.
     */
    public static String fingerprint(JSONObject transaction) {
        return PurchaseEngine.hash(transaction.optString("date") + "|" + transaction.optLong("amountCents") + "|" + transaction.optString("description") + "|" + direction(transaction));
    }

    public static String accountKey(String bank, JSONObject sourceAccount) {
        return PurchaseEngine.hash(bank + "|" + sourceAccount.optString("id"));
    }

    /**
     * Chains the account key with the transaction id, so equal transaction ids under different
     * accounts or banks produce different keys.
     */
    public static String transactionKey(String bank, JSONObject sourceAccount, JSONObject transaction) {
        return PurchaseEngine.hash(accountKey(bank, sourceAccount) + "|" + transaction.optString("id"));
    }

    /**
     * Accepts a comma or a dot as decimal separator. For "-12,5" the value -12.5 moves two places
     * to -1250. For "1.234" the result 123.4 is not whole, so longValueExact throws, and every
     * failure, out-of-range result included, becomes the same IllegalArgumentException.
     */
    public static long signedCents(String input) {
        try {
            var cents = new java.math.BigDecimal(input.trim().replace(",", ".")).movePointRight(2).longValueExact();
            if (cents < -MAX || cents > MAX) throw new ArithmeticException();
            return cents;
        } catch (Exception e) {
            throw new IllegalArgumentException("Informe um saldo válido com até duas casas decimais.");
        }
    }

    /**
     * The month comes from the due date in the document's credit object when that parses, and from
     * the given date otherwise.
     */
    public static String suggestedMonth(JSONObject source, LocalDate date) {
        var card = source.optJSONObject("credit");
        var due = card == null ? null : date(card.optString("dueDate"));
        return due == null ? Engine.month(date) : Engine.month(due);
    }

    /**
     * Prefers sourceUpdatedAt and falls back to the sync's fetchedAt when that field is empty or
     * absent.
     */
    public static String sourceStamp(JSONObject source, JSONObject sync) {
        var value = source.optString("sourceUpdatedAt");
        return value.isEmpty() ? sync.optString("fetchedAt") : value;
    }

    /**
     * Binds a bank account or card to a local record, creating the record when localId is null or
     * empty. It sets the balance or anchors the invoice, then stores a link whose signature makes
     * a repeated identical call return early.
     */
    public static JSONObject reconcile(JSONObject source, String bank, JSONObject sourceAccount, String localId, String nameInput, long displayedCents, String invoiceMonth, int closingDay, int dueDay, long limitCents, boolean includeInCash, String sourceAt, String fetchedAt) {
        ordinary(source);
        ensure(java.util.Arrays.asList("itau", "nubank").contains(bank) && !sourceAccount.optString("id").isEmpty() && sourceAccount.optString("currency").equals("BRL"), "Esta conta não está disponível para conciliação.");
        var kind = sourceAccount.optString("type");
        var listName = kind.equals("BANK") ? "accounts" : "cards";
        ensure(java.util.Arrays.asList("BANK", "CREDIT").contains(kind), "Tipo de conta indisponível.");
        // Card values are pending invoice amounts and must not be negative, while bank balances
        // may be.
        ensure(displayedCents >= -MAX && displayedCents <= MAX && (!kind.equals("CREDIT") || displayedCents >= 0), "Confira o saldo ou a fatura pendente.");
        ensure(sourceAt != null && sourceAt.length() <= 64 && fetchedAt != null && fetchedAt.length() <= 64, "A consulta precisa ser atualizada.");
        var connected = link(source, bank, sourceAccount);
        // Once linked, an account can only be reconciled again against the same local record.
        // Moving it requires unlink first.
        if (connected != null) ensure(connected.optString("localId").equals(localId), "Desassocie a conta antes de mudar o cadastro vinculado.");
        var copy = Engine.copy(source);
        upgrade(copy);
        boolean created = localId == null || localId.isEmpty();
        localId = created ? "bank_" + UUID.randomUUID() : localId;
        // Rejects the call when a different link already binds this kind and local id, which keeps
        // valid's one-link-per-local-record rule.
        for (var link : links(copy)) ensure(link.optString("id").equals(accountKey(bank, sourceAccount)) || !link.optString("kind").equals(kind) || !link.optString("localId").equals(localId), "Esse cadastro já está associado a outra conta. Desassocie o vínculo antigo primeiro.");
        JSONObject account = Engine.find(copy, listName, localId);
        // A fresh random id finds nothing, so account stays null here for created records. The
        // card path builds it below.
        ensure(created || account != null, "Selecione o cadastro correspondente.");
        // Unchanged signature means the same reconciliation was already applied.
        String signature = PurchaseEngine.hash(sourceAt + "|" + sourceAccount.opt("balanceCents") + "|" + displayedCents + "|" + (kind.equals("CREDIT") ? invoiceMonth : "") + "|" + localId);
        // The early return skips upgrade and check and gives back an untouched copy.
        if (connected != null && signature.equals(connected.optString("signature"))) return Engine.copy(source);

        if (kind.equals("BANK")) {
            if (created) Engine.arr(copy, listName).put(Engine.obj("id", localId, "name", name(nameInput), "balance", displayedCents, "reserve", includeInCash));
            else Engine.put(account, "balance", displayedCents);
            // Every expense already booked against this account is flagged as counted in the bank
            // balance just set.
            for (var expense : Engine.rows(copy, "expenses")) if (expense.optString("accountId").equals(localId)) Engine.put(expense, "cashIncluded", true);
        } else {
            ensure(month(invoiceMonth), "Confira o mês da fatura.");
            if (created) {
                ensure(closingDay >= 1 && closingDay <= 31 && dueDay >= 1 && dueDay <= 31 && limitCents >= 0 && limitCents <= MAX, "Confira os dias e o limite do cartão.");
                // A new card starts with base amount 0 and its base month set to the reconciled
                // invoice month.
                account = Engine.obj("id", localId, "name", name(nameInput), "last4", "", "limit", limitCents, "baseAmount", 0, "baseMonth", invoiceMonth, "closingDay", closingDay, "dueDay", dueDay);
                Engine.arr(copy, listName).put(account);
            }
            anchorInvoice(copy, account, invoiceMonth, displayedCents);
        }
        // The old link is removed before the new one is appended, so the id stays unique and
        // sourceAt, fetchedAt and signature are refreshed.
        Engine.remove(copy, "bankLinks", accountKey(bank, sourceAccount));
        Engine.arr(copy, "bankLinks").put(Engine.obj("id", accountKey(bank, sourceAccount), "bank", bank, "kind", kind, "localId", localId, "signature", signature, "sourceAt", sourceAt, "fetchedAt", fetchedAt));
        check(copy);
        return copy;
    }

    /**
     * Anchors one card invoice to a remaining amount typed in by the user, with no bank link
     * needed.
     */
    public static JSONObject correctInvoice(JSONObject source, String cardId, String month, long remainingCents) {
        ordinary(source);
        ensure(month(month) && remainingCents >= 0 && remainingCents <= MAX, "Confira o mês e quanto ainda falta pagar nesta fatura.");
        var copy = Engine.copy(source);
        upgrade(copy);
        var card = Engine.find(copy, "cards", cardId);
        ensure(card != null, "Selecione o cartão desta fatura.");
        anchorInvoice(copy, card, month, remainingCents);
        check(copy);
        return copy;
    }

    // Stores the difference between the bank's invoice and the locally computed one, and marks covered items.
    private static void anchorInvoice(JSONObject source, JSONObject card, String month, long officialCents) {
        var cardId = card.optString("id");
        var key = Engine.key(cardId, month);
        // The offset makes raw + adjustment - receipt equal officialCents. With raw 50,000,
        // payments 10,000 and official 35,000 it is 35,000 + 10,000 - 50,000 = -5,000.
        long raw = Engine.rawInvoice(source, card, month);
        long receipt = Engine.map(source, "invoicePayments").optLong(key);
        Engine.put(Engine.map(source, "invoiceAdjustments"), key, officialCents + receipt - raw);
        // Expenses flagged analyticsOnly are never marked as included in the bank invoice.
        for (var expense : Engine.rows(source, "expenses")) if (!expense.optBoolean("analyticsOnly") && expense.optString("cardId").equals(cardId) && Engine.expenseMonth(card, expense).equals(month)) {
            Engine.put(expense, "bankInvoiceMonth", month);
            Engine.put(expense, "bankIncluded", true);
        }
        for (var plan : Planning.plans(source)) if (plan.optString("cardId").equals(cardId)) {
            long amount = Planning.amount(plan, month);
            // Only months where the plan has a positive amount are covered, matching what valid
            // demands.
            if (amount > 0) Engine.put(Engine.map(plan, "bankCoveredMonths"), month, plan.optBoolean("baseIncluded") && month.equals(plan.optString("startMonth")) ? 0 : Planning.amount(plan, month));
        }
    }

    /**
     * Removes only the link. Decisions, adjustments and flags written by earlier reconciliations
     * stay in place, and no upgrade is run.
     */
    public static JSONObject unlink(JSONObject source, String key) {
        ordinary(source);
        var copy = Engine.copy(source);
        Engine.remove(copy, "bankLinks", key);
        check(copy);
        return copy;
    }

    /**
     * Without its decision entry, reviewed returns false for the transaction, so it can be
     * reviewed again.
     */
    public static JSONObject reopenDecision(JSONObject source, String key) {
        ordinary(source);
        ensure(hash(key), "Revisão inválida.");
        var copy = Engine.copy(source);
        upgrade(copy);
        Engine.map(copy, "bankDecisions").remove(key);
        check(copy);
        return copy;
    }

    /**
     * Works on any expense, linked to a bank or not, and runs no upgrade.
     */
    public static JSONObject reclassify(JSONObject source, String expenseId, String name, String category) {
        ordinary(source);
        ensure(java.util.Arrays.asList(PurchaseEngine.CATEGORIES).contains(category), "Escolha uma categoria.");
        var copy = Engine.copy(source);
        var expense = Engine.find(copy, "expenses", expenseId);
        ensure(expense != null, "Este gasto não está mais cadastrado.");
        Engine.put(expense, "name", name(name));
        Engine.put(expense, "category", category);
        check(copy);
        return copy;
    }

    /**
     * Shared precondition for transaction reviews. The account must be linked, and the transaction
     * needs an id, a whole amount from 1 to MAX and a parsable date. Bank-account movements must
     * also be POSTED, while card movements may still be pending.
     */
    private static JSONObject source(JSONObject source, String bank, JSONObject sourceAccount, JSONObject transaction) {
        var connected = link(source, bank, sourceAccount);
        ensure(connected != null, "Associe e concilie esta conta antes de revisar as movimentações.");
        ensure(!transaction.optString("id").isEmpty() && integer(transaction.opt("amountCents"), 1, MAX) && date(transaction.optString("date")) != null, "O banco não informou uma movimentação válida.");
        ensure(!sourceAccount.optString("type").equals("BANK") || transaction.optString("status").equals("POSTED"), "Aguarde a movimentação ser efetivada antes de confirmar.");
        return connected;
    }

    /**
     * Null target and month are stored as empty strings, which valid accepts, and any earlier
     * decision for the key is overwritten.
     */
    private static void decide(JSONObject source, String bank, JSONObject sourceAccount, JSONObject transaction, String action, String targetId, String month) {
        Engine.put(Engine.map(source, "bankDecisions"), transactionKey(bank, sourceAccount, transaction), Engine.obj("fingerprint", fingerprint(transaction), "action", action, "target", targetId == null ? "" : targetId, "month", month == null ? "" : month));
    }

    /**
     * Reviewed only when a decision exists and its stored fingerprint still matches the
     * transaction's current content.
     */
    private static boolean reviewed(JSONObject source, String bank, JSONObject sourceAccount, JSONObject transaction) {
        var result = decision(source, transactionKey(bank, sourceAccount, transaction));
        return result != null && result.optString("fingerprint").equals(fingerprint(transaction));
    }

    /**
     * Incoming or unknown movements never match. A match needs the same local account or card, the
     * exact amount in cents and a parsable expense date.
     */
    private static List<JSONObject> matchingExpenses(JSONObject source, String bank, JSONObject sourceAccount, JSONObject transaction) {
        var result = new java.util.ArrayList<JSONObject>();
        var connected = link(source, bank, sourceAccount);
        var movementDate = date(transaction.optString("date"));
        if (connected != null && movementDate != null && direction(transaction).equals("OUT")) {
            var field = connected.optString("kind").equals("CREDIT") ? "cardId" : "accountId";
            for (var expense : Engine.rows(source, "expenses")) if (expense.optString(field).equals(connected.optString("localId")) && expense.optLong("amount") == transaction.optLong("amountCents") && date(expense.optString("date")) != null) result.add(expense);
        }
        return result;
    }

    public static List<JSONObject> existingMatches(JSONObject source, String bank, JSONObject sourceAccount, JSONObject transaction) {
        var result = matchingExpenses(source, bank, sourceAccount, transaction);
        var movementDate = date(transaction.optString("date"));
        // Nearest expense date first. List.sort is stable, so expenses at equal distance keep
        // their document order.
        result.sort(Comparator.comparingLong(expense -> Math.abs(ChronoUnit.DAYS.between(date(expense.optString("date")), movementDate))));
        return result;
    }

    public static List<JSONObject> candidates(JSONObject source, String bank, JSONObject sourceAccount, JSONObject transaction) {
        var result = new java.util.ArrayList<JSONObject>();
        var movementDate = date(transaction.optString("date"));
        // Keeps matches dated within three days either side of the movement.
        for (var expense : matchingExpenses(source, bank, sourceAccount, transaction)) if (Math.abs(ChronoUnit.DAYS.between(date(expense.optString("date")), movementDate)) <= 3) result.add(expense);
        return result;
    }

    /**
     * Books an outgoing bank movement as a new expense and records an expense decision for it.
     */
    public static JSONObject expense(JSONObject source, String bank, JSONObject sourceAccount, JSONObject transaction, String name, String category, String invoiceMonth, boolean includeInBank, boolean discretionary, LocalDate hoje) {
        ordinary(source);
        var connected = source(source, bank, sourceAccount, transaction);
        ensure(direction(transaction).equals("OUT"), "Confirme somente saídas como despesas. Entradas e estornos têm revisão separada.");
        // This early return comes before the category and date checks, so an unchanged, already
        // reviewed transaction returns a copy whatever the other arguments are.
        if (reviewed(source, bank, sourceAccount, transaction)) return Engine.copy(source);
        ensure(java.util.Arrays.asList(PurchaseEngine.CATEGORIES).contains(category), "Escolha uma categoria.");
        var movementDate = date(transaction.optString("date"));
        ensure(!movementDate.isAfter(hoje) && movementDate.getYear() >= 2020, "Confira a data da compra.");
        var copy = Engine.copy(source);
        upgrade(copy);
        var transactionKey = transactionKey(bank, sourceAccount, transaction);
        // The id derives from the transaction key, so a second expense for the same transaction is
        // detected below even after its decision has been removed.
        var id = "bank_" + transactionKey;
        ensure(Engine.find(copy, "expenses", id) == null, "Esta movimentação mudou. Corrija ou remova o lançamento anterior antes de registrar novamente.");
        var expense = Engine.obj("id", id, "name", name(name), "amount", transaction.optLong("amountCents"), "category", category, "date", movementDate.toString(), "discretionary", discretionary, "bankTxKey", transactionKey);
        if (connected.optString("kind").equals("BANK")) {
            Engine.put(expense, "accountId", connected.optString("localId"));
            Engine.put(expense, "cashIncluded", true);
        } else {
            ensure(month(invoiceMonth), "Confira o mês em que esta compra vence.");
            Engine.put(expense, "cardId", connected.optString("localId"));
            Engine.put(expense, "bankInvoiceMonth", invoiceMonth);
            Engine.put(expense, "bankIncluded", includeInBank);
            if (includeInBank) {
                ensure(anchored(copy, connected.optString("localId"), invoiceMonth), "Concilie a fatura desse mês antes de marcar a compra como incluída.");
                var invoiceKey = Engine.key(connected.optString("localId"), invoiceMonth);
                // The new expense raises the raw invoice by its amount, and lowering the offset by
                // the same amount keeps the anchored total unchanged. An offset of -5,000 with an
                // expense of 2,000 becomes -7,000.
                Engine.put(Engine.map(copy, "invoiceAdjustments"), invoiceKey, adjustment(copy, connected.optString("localId"), invoiceMonth) - expense.optLong("amount"));
            }
        }
        Engine.arr(copy, "expenses").put(expense);
        decide(copy, bank, sourceAccount, transaction, "expense", id, invoiceMonth);
        check(copy);
        return copy;
    }

    /**
     * Settles a transaction against existing data. existing, bill, income and installment each
     * check the target and amount and may mark it paid or received, while transfer and ignored are
     * only recorded.
     */
    public static JSONObject resolve(JSONObject source, String bank, JSONObject sourceAccount, JSONObject transaction, String type, String targetId, String month) {
        ordinary(source);
        var connected = source(source, bank, sourceAccount, transaction);
        if (reviewed(source, bank, sourceAccount, transaction)) return Engine.copy(source);
        var copy = Engine.copy(source);
        upgrade(copy);
        long cents = transaction.optLong("amountCents");
        var kind = connected.optString("kind");
        var accountId = connected.optString("localId");
        if (type.equals("existing")) {
            var expense = Engine.find(copy, "expenses", targetId);
            ensure(direction(transaction).equals("OUT") && expense != null && expense.optLong("amount") == cents && expense.optString(kind.equals("CREDIT") ? "cardId" : "accountId").equals(accountId), "Selecione uma saída e o mesmo gasto, com o mesmo valor e conta/cartão.");
        } else if (type.equals("bill")) {
            ensure(kind.equals("BANK") && direction(transaction).equals("OUT"), "Selecione uma saída efetivada da conta.");
            // The bill's amount for that month must equal the movement's cents exactly before it
            // is marked paid.
            ensure(PaymentEngine.item(copy, "bill", targetId, month).amount == cents, "O valor da conta difere da saída. Confira antes de dar baixa.");
            Engine.put(Engine.map(copy, "paid"), Engine.key(targetId, month), true);
        } else if (type.equals("income")) {
            ensure(kind.equals("BANK") && direction(transaction).equals("IN"), "Selecione uma entrada efetivada da conta.");
            // Planning.receive returns the document used from here on, so the later writes and the
            // decision land in its result.
            copy = Planning.receive(copy, targetId, month, cents, accountId, true);
        } else if (type.equals("installment")) {
            var plan = Planning.find(copy, targetId);
            // A card movement must match a plan on the same card. A bank movement must match a
            // plan with no card, and only that case marks the installment paid.
            ensure(plan != null && month(month) && Planning.amount(plan, month) == cents && direction(transaction).equals("OUT") && (kind.equals("CREDIT") ? plan.optString("cardId").equals(accountId) : !plan.has("cardId")), "Escolha a parcela correspondente a essa movimentação.");
            if (kind.equals("BANK")) Engine.put(Engine.map(copy, "paid"), Planning.paidKey(targetId, month), true);
        } else ensure(java.util.Arrays.asList("transfer", "ignored").contains(type), "Escolha como revisar esta movimentação.");
        var movementDate = date(transaction.optString("date"));
        if (movementDate != null) {
            // The movement date is stored as the receipt or payment date under the same key used
            // to mark it received or paid.
            if (type.equals("income")) Engine.put(Engine.map(copy, "receiptDates"), Engine.key(targetId, month), movementDate.toString());
            if (type.equals("bill")) Engine.put(Engine.map(copy, "paymentDates"), Engine.key(targetId, month), movementDate.toString());
            if (type.equals("installment") && kind.equals("BANK")) Engine.put(Engine.map(copy, "paymentDates"), Planning.paidKey(targetId, month), movementDate.toString());
        }
        decide(copy, bank, sourceAccount, transaction, type, targetId, month);
        check(copy);
        return copy;
    }

    /**
     * Creates an installment plan from a card purchase, taking its amount from the transaction and
     * its day from the card's due day.
     */
    public static JSONObject installment(JSONObject source, String bank, JSONObject sourceAccount, JSONObject transaction, String name, String category, String startMonth, int total, int paidCount, long lastCents, boolean includeInBank, boolean discretionary) {
        ordinary(source);
        var connected = source(source, bank, sourceAccount, transaction);
        ensure(connected.optString("kind").equals("CREDIT") && direction(transaction).equals("OUT"), "Selecione uma compra parcelada no cartão.");
        if (reviewed(source, bank, sourceAccount, transaction)) return Engine.copy(source);
        var copy = Engine.copy(source);
        upgrade(copy);
        var transactionKey = transactionKey(bank, sourceAccount, transaction);
        var id = "bankplan_" + transactionKey;
        ensure(Planning.find(copy, id) == null, "Este parcelamento já foi criado. Confira o cadastro existente.");
        ensure(java.util.Arrays.asList(PurchaseEngine.CATEGORIES).contains(category), "Escolha uma categoria.");
        var plan = Engine.obj("id", id, "name", name(name), "category", category, "amount", transaction.optLong("amountCents"), "lastAmount", lastCents, "totalCount", total, "paidCount", paidCount, "startMonth", startMonth, "day", Engine.find(copy, "cards", connected.optString("localId")).optInt("dueDay"), "cardId", connected.optString("localId"), "discretionary", discretionary, "baseIncluded", false, "bankTxKey", transactionKey);
        Engine.arr(copy, "installments").put(plan);
        if (includeInBank) {
            ensure(anchored(copy, connected.optString("localId"), startMonth), "Concilie a primeira fatura antes de indicar a parcela como incluída.");
            // Covering the start month and lowering that month's offset by the same
            // first-installment amount keeps the anchored invoice total unchanged, as in expense.
            Engine.put(Engine.map(plan, "bankCoveredMonths"), startMonth, Planning.amount(plan, 0));
            Engine.put(Engine.map(copy, "invoiceAdjustments"), Engine.key(connected.optString("localId"), startMonth), adjustment(copy, connected.optString("localId"), startMonth) - Planning.amount(plan, 0));
        }
        decide(copy, bank, sourceAccount, transaction, "plan", id, startMonth);
        check(copy);
        return copy;
    }

    /**
     * Undoes the offset reduction made when the expense was counted in a bank invoice. For an
     * autoImported expense the decision becomes ignored with the old fingerprint, so reviewed
     * keeps treating the transaction as handled. Any other decision is dropped so the transaction
     * can be reviewed again.
     */
    public static void removeExpense(JSONObject source, JSONObject expense) {
        if (expense.optBoolean("bankIncluded") && !expense.optBoolean("analyticsOnly")) {
            var cardId = expense.optString("cardId");
            var invoiceMonth = expense.optString("bankInvoiceMonth");
            Engine.put(Engine.map(source, "invoiceAdjustments"), Engine.key(cardId, invoiceMonth), adjustment(source, cardId, invoiceMonth) + expense.optLong("amount"));
        }
        if (expense.has("bankTxKey")) {
            var current = Engine.map(source, "bankDecisions").optJSONObject(expense.optString("bankTxKey"));
            if (expense.optBoolean("autoImported") && current != null) Engine.put(Engine.map(source, "bankDecisions"), expense.optString("bankTxKey"), Engine.obj("fingerprint", current.optString("fingerprint"), "action", "ignored", "target", "", "month", ""));
            else Engine.map(source, "bankDecisions").remove(expense.optString("bankTxKey"));
        }
    }

    /**
     * Gives back each covered month's amount to that card-month's offset, reversing the
     * reductions, and drops the plan's decision.
     */
    public static void removePlan(JSONObject source, JSONObject plan) {
        var covered = plan.optJSONObject("bankCoveredMonths");
        if (covered != null) for (var entry = covered.keys(); entry.hasNext();) {
            var invoiceMonth = entry.next();
            var cardId = plan.optString("cardId");
            Engine.put(Engine.map(source, "invoiceAdjustments"), Engine.key(cardId, invoiceMonth), adjustment(source, cardId, invoiceMonth) + covered.optLong(invoiceMonth));
        }
        if (plan.has("bankTxKey")) Engine.map(source, "bankDecisions").remove(plan.optString("bankTxKey"));
    }
}

/*
 * Turns bank notifications into purchase captures and records confirmed purchases into a JSON
 * state. detect keeps only known bank packages, filters the joined title and body through fold and
 * rejection, reads a single R$ amount and builds a capture whose id is a SHA-256 hash of its
 * source fields. enqueue files captures into a pending list and drops ids already listed as seen.
 * suggestedPayment, previewMonth, affectedMonth and expectState support the confirmation form.
 * apply validates the form and appends an expense to a copy of the state, remove undoes it, and
 * remaining reports what is left of the monthly budget.
 */
package com.bravavio.financeiro;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PurchaseEngine {

    /**
     * Covers wording between "compra" and its verb, such as "no cartao de credito" or "com o seu
     * cartao". It is written without accents and in lowercase because PURCHASE only ever runs on
     * the output of fold.
     */
    private static final String CARD_WORDING = "(?:(?:no|com|com o|com seu|com o seu) (?:cartao(?: de)? )?(?:credito|debito)|(?:no|com o|com seu|com o seu) cartao)";

    /**
     * apply accepts only these exact strings, accents and case included, so a folded or recased
     * category is rejected.
     */
    public static final String[] CATEGORIES = {
            "Alimentação", "Transporte", "Lazer", "Compras", "Moradia",
            "Educação", "Saúde", "Casa e serviços", "Assinaturas", "Outros"
    };

    /**
     * Runs on the original text, before folding, so NBSP is allowed after "R$". It accepts
     * "1.234,56", "12,34", "12.34" and "12". The lookahead rejects numbers that are cut off: in
     * "R$ 12,345" every shorter reading is followed by a digit or by a comma and a digit, so nothing
     * matches, while a period or comma that ends the sentence is allowed.
     */
    private static final Pattern AMOUNT = Pattern.compile(
            "R\\$[\\s\u00A0]*(\\d{1,3}(?:\\.\\d{3})*,\\d{2}|\\d+,\\d{2}|\\d+\\.\\d{2}|\\d+)(?!\\d|[,.]\\d)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Runs on folded text, so the words carry no accents. Any hit makes rejection return
     * "not_outgoing" before PURCHASE is tried, so "compra recusada" is dropped even though it also
     * reads like a purchase.
     */
    private static final Pattern IGNORE = Pattern.compile(
            "\\b(recusad[ao]|negad[ao]|nao aprovad[ao]|nao autorizad[ao]|cancelad[ao]|estorn[oa]|estornada|reembolso|cashback|recebid[ao]|recebeu|codigo|token|senha|verificacao|tentativa|agendad[ao]|agendamento|oferta|promocao|emprestimo|simule|aproveite)\\b");
    /**
     * The closing group is there because alternatives ending in "r\$" have no word boundary
     * between "$" and a following space. The whitespace lookahead or end of text lets "compra de
     * r$ 10" match.
     */
    private static final Pattern PURCHASE = Pattern.compile(
            "\\b(compra(?: " + CARD_WORDING + ")? (?:aprovada|autorizada|realizada|efetuada|confirmada)|" +
            "compra(?: " + CARD_WORDING + ")? (?:de|no valor de|no valor) r\\$|" +
            "compra\\s*:\\s*r\\$|" +
            "comprou|fez uma compra|realizou uma compra|" +
            "pagamento (?:aprovado|realizado|efetuado|confirmado)|" +
            "pix (?:enviado|realizado|efetuado)|enviou (?:um )?pix|" +
            "transferencia (?:realizada|efetuada)|" +
            "voce pagou)(?:\\b|(?=\\s)|$)");

    /**
     * Returns "" when the text reads as an outgoing purchase, and otherwise a reason code. The
     * checks run in order: length, ignore words, invoice, then purchase wording. Because fold
     * turns line breaks into spaces, the whole-string matches() calls see one line. Example:
     * "Fatura fechada" gives "invoice", while "Compra aprovada, veja na fatura" passes on to
     * PURCHASE because it contains "compra".
     */
    public static String rejection(String title, String body) {
        String text = (title == null ? "" : title) + " " + (body == null ? "" : body);
        // The limit covers the title, the joined space and the body before folding.
        if (text.length() > 8_000) return "too_long";
        String key = fold(text);
        if (IGNORE.matcher(key).find()) return "not_outgoing";
        if (key.matches(".*\\bfatura\\b.*") && !key.matches(".*\\b(compra|comprou)\\b.*")) {
            return "invoice";
        }
        return PURCHASE.matcher(key).find() ? "" : "not_purchase";
    }

    /**
     * NFD splits accented letters so that dropping combining marks turns "crédito" into "credito".
     * NBSP and every run of whitespace, newlines included, become one space, and lowercasing uses
     * ROOT so it does not depend on the device locale. Null becomes "", and no trimming is done.
     */
    public static String fold(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replace('\u00A0', ' ')
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Only these exact package names map to a bank key; anything else gives "", and detect then
     * returns null.
     */
    public static String bank(String packageName) {
        if ("com.nu.production".equals(packageName)) return "nubank";
        if ("com.itau".equals(packageName) || "com.itau.pers".equals(packageName)) return "itau";
        return "";
    }

    /**
     * Any key other than the two banks, "" included, yields "Manual".
     */
    public static String bankName(String bank) {
        return "itau".equals(bank) ? "Itaú" : "nubank".equals(bank) ? "Nubank" : "Manual";
    }

    /**
     * Returns 64 lowercase hex characters. "& 255" turns each signed byte into 0–255 so it prints
     * as two digits. A null value fails inside the try and comes out as IllegalStateException.
     */
    public static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 255));
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns null for an unknown package, text over 8 000 characters or any non-empty rejection
     * reason, and otherwise returns a capture.
     */
    public static JSONObject detect(
            String packageName,
            String notificationKey,
            long postedAt,
            long now,
            String title,
            String body
    ) {
        String bank = bank(packageName);
        if (bank.isEmpty()) return null;
        String originalText = (title == null ? "" : title) + " " + (body == null ? "" : body);
        if (originalText.length() > 8_000) return null;
        String text = fold(originalText);
        if (!rejection(title, body).isEmpty()) return null;
        // A set, so the same value repeated in the title and the body counts once.
        Set<Long> values = new HashSet<>();
        Matcher matcher = AMOUNT.matcher(originalText);
        while (matcher.find()) {
            try {
                String amountText = matcher.group(1);
                // When a comma is the decimal mark, periods are thousands separators: "1.234,56"
                // becomes "1234,56". A value like "12.34" keeps its period. Values that
                // Engine.cents rejects are skipped.
                if (amountText.contains(",")) amountText = amountText.replace(".", "");
                long cents = Engine.cents(amountText);
                if (cents > 0) values.add(cents);
            } catch (Exception ignored) {
            }
        }
        // Exactly one distinct positive value is used. No value or several different values give
        // 0, leaving the amount to the user.
        long cents = values.size() == 1 ? values.iterator().next() : 0;
        // "credito" is tested first, so text naming both credit and debit counts as credit. "pix"
        // and "transferencia" count as cash, and anything else is "unknown".
        String mode = text.contains("credito") ? "credit"
                : text.contains("debito") || text.contains("pix") || text.contains("transferencia")
                ? "cash" : "unknown";
        // A missing time, or one more than 60 000 ms ahead of now, is replaced by now, so the id
        // and the date rest on a plausible moment.
        if (postedAt <= 0 || postedAt > now + 60_000) postedAt = now;
        // The same notification reposted with the same key, time, amount and mode gets the same
        // id, which is what lets enqueue skip it.
        String identity = hash(packageName + "|" + notificationKey + "|" + postedAt + "|" + cents + "|" + mode);
        return Engine.obj(
                "id", identity,
                "bank", bank,
                "amount", cents,
                "mode", mode,
                "createdAt", now,
                "date", Instant.ofEpochMilli(postedAt).atZone(Engine.ZONE).toLocalDate().toString()
        );
    }

    /**
     * "pending" holds captures awaiting the popup. "seen" holds {id, at} records used only for
     * duplicate checks.
     */
    public static JSONObject queue() {
        return Engine.obj("pending", new JSONArray(), "seen", new JSONArray());
    }

    /**
     * Returns false for an id already in "seen". This check comes before the 200-item cap, so a
     * duplicate never throws. The pending entry is a copy flagged popupPending. "seen" is trimmed
     * from the oldest end down to 2 000 entries, so an id older than that can be queued again.
     */
    public static boolean enqueue(JSONObject queue, JSONObject capture) {
        String identity = capture.optString("id");
        for (JSONObject seen : Engine.rows(queue, "seen")) {
            if (seen.optString("id").equals(identity)) return false;
        }
        if (Engine.arr(queue, "pending").length() >= 200) {
            throw new IllegalStateException("Há 200 compras pendentes. Revise a lista para receber novos avisos.");
        }
        JSONObject pending = Engine.copy(capture);
        Engine.put(pending, "popupPending", true);
        Engine.arr(queue, "pending").put(pending);
        Engine.arr(queue, "seen").put(Engine.obj("id", identity, "at", capture.optLong("createdAt")));
        JSONArray seen = Engine.arr(queue, "seen");
        while (seen.length() > 2_000) seen.remove(0);
        return true;
    }

    /**
     * Returns a "type:id" key or "". Candidates are non-reserve accounts and cards: only accounts
     * for cash, only cards for credit, and both for unknown. A candidate counts as named when its
     * folded name contains the bank's display name or a BankIntegration link ties it to that bank
     * with the matching kind. Example: a credit capture from nubank with cards "Nubank Roxo" and
     * "Inter" names only the first card and returns its key.
     */
    public static String suggestedPayment(JSONObject state, JSONObject capture, String current) {
        String mode = capture == null ? "unknown" : capture.optString("mode", "unknown");
        String bank = capture == null ? "" : capture.optString("bank");
        String wanted = mode.equals("cash") ? "account" : mode.equals("credit") ? "card" : "";
        List<String> available = new ArrayList<>();
        List<String> named = new ArrayList<>();
        for (String group : Arrays.asList("accounts", "cards")) {
            for (JSONObject item : Engine.rows(state, group)) {
                String type = group.equals("accounts") ? "account" : "card";
                if (item.optBoolean("reserve") || (!wanted.isEmpty() && !type.equals(wanted))) continue;
                String key = type + ":" + item.optString("id");
                available.add(key);
                boolean match = !bank.isEmpty()
                        && fold(item.optString("name")).contains(fold(bankName(bank)));
                for (JSONObject link : BankIntegration.links(state)) {
                    if (link.optString("bank").equals(bank)
                            && link.optString("localId").equals(item.optString("id"))
                            && link.optString("kind").equals(type.equals("card") ? "CREDIT" : "BANK")) {
                        match = true;
                    }
                }
                if (match) named.add(key);
            }
        }
        // With a known bank but nothing tied to it, the method offers no guess rather than falling
        // back to unrelated accounts.
        if (named.isEmpty() && (bank.equals("itau") || bank.equals("nubank"))) return "";
        List<String> choices = named.isEmpty() ? available : named;
        // The current selection is kept when it is still a valid choice. Otherwise a suggestion is
        // made only when exactly one choice remains.
        if (choices.contains(current)) return current;
        return choices.size() == 1 ? choices.get(0) : "";
    }

    /**
     * Keeps the request only if it survives a YearMonth parse and print round trip unchanged, in
     * canonical yyyy-MM form. Null, unparsable or non-canonical text falls back to today's month.
     */
    public static String previewMonth(String requested, LocalDate today) {
        try {
            if (requested != null && YearMonth.parse(requested).toString().equals(requested)) return requested;
        } catch (Exception ignored) {
        }
        return Engine.month(today);
    }

    /**
     * A card purchase lands in that card's invoice month for the purchase date. Any other key,
     * null included, uses the current month from today and not the purchase date.
     */
    public static String affectedMonth(JSONObject state, String paymentKey, LocalDate date, LocalDate today) {
        return paymentKey != null && paymentKey.startsWith("card:")
                ? Engine.invoiceMonth(Engine.find(state, "cards", paymentKey.substring(5)), date)
                : Engine.month(today);
    }

    /**
     * A null expected digest skips the check. Otherwise a state changed since the preview was
     * built is refused, so the user confirms against fresh numbers.
     */
    public static void expectState(JSONObject state, String expected) {
        if (expected != null && !UndoEngine.digest(state).equals(expected)) {
            throw new IllegalArgumentException("Seu saldo foi atualizado. Confira a nova prévia e confirme novamente.");
        }
    }

    /**
     * Validates in order: demo state, a trimmed title of 1–200 characters, cents in 1..100 000 000
     * 000, a known category, a date from 2020 up to today, the id, then the payment key. Returns
     * the new state, whose edits are applied to the result of Engine.copy rather than to raw.
     */
    public static JSONObject apply(
            JSONObject raw,
            String captureId,
            String title,
            long cents,
            String category,
            String paymentKey,
            LocalDate date,
            boolean discretionary,
            boolean coveredByInitial,
            boolean strict,
            LocalDate today
    ) {
        JSONObject state = raw;
        if (state.optBoolean("demo")) throw new IllegalArgumentException("Comece com seus dados antes de registrar compras.");
        if (title == null || title.trim().isEmpty() || title.trim().length() > 200) {
            throw new IllegalArgumentException("Descreva a compra em até 200 caracteres.");
        }
        if (cents <= 0 || cents > 100_000_000_000L) {
            throw new IllegalArgumentException("Informe um valor maior que zero, com até duas casas decimais.");
        }
        if (!Arrays.asList(CATEGORIES).contains(category)) throw new IllegalArgumentException("Escolha uma categoria.");
        if (date == null || date.isAfter(today) || date.getYear() < 2020) {
            throw new IllegalArgumentException("Escolha a data real da compra, até hoje.");
        }
        // Captured purchases get "capture_" plus the capture id, so applying the same capture
        // twice hits the duplicate check below. A detect id of 64 hex characters gives 72
        // characters, within the 119 limit. Manual entries get a random UUID.
        String id = captureId == null || captureId.isEmpty() ? UUID.randomUUID().toString() : "capture_" + captureId;
        if (!id.matches("[A-Za-z0-9_-]{1,119}")) throw new IllegalArgumentException("Compra inválida.");
        // The duplicate check comes before the payment key is read, so a repeated submission
        // returns an unchanged copy instead of failing.
        if (Engine.find(state, "expenses", id) != null) return Engine.copy(state);
        // The limit of 2 keeps an id containing ":" whole. A key with no ":" gives one part and is
        // rejected.
        String[] parts = paymentKey == null ? new String[0] : paymentKey.split(":", 2);
        if (parts.length != 2) throw new IllegalArgumentException("Escolha como foi pago.");
        state = Engine.copy(raw);
        JSONObject expense = Engine.obj(
                "id", id,
                "name", title.trim(),
                "amount", cents,
                "category", category,
                "date", date.toString(),
                "discretionary", discretionary
        );
        if (parts[0].equals("account")) {
            JSONObject account = Engine.find(state, "accounts", parts[1]);
            if (account == null || account.optBoolean("reserve")) {
                throw new IllegalArgumentException("Escolha uma conta disponível.");
            }
            // The purchase is already reflected in the registered balance, so the balance is left
            // alone. remove reads cashIncluded to skip the refund.
            if (coveredByInitial) {
                Engine.put(expense, "cashIncluded", true);
            } else {
                // Only strict mode blocks an overdraft. With a balance of 5 000 and cents of 7
                // 000, strict throws, while non-strict leaves the balance at -2 000.
                if (strict && account.optLong("balance") < cents) {
                    throw new IllegalArgumentException("O caixa cadastrado não cobre esse valor. Confira a conta ou concilie seu saldo antes de registrar.");
                }
                Engine.put(account, "balance", account.optLong("balance") - cents);
            }
            Engine.put(expense, "accountId", parts[1]);
        } else if (parts[0].equals("card")) {
            JSONObject card = Engine.find(state, "cards", parts[1]);
            if (card == null) throw new IllegalArgumentException("Escolha um cartão.");
            if (coveredByInitial) {
                throw new IllegalArgumentException("Compras já incluídas na fatura inicial não devem ser lançadas novamente.");
            }
            if (strict) {
                // Computed before this expense is appended, so the new purchase is not yet counted
                // in Engine.used.
                long available = card.optLong("limit") - Engine.used(state, card);
                if (cents > available) {
                    throw new IllegalArgumentException("Confira o limite e a fatura inicial desse cartão antes de registrar.");
                }
            }
            Engine.put(expense, "cardId", parts[1]);
        } else {
            throw new IllegalArgumentException("Escolha uma conta ou cartão.");
        }
        if (captureId != null && !captureId.isEmpty()) Engine.put(expense, "captured", true);
        Engine.arr(state, "expenses").put(expense);
        // Strict mode validates the whole state after the append and throws instead of returning
        // it if Engine.valid rejects it.
        if (strict && !Engine.valid(state)) {
            throw new IllegalArgumentException("O cadastro precisa ser revisado antes de salvar.");
        }
        return state;
    }

    /**
     * Monthly budget minus the discretionary expenses whose date starts with the month, minus
     * Planning.budget for that month. For example, "2024-05" matches "2024-05-17". The result can
     * be negative. It uses the purchase date, not the card invoice month.
     */
    public static long remaining(JSONObject state, String month) {
        long spent = 0;
        for (JSONObject expense : Engine.rows(state, "expenses")) {
            if (expense.optBoolean("discretionary") && expense.optString("date").startsWith(month)) {
                spent += expense.optLong("amount");
            }
        }
        return Engine.map(state, "settings").optLong("monthlyBudget") - spent - Planning.budget(state, month);
    }

    /**
     * Reverses apply on a copy. An unknown id returns the copy unchanged. A card expense on an
     * invoice with a recorded payment above 0 is refused. Other card expenses are removed without
     * touching balances. An account expense that is not cashIncluded gets its amount added back.
     * The resulting state must still pass Engine.valid.
     */
    public static JSONObject remove(JSONObject raw, String id) {
        JSONObject state = Engine.copy(raw);
        JSONObject expense = Engine.find(state, "expenses", id);
        if (expense != null) {
            if (expense.has("cardId")) {
                JSONObject card = Engine.find(state, "cards", expense.optString("cardId"));
                String month = Engine.expenseMonth(card, expense);
                String invoice = Engine.key(card.optString("id"), month);
                if (Engine.map(state, "invoicePayments").optLong(invoice) > 0) {
                    throw new IllegalArgumentException("Essa compra faz parte de uma fatura já paga e precisa ser preservada.");
                }
            } else if (!expense.optBoolean("cashIncluded")) {
                JSONObject account = Engine.find(state, "accounts", expense.optString("accountId"));
                Engine.put(account, "balance", account.optLong("balance") + expense.optLong("amount"));
            }
            BankIntegration.removeExpense(state, expense);
            Engine.remove(state, "expenses", id);
            if (!Engine.valid(state)) {
                throw new IllegalArgumentException("Confira os saldos antes de corrigir o lançamento.");
            }
        }
        return state;
    }
}

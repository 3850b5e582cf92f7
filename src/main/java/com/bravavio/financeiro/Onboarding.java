/*
 * Runs first-use setup: it validates the user's profile, keeps a draft of entered accounts, cards,
 * incomes, bills, installments and subscriptions, and merges that draft into the data model.
 * preview applies the draft to a blank or copied model and throws on conflicts or an invalid
 * result. validDraft uses preview as its final check. finish runs preview again, adds the profile
 * and sets onboardingVersion to 1, which complete then requires. The income, bill and subscription
 * helpers build entries that upsert stores in the draft by id.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Onboarding {
    /**
     * The draft's entry lists; preview adds each to the model field of the same name.
     */
    static final String[] FIELDS = {"accounts", "cards", "incomes", "bills", "installments"};

    /**
     * Demo data never counts as onboarded, even with a valid profile.
     */
    public static boolean complete(JSONObject data) {
        return !data.optBoolean("demo") && Engine.map(data, "settings").optInt("onboardingVersion") == 1
                && validProfile(data);
    }

    public static boolean validProfile(JSONObject data) {
        JSONObject settings = Engine.map(data, "settings");
        Object version = settings.opt("onboardingVersion");
        // The version may be absent, but if present it must be a number equal to 1, so 1 and 1.0
        // pass while "1" or 2 fail.
        if (version != null && (!(version instanceof Number) || ((Number) version).doubleValue() != 1)) return false;
        // Without a profile, the settings are valid only when no version is set either, so an
        // onboarded model must carry a profile.
        if (!settings.has("userProfile")) return version == null;
        JSONObject profile = settings.optJSONObject("userProfile");
        // Email and phone must be actual strings that pass their checks; an alternate email may be
        // missing or empty, and otherwise must also be valid.
        return profile != null && profile.opt("email") instanceof String
                && profile.opt("phone") instanceof String
                && email(profile.optString("email"))
                && phone(profile.optString("phone"))
                && (!profile.has("alternateEmail") || profile.opt("alternateEmail") instanceof String
                && (profile.optString("alternateEmail").isEmpty() || email(profile.optString("alternateEmail"))));
    }

    static boolean email(String value) {
        if (value.length() > 200) return false;
        return Pattern.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+", value);
    }

    static boolean phone(String value) {
        // The pattern only limits the characters and a length of 10 to 24; the digit count is
        // checked next. "(11) 91234-5678" passes with 15 characters and 11 digits, while a run of
        // hyphens fails.
        if (!Pattern.matches("\\+?[0-9 ()-]{10,24}", value)) return false;
        int digits = value.replaceAll("\\D", "").length();
        return digits >= 10 && digits <= 15;
    }

    static void profile(String name, String email, String phone) {
        // All three checks use trimmed values and throw on the first failure, so each message
        // names one field.
        if (name.trim().length() < 2 || name.trim().length() > 100) throw new IllegalArgumentException("Informe seu nome.");
        if (!email(email.trim())) throw new IllegalArgumentException("Confira seu e-mail.");
        if (!phone(phone.trim())) throw new IllegalArgumentException("Informe o telefone com DDD.");
    }

    static JSONObject blankDraft(JSONObject data) {
        JSONObject profile = Engine.map(data, "settings").optJSONObject("userProfile");
        // Demo data leaves the name blank so the sample name is not offered; email and phone come
        // from any stored profile.
        JSONObject draft = Engine.obj("v", 1, "step", 0,
                "name", data.optBoolean("demo") ? "" : data.optString("name"),
                "email", profile == null ? "" : profile.optString("email"),
                "phone", profile == null ? "" : profile.optString("phone"),
                "entries", new JSONObject(), "form", new JSONObject(), "guide", -1);
        // Every field gets an empty list, so later lookups always find an array.
        for (String field : FIELDS) Engine.put(Engine.map(draft, "entries"), field, new JSONArray());
        Engine.put(draft, "incomeKinds", new JSONObject());
        Engine.put(draft, "subscriptions", new JSONArray());
        return draft;
    }

    static boolean validDraft(JSONObject draft, JSONObject data) {
        try {
            // A missing step reads as -1 and fails; step must lie in 0..8 and guide in -1..3.
            if (draft.optInt("v") != 1 || draft.optInt("step", -1) < 0 || draft.optInt("step") > 8
                    || draft.optInt("guide", -1) < -1 || draft.optInt("guide") > 3) return false;
            for (String field : Arrays.asList("name", "email", "phone"))
                if (!(draft.opt(field) instanceof String) || draft.optString(field).length() > 200) return false;
            JSONObject entries = draft.optJSONObject("entries");
            JSONObject form = draft.optJSONObject("form");
            if (entries == null || form == null) return false;
            for (String field : FIELDS)
                if (entries.optJSONArray(field) == null || entries.optJSONArray(field).length() > 1000) return false;
            // These limits bound what a saved draft can hold: 200 characters per text field, 1000
            // entries per list and 12000 characters of serialized form.
            if (form.toString().length() > 12000) return false;
            // The draft is accepted only if merging it yields a valid model; preview's exceptions,
            // like any other, turn into false.
            return Engine.valid(preview(data, draft));
        } catch (Exception ignored) { return false; }
    }

    static JSONObject preview(JSONObject data, JSONObject draft) {
        // Demo data is replaced by Engine.blank(), so setup never merges into sample content.
        JSONObject next = data.optBoolean("demo") ? Engine.blank() : Engine.copy(data);
        Engine.put(next, "demo", false);
        BankIntegration.upgrade(next);
        Engine.put(next, "name", draft.optString("name").trim());
        JSONObject entries = Engine.map(draft, "entries");
        for (String field : FIELDS) {
            for (JSONObject item : Engine.rows(entries, field)) {
                JSONObject existing = Engine.find(next, field, item.optString("id"));
                // An entry whose id already exists in the model must have the same digest; an
                // identical one is skipped, so merging the same draft twice adds nothing.
                if (existing != null) {
                    if (!UndoEngine.digest(existing).equals(UndoEngine.digest(item)))
                        throw new IllegalArgumentException("Um cadastro mudou durante a configuração. Confira os dados.");
                    continue;
                }
                Engine.arr(next, field).put(Engine.copy(item));
                // An income marked as already included, or a bill marked as paid, is recorded as
                // received or paid for its start month under Engine.key(id, startMonth).
                if (field.equals("incomes") && item.optBoolean("setupIncluded"))
                    Engine.put(Engine.map(next, "received"),
                            Engine.key(item.optString("id"), item.optString("startMonth")), true);
                if (field.equals("bills") && item.optBoolean("setupPaid"))
                    Engine.put(Engine.map(next, "paid"),
                            Engine.key(item.optString("id"), item.optString("startMonth")), true);
            }
        }
        JSONObject incomeKinds = Engine.map(draft, "incomeKinds");
        for (Iterator<String> keys = incomeKinds.keys(); keys.hasNext(); ) {
            String id = keys.next();
            String kind = incomeKinds.optString(id);
            // Only these three kinds are accepted; an id not found among incomes is still checked
            // but otherwise ignored.
            if (!Arrays.asList("salary", "extra", "other").contains(kind))
                throw new IllegalArgumentException("Confira o tipo da renda.");
            JSONObject income = Engine.find(next, "incomes", id);
            if (income != null) { Engine.put(income, "setupIncomeKind", kind);
                Engine.put(income, "setupExtra", kind.equals("extra"));
                // Extra income is forced to estimated, matching income().
                if (kind.equals("extra")) Engine.put(income, "estimated", true); }
        }
        // Automation metadata is upgraded and the schedule rebuilt only when the draft has
        // subscriptions.
        if (Engine.arr(draft, "subscriptions").length() > 0) {
            BankAutomation.upgrade(next);
            for (JSONObject subscription : Engine.rows(draft, "subscriptions")) {
                JSONObject existing = Engine.find(BankAutomation.meta(next), "subscriptions",
                        subscription.optString("id"));
                if (existing != null) {
                if (!UndoEngine.digest(existing).equals(UndoEngine.digest(subscription)))
                    throw new IllegalArgumentException("Esta assinatura mudou. Confira o cadastro.");
                    continue; }
                // A new id is still rejected when a subscription on the same localId has a name
                // that BankAutomation.sameName treats as equal.
                for (JSONObject known : Engine.rows(BankAutomation.meta(next), "subscriptions"))
                    if (known.optString("localId").equals(subscription.optString("localId"))
                            && BankAutomation.sameName(known.optString("name"), subscription.optString("name")))
                        throw new IllegalArgumentException("Esta assinatura já está cadastrada. Confira antes de repetir.");
                Engine.arr(BankAutomation.meta(next), "subscriptions").put(Engine.copy(subscription));
            }
            BankAutomation.schedule(next, Engine.today());
        }
        // This check covers the whole merged model, after all entries and subscriptions are in.
        if (!Engine.valid(next)) throw new IllegalArgumentException("Confira valores, datas e parcelas já incluídas na fatura.");
        return next;
    }

    static JSONObject finish(JSONObject data, JSONObject draft, String connectionChoice) {
        // Profile and connection choice are checked before the draft is merged, so bad input
        // throws before any preview work.
        profile(draft.optString("name"), draft.optString("email"), draft.optString("phone"));
        if (!Arrays.asList("manual", "connect").contains(connectionChoice))
            throw new IllegalArgumentException("Escolha como acompanhar seus dados.");
        JSONObject next = preview(data, draft);
        JSONObject settings = Engine.map(next, "settings");
        JSONObject existing = settings.optJSONObject("userProfile");
        // Fields of an existing profile other than email and phone are kept; only those two are
        // overwritten with the trimmed draft values.
        JSONObject profile = existing == null ? new JSONObject() : Engine.copy(existing);
        Engine.put(profile, "email", draft.optString("email").trim());
        Engine.put(profile, "phone", draft.optString("phone").trim());
        Engine.put(settings, "userProfile", profile);
        // Setting onboardingVersion to 1 alongside the profile is what lets complete and
        // validProfile pass for the returned model.
        Engine.put(settings, "onboardingVersion", 1);
        Engine.put(settings, "connectionChoice", connectionChoice);
        if (!Engine.valid(next)) throw new IllegalArgumentException("Não foi possível concluir o cadastro.");
        return next;
    }

    static void upsert(JSONObject draft, String field, JSONObject item) {
        JSONObject entries = Engine.map(draft, "entries");
        // Removing by id first makes this a replace, and the replaced entry moves to the end of
        // its list.
        Engine.remove(entries, field, item.optString("id"));
        Engine.arr(entries, field).put(Engine.copy(item));
    }

    static JSONObject income(String id, String name, long amount, LocalDate firstDate,
                             boolean recurring, boolean estimated, boolean included, boolean extra) {
        if (amount <= 0) throw new IllegalArgumentException("Informe um valor maior que zero.");
        // Day and startMonth both come from the first date; extra income is always estimated and
        // gets kind "extra", any other income "salary".
        return Engine.obj("id", id, "name", name.trim(), "amount", amount, "day", firstDate.getDayOfMonth(),
                "startMonth", Engine.month(firstDate), "recurring", recurring,
                "estimated", estimated || extra, "setupIncluded", included, "setupExtra", extra,
                "setupIncomeKind", extra ? "extra" : "salary");
    }

    static JSONObject bill(String id, String name, long amount, LocalDate dueDate,
                           String category, boolean recurring, boolean paid) {
        if (amount <= 0) throw new IllegalArgumentException("Informe um valor maior que zero.");
        // Shaped like an income, plus a category and a setupPaid flag that preview turns into a
        // paid mark for the start month.
        return Engine.obj("id", id, "name", name.trim(), "amount", amount, "day", dueDate.getDayOfMonth(),
                "startMonth", Engine.month(dueDate), "category", category, "recurring", recurring,
                "setupPaid", paid);
    }

    static JSONObject subscription(String id, String name, long amount, LocalDate nextDate,
                                   String paymentKind, String accountLocalId, boolean included,
                                   JSONObject data) {
        if (amount <= 0) throw new IllegalArgumentException("Informe o valor da assinatura.");
        int day = nextDate.getDayOfMonth();
        LocalDate scheduled = nextDate;
        if (included) {
            if (paymentKind.equals("CREDIT")) {
                JSONObject card = Engine.find(data, "cards", accountLocalId);
                // For a credit charge already included, the card must exist and nextDate must fall
                // in the invoice for the card's baseMonth.
                if (card == null || !Engine.invoiceMonth(card, nextDate).equals(card.optString("baseMonth")))
                    throw new IllegalArgumentException("A cobrança incluída deve pertencer à fatura informada.");
            }
            // The informed charge is already counted, so the next one falls on the same day of the following month.
            scheduled = Engine.due(Engine.shift(Engine.month(nextDate), 1), day);
        }
        // A past nextDate can pass only when it is marked included and the shifted date is not
        // before today.
        if (scheduled.isBefore(Engine.today()))
            throw new IllegalArgumentException("Informe a próxima cobrança ou marque que a atual já foi incluída/paga.");
        // remoteKey is a hash of "manual|" plus the id, and day keeps the day of the informed date
        // even when nextDate was shifted.
        return Engine.obj("id", id, "bank", "manual", "remoteKey",
                PurchaseEngine.hash("manual|" + id), "kind", paymentKind, "localId", accountLocalId,
                "name", name.trim(), "merchant", BankClassifier.merchant(name), "amount", amount,
                "day", day, "nextDate", scheduled.toString(), "lastDate", Engine.today().toString(),
                "months", 1, "status", "active", "userEdited", true,
                "reason", "Previsão mensal informada no cadastro inicial.");
    }
}

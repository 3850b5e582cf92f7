/*
 * Keeps a short undo history of financial states and restores the latest one. Each recorded entry
 * holds a full `before` state, the digest of the state that followed and a label. A caller records
 * every change with `record`, asks `info` whether the current state is the result of the last
 * entry, and passes the `after` digest it got from `info` to `restore`. `restore` returns the
 * prior state together with the shortened history. Because digests use sorted keys, two states
 * with the same content but a different field order count as equal.
 */
package com.bravavio.financeiro;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Motor puro do “desfazer”. Guarda uma cópia do estado anterior a cada alteração e a
 *  restaura. O identificador de versão é um hash do JSON com chaves ordenadas,
 *  independente da ordem original dos campos. */
public final class UndoEngine {
    /**
     * Empty history with no undo entries.
     */
    public static JSONObject blank() {
        return Engine.obj("version", 1, "entries", new JSONArray());
    }

    /**
     * Builds a deterministic text form for hashing. Object keys are sorted and arrays keep their
     * order. Every item is followed by a comma, so {"b":1,"a":2} becomes {"a":2,"b":1,}. The
     * output is not valid JSON, but it is stable.
     */
    private static String canonical(Object value) {
        if (value instanceof JSONObject source) {
            TreeSet<String> keys = new TreeSet<>();
            Iterator<String> names = source.keys();
            while (names.hasNext()) keys.add(names.next());
            StringBuilder output = new StringBuilder("{");
            for (String key : keys) {
                output.append(org.json.JSONObject.quote(key)).append(':')
                        .append(canonical(source.opt(key))).append(',');
            }
            return output.append('}').toString();
        }
        if (value instanceof JSONArray source) {
            StringBuilder output = new StringBuilder("[");
            for (int index = 0; index < source.length(); index++) {
                output.append(canonical(source.opt(index))).append(',');
            }
            return output.append(']').toString();
        }
        if (value == null || value == JSONObject.NULL) return "null";
        return value instanceof String ? org.json.JSONObject.quote((String) value) : value.toString();
    }

    public static String digest(JSONObject state) {
        return PurchaseEngine.hash(canonical(state));
    }

    /**
     * Returns null when there is nothing to undo. It also returns null when the current state no
     * longer matches the last entry's `after` digest, which means the data changed outside this
     * history.
     */
    public static JSONObject info(JSONObject history, JSONObject current) {
        JSONArray entries = history.optJSONArray("entries");
        if (entries == null || entries.length() == 0) return null;
        JSONObject last = entries.optJSONObject(entries.length() - 1);
        if (last == null || !last.optString("after").equals(digest(current))) return null;
        return Engine.obj("after", last.optString("after"),
                "label", last.optString("label", "Última alteração"),
                "at", last.optLong("at"));
    }

    /**
     * Only the first group that differs decides the label. The order is received, then the payment
     * maps, then invoiceAdjustments, then bankLinks, then the table below.
     */
    private static String label(JSONObject before, JSONObject after) {
        for (String key : Arrays.asList("received", "invoicePayments", "paid")) {
            if (canonical(before.opt(key)).equals(canonical(after.opt(key)))) continue;
            if (key.equals("received")) return "Recebimento registrado";
            JSONObject beforePayment = Engine.map(before, key);
            JSONObject afterPayment = Engine.map(after, key);
            Iterator<String> keys = beforePayment.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                // Only ids already present before are checked. For example, paid {a:true} becoming
                // {a:false}, or an invoice payment dropping from 500 to 300, is a correction.
                // Adding a new id is just a registered payment.
                boolean changed = key.equals("paid")
                        ? beforePayment.optBoolean(id) && !afterPayment.optBoolean(id)
                        : beforePayment.optLong(id) > afterPayment.optLong(id);
                if (changed) return "Correção de pagamento";
            }
            return "Pagamento registrado";
        }
        if (!canonical(before.opt("invoiceAdjustments")).equals(canonical(after.opt("invoiceAdjustments")))) {
            return "Conferência de fatura";
        }
        if (!canonical(before.opt("bankLinks")).equals(canonical(after.opt("bankLinks")))) {
            return "Atualização bancária";
        }
        String[] keys = {"installments", "expenses", "incomes", "cards", "bills", "settings", "accounts"};
        String[] labels = {"Parcelamento", "Gasto", "Entrada", "Cartão", "Conta a pagar",
                "Preferências", "Saldo ou conta"};
        for (int index = 0; index < keys.length; index++) {
            if (!canonical(before.opt(keys[index])).equals(canonical(after.opt(keys[index])))) {
                return labels[index];
            }
        }
        return "Dados financeiros";
    }

    public static JSONObject record(JSONObject history, JSONObject before, JSONObject after, long at) {
        if (!Engine.valid(before) || !Engine.valid(after)) {
            throw new IllegalArgumentException("Os dados precisam ser válidos para salvar uma alteração.");
        }
        String priorHash = digest(before), nextHash = digest(after);
        // A change that leaves the content the same adds no entry.
        if (priorHash.equals(nextHash)) return Engine.copy(history);
        JSONObject updated = Engine.copy(history);
        JSONArray entries = Engine.arr(updated, "entries");
        // If the last `after` digest does not match `before`, the chain is broken and older
        // entries are dropped. This keeps each entry's `after` equal to the next entry's `before`,
        // so repeated undos stay consistent.
        if (info(updated, before) == null) entries = new JSONArray();
        // This step is needed when `entries` was replaced by a new array, so that `updated` holds
        // it.
        Engine.put(updated, "entries", entries);
        entries.put(Engine.obj("before", Engine.copy(before), "after", nextHash,
                "label", label(before, after), "at", at));
        // Keeps at most 5 entries, and drops old ones while the serialized history is over
        // 2,097,152 characters. The newest entry is never dropped.
        while (entries.length() > 5 || entries.length() > 1 && updated.toString().length() > 2 * 1024 * 1024) {
            entries.remove(0);
        }
        return updated;
    }

    public static JSONObject restore(JSONObject history, JSONObject current, String expectedResultHash) {
        JSONObject pending = info(history, current);
        // The caller's hash must still match, which blocks an undo when the state changed after
        // the prompt was shown.
        if (pending == null || !pending.optString("after").equals(expectedResultHash)) {
            throw new IllegalArgumentException("Os dados mudaram. Confira a última alteração antes de desfazer.");
        }
        JSONObject nextHistory = Engine.copy(history);
        JSONArray entries = Engine.arr(nextHistory, "entries");
        JSONObject restored = entries.optJSONObject(entries.length() - 1).optJSONObject("before");
        if (restored == null || !Engine.valid(restored)) {
            throw new IllegalArgumentException("Não foi possível recuperar a versão anterior. Seus dados atuais foram preservados.");
        }
        // Popping the entry exposes the previous one, whose `after` digest equals the restored
        // state, so another undo stays possible.
        entries.remove(entries.length() - 1);
        return Engine.obj("state", Engine.copy(restored), "history", nextHistory);
    }
}

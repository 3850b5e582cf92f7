/*
 * Keeps the saved financial state and the queue of captured, still-pending purchases, both held in
 * `SecureStore`. The record and installment paths read and check the state, build a new state
 * through `PurchaseEngine` or `Planning`, write it, and read it back. They then drop the matching
 * pending capture and call `changed`, which reschedules reminders and broadcasts `UPDATED`. Every
 * method that touches stored data, except `enabled`, is `synchronized` on this class, so its
 * read-modify-write steps do not interleave with one another. The capture switches live in the
 * "capture" preferences.
 */
package com.bravavio.financeiro;

public final class PurchaseStore {
    /**
     * Broadcast by `changed`, limited to this app's own package.
     */
    public static final String UPDATED = "com.bravavio.financeiro.PURCHASE_RECORDED";

    public static synchronized org.json.JSONObject saveLayout(android.content.Context context, String name,
            org.json.JSONArray cards) throws Exception {
        // It also holds the `SecureStore` class lock, so code that synchronizes on
        // `SecureStore.class` cannot run in the middle of this read and write.
        synchronized (SecureStore.class) {
            String raw = SecureStore.loadState(context);
            if (raw == null) throw new IllegalStateException("Cadastro indisponível.");
            org.json.JSONObject state = new org.json.JSONObject(raw);
            if (!Engine.valid(state)) throw new IllegalStateException("Cadastro inválido.");
            org.json.JSONObject updated = DashboardLayout.apply(state, name, cards);
            SecureStore.write(context, "state", updated.toString());
            return updated;
        }
    }

    public static synchronized org.json.JSONObject queue(android.content.Context context) throws Exception {
        String raw = SecureStore.read(context, "purchase_queue");
        // When nothing is stored yet, a new queue from `PurchaseEngine.queue()` is returned.
        return raw == null ? PurchaseEngine.queue() : new org.json.JSONObject(raw);
    }

    public static synchronized boolean add(android.content.Context context, org.json.JSONObject purchase) throws Exception {
        org.json.JSONObject queue = queue(context);
        // If the engine refuses the purchase, the stored queue is left untouched.
        if (!PurchaseEngine.enqueue(queue, purchase)) return false;
        SecureStore.write(context, "purchase_queue", queue.toString());
        return true;
    }

    public static synchronized void ignore(android.content.Context context, String id) throws Exception {
        org.json.JSONObject queue = queue(context);
        Engine.remove(queue, "pending", id);
        SecureStore.write(context, "purchase_queue", queue.toString());
        // Besides removing the pending entry, this cancels any alert shown for it.
        PurchaseAlerts.cancel(context, id);
    }

    public static synchronized void popup(android.content.Context context, String id, boolean shown) throws Exception {
        org.json.JSONObject queue = queue(context);
        org.json.JSONObject pending = Engine.find(queue, "pending", id);
        // Storage is written only when the flag actually changes.
        if (pending != null && pending.optBoolean("popupPending") != shown) {
            Engine.put(pending, "popupPending", shown);
            SecureStore.write(context, "purchase_queue", queue.toString());
        }
    }

    public static synchronized org.json.JSONObject nextPopup(android.content.Context context) throws Exception {
        // No popup is shown unless capture is enabled and the overlay setting is on (both default
        // to off).
        if (!enabled(context) || !context.getSharedPreferences("capture", android.content.Context.MODE_PRIVATE)
                .getBoolean("overlay", false)) return null;
        org.json.JSONObject queue = queue(context);
        // Entries from banks that are switched off (banks default to on) lose `popupPending` only
        // in this loaded copy. The queue is not written back, so the change affects only this
        // selection.
        for (org.json.JSONObject pending : Engine.rows(queue, "pending")) {
            if (!context.getSharedPreferences("capture", android.content.Context.MODE_PRIVATE)
                    .getBoolean("bank_" + pending.optString("bank"), true)) {
                Engine.put(pending, "popupPending", false);
            }
        }
        return PurchaseDisplayPolicy.next(queue, System.currentTimeMillis());
    }

    public static synchronized org.json.JSONObject state(android.content.Context context) throws Exception {
        String raw = SecureStore.loadState(context);
        if (raw == null) throw new IllegalArgumentException("Cadastre seu ponto de partida primeiro.");
        org.json.JSONObject state = new org.json.JSONObject(raw);
        // Demo states are refused too, so a purchase is never recorded into sample data.
        if (!Engine.valid(state) || state.optBoolean("demo"))
            throw new IllegalArgumentException("Revise seu cadastro inicial antes de registrar compras.");
        return state;
    }

    public static synchronized org.json.JSONObject record(android.content.Context context, String pendingId, String name,
            long amount, String category, String payment, java.time.LocalDate date, boolean discretionary,
            boolean debited) throws Exception {
        // `skipImportedConflict` defaults to false, so the imported-statement check runs.
        return record(context, pendingId, name, amount, category, payment, date, discretionary, debited, false);
    }

    public static synchronized org.json.JSONObject record(android.content.Context context, String pendingId, String name,
            long amount, String category, String payment, java.time.LocalDate date, boolean discretionary,
            boolean debited, boolean skipImportedConflict) throws Exception {
        // `expectedHash` is null here; it is passed on to `PurchaseEngine.expectState` unchanged.
        return record(context, pendingId, name, amount, category, payment, date, discretionary, debited,
                skipImportedConflict, null);
    }

    public static synchronized org.json.JSONObject record(android.content.Context context, String pendingId, String name,
            long amount, String category, String payment, java.time.LocalDate date, boolean discretionary,
            boolean debited, boolean skipImportedConflict, String expectedHash) throws Exception {
        org.json.JSONObject before = state(context);
        PurchaseEngine.expectState(before, expectedHash);
        // A bank-imported expense with the same payment, amount and date blocks recording. The
        // exception is a pending capture that has already been recorded as "capture_" +
        // `pendingId`.
        if (!skipImportedConflict && !BankAutomation.importedMatches(before, payment, amount, date).isEmpty()
                && (pendingId == null || Engine.find(before, "expenses", "capture_" + pendingId) == null))
            throw new IllegalArgumentException(
                    "Já há um gasto do extrato com este valor e data. Confira o registro ou confirme que é outra compra.");
        org.json.JSONObject after = PurchaseEngine.apply(before, pendingId, name, amount, category, payment, date,
                discretionary, debited, true, Engine.today());
        // Debit checking and the cash snapshot run only for a purchase not yet recorded, so
        // re-recording a capture leaves its earlier snapshot alone.
        if (pendingId == null || pendingId.isEmpty() || Engine.find(before, "expenses",
                "capture_" + pendingId) == null) {
            CashProjection.verifyDebit(before, after, payment, amount, debited, Engine.today());
            if (payment.startsWith("account:") && !debited) {
                // The last expense row in `after` is taken to be the one just recorded. For an
                // account not yet debited, it stores the balance from before the purchase and the
                // time it was taken.
                org.json.JSONObject recorded = Engine.rows(after, "expenses")
                        .get(Engine.rows(after, "expenses").size() - 1);
                org.json.JSONObject account = Engine.find(before, "accounts", payment.substring("account:".length()));
                Engine.put(recorded, "cashBeforeCents", account.optLong("balance"));
                Engine.put(recorded, "cashRecordedAt", System.currentTimeMillis());
            }
        }
        SecureStore.write(context, "state", after.toString());
        // Reading the state back returns exactly what was stored, checked again by `state`.
        org.json.JSONObject next = state(context);
        // A failure to clear the pending entry is swallowed, so a purchase that was already saved
        // still returns successfully.
        if (pendingId != null && !pendingId.isEmpty()) try {
            ignore(context, pendingId);
        } catch (Exception ignored) {
        }
        changed(context);
        return next;
    }

    public static synchronized org.json.JSONObject installments(android.content.Context context, String pendingId, String name,
            long total, String category, String payment, java.time.LocalDate date, int count,
            boolean discretionary) throws Exception {
        return installments(context, pendingId, name, total, category, payment, date, count, discretionary, null);
    }

    public static synchronized org.json.JSONObject installments(android.content.Context context, String pendingId, String name,
            long total, String category, String payment, java.time.LocalDate date, int count,
            boolean discretionary, String expectedHash) throws Exception {
        org.json.JSONObject before = state(context);
        PurchaseEngine.expectState(before, expectedHash);
        // `Planning.purchase` builds the whole installment plan. Unlike `record`, this path runs
        // no imported-statement check and no debit check.
        org.json.JSONObject after = Planning.purchase(before, pendingId, name, total, category,
                payment, date, count, discretionary, Engine.today());
        SecureStore.write(context, "state", after.toString());
        org.json.JSONObject next = state(context);
        if (pendingId != null && !pendingId.isEmpty()) try {
            ignore(context, pendingId);
        } catch (Exception ignored) {
        }
        changed(context);
        return next;
    }

    private static void changed(android.content.Context context) {
        // Reminder scheduling reads the state, so it is redone after each change.
        ReminderReceiver.schedule(context);
        context.sendBroadcast(new android.content.Intent(UPDATED)
                .setPackage(context.getPackageName()));
    }

    /**
     * Capture is off unless it has been enabled explicitly.
     */
    public static boolean enabled(android.content.Context context) {
        return context.getSharedPreferences("capture", android.content.Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
    }

    public static void enabled(android.content.Context context, boolean value) {
        // Each change of the setting also records when it happened, in "since"; turning capture
        // off closes any open overlay.
        context.getSharedPreferences("capture", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", value).putLong("since", System.currentTimeMillis()).apply();
        if (!value) PurchaseOverlay.dismiss();
    }
}

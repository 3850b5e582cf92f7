/*
 * Listens to the system's notifications and turns bank-app notifications into pending purchases.
 * Each posted notification goes through process, and so do up to 30 of the newest bank
 * notifications already showing when the listener connects. process filters the notification,
 * flattens its text, asks PurchaseEngine.detect for a purchase, stores it with PurchaseStore.add,
 * then alerts the user. The static connected flag and the "capture" preferences record listener
 * state. Unlock events and disconnects schedule retries on the main-thread handler, and each
 * decision is reported to CaptureDiagnostics with a reason code.
 */
package com.bravavio.financeiro;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;

import org.json.JSONObject;

public final class BankNotificationService extends NotificationListenerService {
    /**
     * Static and volatile, so a read on another thread sees the latest value set by the listener
     * callbacks.
     */
    static volatile boolean connected;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as fixed Runnable instances so removeCallbacks can cancel exactly what was posted.
     */
    final Runnable retry = () -> PurchaseOverlay.resumePending(this);
    final Runnable rebind = () -> PurchaseAlerts.reconnect(this);
    final BroadcastReceiver unlock = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Screen-on and user-present can both fire for one unlock. Removing the pending retry
            // before posting folds them into a single resumePending call 350 ms later.
            if (!connected) return;
            main.removeCallbacks(retry);
            main.postDelayed(retry, 350);
        }
    };
    @Override public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // deliver to it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(unlock, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(unlock, filter);
    }

    @Override public void onListenerConnected() {
        connected = true;
        SharedPreferences capture = getSharedPreferences("capture", MODE_PRIVATE);
        capture.edit().putBoolean("connected", true).putLong("last_connected", System.currentTimeMillis()).apply();
        if (PurchaseStore.enabled(this)) try {
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null) {
                // Newest notifications first
                Arrays.sort(active, (a, b) -> Long.compare(b.getPostTime(), a.getPostTime()));
                int count = 0;
                // Only notifications from bank packages count toward the 30-item limit; other
                // packages are skipped without counting.
                for (StatusBarNotification item : active) {
                    if (!PurchaseEngine.bank(item.getPackageName()).isEmpty()) {
                        // Passing true marks the item as a backlog item: it is stored without its
                        // own alert, and pending purchases are resumed once afterwards.
                        process(item, true);
                        if (++count >= 30) break;
                    }
                }
            }
        } catch (Exception ignored) {}
        PurchaseOverlay.resumePending(this);
    }

    @Override public void onListenerDisconnected() {
        connected = false;
        getSharedPreferences("capture", MODE_PRIVATE).edit().putBoolean("connected", false).apply();
        main.removeCallbacks(retry);
        main.removeCallbacks(rebind);
        PurchaseOverlay.dismiss(false);
        // Reconnection is tried after 5 seconds only while capture is enabled. Earlier posts were
        // cancelled above, so at most one attempt is queued.
        if (PurchaseStore.enabled(this)) main.postDelayed(rebind, 5000);
    }

    @Override public void onDestroy() {
        connected = false;
        // A null token removes every queued callback, retry and rebind included.
        main.removeCallbacksAndMessages(null);
        // Unregistering can throw if the receiver is not registered, and that error is ignored.
        try { unregisterReceiver(unlock); } catch (Exception ignored) {}
        PurchaseOverlay.dismiss(false);
        super.onDestroy();
    }

    @Override public void onNotificationPosted(StatusBarNotification sbn) { process(sbn, false); }

    void process(StatusBarNotification sbn, boolean active) {
        if (sbn == null || !AccountGate.ready(this) || !PurchaseStore.enabled(this)) return;
        String bank = PurchaseEngine.bank(sbn.getPackageName());
        if (bank.isEmpty()) return;
        SharedPreferences prefs = getSharedPreferences("capture", MODE_PRIVATE);
        // Each bank defaults to enabled unless its "bank_" flag has been set to false.
        if (!prefs.getBoolean("bank_" + bank, true)) {
            CaptureDiagnostics.seen(this, bank, "disabled_bank");
            return;
        }
        // With no stored "since", the default Long.MAX_VALUE makes every notification count as
        // old, so nothing is captured until it is set.
        if (sbn.getPostTime() < prefs.getLong("since", Long.MAX_VALUE)) {
            CaptureDiagnostics.seen(this, bank, "old");
            return;
        }
        Notification n = sbn.getNotification();
        if (n == null || n.extras == null) {
            CaptureDiagnostics.seen(this, bank, "empty");
            return;
        }
        // Group summaries and ongoing notifications are not purchase alerts
        if ((n.flags & (Notification.FLAG_GROUP_SUMMARY | Notification.FLAG_ONGOING_EVENT)) != 0) {
            CaptureDiagnostics.seen(this, bank, "group");
            return;
        }
        try {
            Bundle b = n.extras;
            CharSequence title = b.getCharSequence(Notification.EXTRA_TITLE);
            StringBuilder content = new StringBuilder();
            for (String key : new String[]{Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT}) {
                CharSequence part = b.getCharSequence(key);
                if (part != null && part.length() > 0) {
                    if (content.length() > 0) content.append(' ');
                    content.append(part);
                }
            }
            CharSequence[] lines = b.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                for (CharSequence line : lines) if (line != null) {
                    content.append(' ').append(line);
                    // The 8000-character cap is checked only after a line is appended. Text can
                    // therefore pass it by one line, and title, text and big text are not capped
                    // here.
                    if (content.length() > 8000) break;
                }
            }
            JSONObject p = PurchaseEngine.detect(sbn.getPackageName(), sbn.getKey(), n.when, sbn.getPostTime(), title == null ? "" : title.toString(), content.toString());
            if (p == null) {
                // When detect finds no purchase, rejection is given the same title and content to
                // produce the reason code.
                CaptureDiagnostics.seen(this, bank, PurchaseEngine.rejection(title == null ? "" : title.toString(), content.toString()));
                return;
            }
            // A false result from add is recorded as a duplicate and triggers no alert.
            if (PurchaseStore.add(this, p)) {
                CaptureDiagnostics.seen(this, bank, "captured");
                // A successful capture clears any earlier error message.
                prefs.edit().putLong("last_capture", System.currentTimeMillis()).remove("last_error").apply();
                // The broadcast is limited to this app's package. Backlog items send an empty
                // purchase_id.
                sendBroadcast(new Intent("com.bravavio.financeiro.PURCHASE_PENDING").setPackage(getPackageName()).putExtra("purchase_id", active ? "" : p.optString("id")));
                if (active) PurchaseOverlay.resumePending(this);
                else {
                    PurchaseAlerts.show(this, p);
                    PurchaseOverlay.show(this, p, false);
                }
            } else CaptureDiagnostics.seen(this, bank, "duplicate");
        } catch (Exception e) {
            // Any exception while reading or storing is recorded as a storage error, a message
            // asks the user to check the list and register the purchase by hand, and
            // PurchaseAlerts.problem is called.
            CaptureDiagnostics.seen(this, bank, "storage_error");
            prefs.edit().putString("last_error", "Não foi possível guardar um aviso. Confira a lista e registre a compra manualmente, se necessário.").apply();
            PurchaseAlerts.problem(this);
        }
    }
}

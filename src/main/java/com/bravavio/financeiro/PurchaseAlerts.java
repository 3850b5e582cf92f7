/*
 * Posts and manages the local notifications that send the user to purchases waiting for review,
 * with the sound choice kept in the "capture" preferences. channelId reads that choice to pick one
 * of three channel ids, and ensureChannel creates the matching channel before show, sound and
 * channelSettings rely on it. show and problem return early unless allowed, which combines the
 * account check, the runtime notification permission and the app-wide switch; quick removes its
 * shortcut in that case. Each prompt opens MainActivity through a PendingIntent from open. Prompts
 * are tagged "purchase:" + id with notification id 1, so cancel and test can remove one by
 * purchase id.
 */
package com.bravavio.financeiro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;

import org.json.JSONObject;

/**
 * Direct local notifications. They never register the payment silently: they only
 * open the capture inbox so the user decides what belongs in the budget.
 */
public final class PurchaseAlerts {
    /**
     * CHANNEL is used until the user has made a sound choice; SILENT and SOUND follow the stored
     * choice.
     */
    static final String CHANNEL = "purchase_capture_v1";
    static final String SILENT = "purchase_capture_silent_v1";
    static final String SOUND = "purchase_capture_sound_v1";
    /**
     * Channel shared by the ongoing shortcut and the problem notice, kept at low importance so
     * neither makes noise.
     */
    static final String QUICK = "purchase_quick_v1";

    /**
     * A missing key means no choice yet, so the neutral channel is returned; after sound(context,
     * true) this returns SOUND, after sound(context, false) SILENT.
     */
    public static String channelId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("capture", Context.MODE_PRIVATE);
        if (!prefs.contains("audible_alerts")) return CHANNEL;
        return prefs.getBoolean("audible_alerts", false) ? SOUND : SILENT;
    }

    /**
     * apply updates the in-memory preferences at once, so the ensureChannel call right after
     * already sees the new id and creates that channel.
     */
    public static void sound(Context context, boolean enabled) {
        context.getSharedPreferences("capture", Context.MODE_PRIVATE).edit()
                .putBoolean("audible_alerts", enabled).apply();
        ensureChannel(context);
    }

    /**
     * Android fixes a channel's sound and vibration once it exists, which is why audible and
     * silent use separate ids; creating again with an existing id only updates name and
     * description. CHANNEL gets the platform defaults because neither branch below touches it.
     */
    static void ensureChannel(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = channelId(context);
        NotificationChannel channel = new NotificationChannel(id,
                id.equals(SOUND) ? "Compras com som"
                        : id.equals(SILENT) ? "Compras sem som" : "Registrar compras",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Pergunta o que foi comprado; só sua confirmação altera o orçamento.");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        if (id.equals(SOUND)) {
            AudioAttributes usage = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), usage);
            // Pattern means no delay, 180 ms vibrate, 100 ms pause, 180 ms vibrate.
            channel.enableVibration(true); channel.setVibrationPattern(new long[]{0, 180, 100, 180});
        } else if (id.equals(SILENT)) {
            // A null sound with null attributes mutes the channel.
            channel.setSound(null, null); channel.enableVibration(false);
        }
        manager.createNotificationChannel(channel);
    }

    /** System settings for the capture channel. */
    public static Intent channelSettings(Context context) {
        // Creating the channel first makes the settings screen open on an id that exists.
        ensureChannel(context);
        return new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId(context));
    }

    /**
     * Returns the first reason, checked from app permission down to Do Not Disturb, that could
     * keep an audible alert quiet, or a ready message when none applies; each check assumes the
     * earlier ones passed. A missing channel means ensureChannel has not run for the current
     * choice.
     */
    public static String soundStatus(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!allowed(context)) return "Notificações do Bravavio bloqueadas no Android.";
        NotificationChannel channel = manager.getNotificationChannel(channelId(context));
        if (channel == null) return "Ative o aviso sonoro e envie um teste para conferir.";
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
            return "O canal de compras está bloqueado no Android.";
        if (channel.getSound() == null)
            return "O canal de compras está sem som no Android. Abra as configurações de som do alerta.";
        // The channel may point at the default notification sound alias; when the user set that
        // default to None, the alias resolves to nothing and the alert plays no sound.
        if (RingtoneManager.getDefaultType(channel.getSound()) == RingtoneManager.TYPE_NOTIFICATION
                && RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_NOTIFICATION) == null)
            return "O som padrão de notificações está definido como Nenhum. Escolha um som nas configurações do alerta.";
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
            return "O celular está no modo silencioso ou vibrar.";
        if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0)
            return "O volume de notificações do celular está zerado.";
        // UNKNOWN is treated like ALL, so an unreadable filter is not reported as Do Not Disturb.
        int dnd = manager.getCurrentInterruptionFilter();
        if (dnd != NotificationManager.INTERRUPTION_FILTER_ALL
                && dnd != NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
            return "Não Perturbe ativo: pode silenciar o aviso de compra.";
        return "Canal com som configurado. Use Testar alerta para conferir no celular.";
    }

    /**
     * All three must hold: the account check, POST_NOTIFICATIONS granted on Android 13 and later
     * (earlier versions have no such runtime permission), and notifications enabled for the app.
     */
    public static boolean allowed(Context context) {
        if (!AccountGate.ready(context)) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }

    /**
     * The secure setting lists enabled listeners as flattened component names separated by colons;
     * access is granted when one of them parses to this app's BankNotificationService. A null
     * setting or entries that fail to parse never match.
     */
    public static boolean access(Context context) {
        String names = android.provider.Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (names == null) return false;
        ComponentName own = new ComponentName(context, BankNotificationService.class);
        for (String item : names.split(":"))
            if (own.equals(ComponentName.unflattenFromString(item))) return true;
        return false;
    }

    /** Asks the system to rebind the listener when capture is on and access is granted. */
    public static void reconnect(Context context) {
        if (!PurchaseStore.enabled(context) || !access(context)) return;
        // Any exception from the rebind request is dropped, so callers continue whether or not it
        // succeeded.
        try {
            NotificationListenerService.requestRebind(
                    new ComponentName(context, BankNotificationService.class));
        } catch (Exception ignored) {}
    }

    /**
     * Reports IMPORTANCE_HIGH when the channel does not exist yet, the same importance
     * ensureChannel would create it with.
     */
    public static int importance(Context context) {
        NotificationChannel channel = ((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId(context));
        return channel == null ? NotificationManager.IMPORTANCE_HIGH : channel.getImportance();
    }

    public static void test(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first makes the test alert again: show sets onlyAlertOnce, which keeps an
        // update to a notification with the same tag and id silent.
        manager.cancel("purchase:test_alert", 1);
        show(context, Engine.obj("id", "test_alert", "bank", "manual"));
    }

    public static Intent intent(Context context, String purchaseId) {
        return new Intent(context, MainActivity.class)
                .setAction("com.bravavio.financeiro.PURCHASE")
                .putExtra("purchase_id", purchaseId)
                .setData(Uri.parse("bravavio://purchase/" + purchaseId))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * The request code from the id's hash plus the per-id data URI give one PendingIntent per
     * purchase; FLAG_UPDATE_CURRENT refreshes its extras when the same id is opened again, and
     * FLAG_IMMUTABLE stops the receiver from changing it.
     */
    static PendingIntent open(Context context, String purchaseId) {
        return PendingIntent.getActivity(context, purchaseId.hashCode(),
                intent(context, purchaseId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posting again for the same id replaces the existing prompt because tag and notification id
     * match. The private alert names the bank, so a secure lock screen shows the generic public
     * version instead. The id "test_alert" switches to preview texts.
     */
    public static void show(Context context, JSONObject item) {
        if (!allowed(context)) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ensureChannel(context);
        String channel = channelId(context);
        String id = item.optString("id");
        Notification publicNotice = NotificationBrand.builder(context, channel,
                NotificationBrand.GREEN, 70)
                .setContentTitle("Nova compra para revisar").setContentText("Abra o Bravavio").build();
        Notification alert = NotificationBrand.builder(context, channel,
                NotificationBrand.GREEN, 70)
                .setContentTitle(id.equals("test_alert") ? "Vamos testar seu alerta?" : "O que foi essa compra?")
                .setContentText(id.equals("test_alert") ? "Prévia · nenhum gasto será salvo"
                        : PurchaseEngine.bankName(item.optString("bank"))
                        + " · escolha uma categoria")
                .setContentIntent(open(context, id))
                .addAction(new Notification.Action.Builder(null, "Categorizar", open(context, id)).build())
                .setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicNotice).build();
        manager.notify("purchase:" + id, 1, alert);
    }

    /**
     * Tag and id must match those used in show for the prompt to be removed.
     */
    public static void cancel(Context context, String purchaseId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel("purchase:" + purchaseId, 1);
    }

    /**
     * Shows or removes the ongoing shortcut with id 802 depending on allowed and the "quick"
     * preference, which defaults to off; calling it after either changes keeps the shortcut in
     * step. Tapping it opens the "manual" route.
     */
    public static void quick(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!allowed(context) || !context.getSharedPreferences("capture",
                Context.MODE_PRIVATE).getBoolean("quick", false)) {
            manager.cancel(802); return;
        }
        // Re-creating the channel on each call is allowed and keeps any settings the user already
        // changed on it.
        NotificationChannel channel = new NotificationChannel(QUICK,
                "Atalho para registrar compra", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Atalho opcional para compras sem aviso do banco.");
        manager.createNotificationChannel(channel);
        manager.notify(802, NotificationBrand.builder(context, QUICK,
                NotificationBrand.GREEN, 70)
                .setContentTitle("Registrar compra").setContentText("Seu atalho rápido")
                .setContentIntent(open(context, "manual")).setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC).build());
    }

    /**
     * Posts a dismissible amber notice with id 803 that opens the "inbox" route; it shares the
     * QUICK channel with the shortcut but uses its own id, so neither replaces the other.
     */
    public static void problem(Context context) {
        if (!allowed(context)) return;
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(QUICK,
                "Atalho para registrar compra", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        manager.notify(803, NotificationBrand.builder(context, QUICK,
                NotificationBrand.AMBER, 60).setContentTitle("Confira seus avisos")
                .setContentText("Toque para ajustar a captura")
                .setContentIntent(open(context, "inbox")).setAutoCancel(true).build());
    }
}

/*
 * Drives the daily summary notification. `schedule` always cancels the current alarm first. It
 * then sets a daily, inexact, waking alarm for the next 9:00 in `Engine.ZONE`, but only when
 * reminders are on and, on API 33 and later, notifications are allowed. `onReceive` posts the
 * summary for the daily action, and for any other action it reschedules this alarm and bank sync.
 * `notifyNow` derives the title, text, colour and progress from the forecast for the active cycle.
 * When it cannot build a summary, it posts a confirmation message, but only if the caller asked
 * for one.
 */
package com.bravavio.financeiro;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * The same id is used to create the channel and to build both notifications, so they must stay
     * equal.
     */
    static final String CHANNEL = "finance_daily";

    static PendingIntent alarm(Context context) {
        // Request code 301 and the fixed action make `schedule` and `cancel` refer to the same
        // PendingIntent.
        return PendingIntent.getBroadcast(
                context,
                301,
                new Intent(context, ReminderReceiver.class)
                        .setAction("com.bravavio.financeiro.DAILY"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static void schedule(Context context) {
        // Cancelling first means that turning reminders off, or losing the permission, stops any
        // alarm set earlier.
        cancel(context);
        SharedPreferences preferences = context.getSharedPreferences(
                "finance",
                Context.MODE_PRIVATE
        );
        // `&&` binds tighter than `||`, so this returns when reminders are off, or when on API 33+
        // the notification permission is not granted.
        if (!preferences.getBoolean("reminders", false)
                || Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ZonedDateTime now = ZonedDateTime.now(Engine.ZONE);
        ZonedDateTime next = now.withHour(9).withMinute(0).withSecond(0).withNano(0);
        // The check is strict: at 10:15 or at exactly 9:00, the first alarm moves to 9:00
        // tomorrow.
        if (!next.isAfter(now)) next = next.plusDays(1);
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        // The alarm is inexact, so the system may deliver it later than 9:00.
        manager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                next.toInstant().toEpochMilli(),
                AlarmManager.INTERVAL_DAY,
                alarm(context)
        );
    }

    public static void cancel(Context context) {
        context.getSystemService(AlarmManager.class).cancel(alarm(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs for every broadcast the receiver gets, whatever its action.
        PurchaseAlerts.quick(context);
        if ("com.bravavio.financeiro.DAILY".equals(intent.getAction())) {
            notifyNow(context, false);
        } else {
            // Any other action re-arms both this alarm and bank sync.
            schedule(context);
            BankSync.schedule(context);
        }
    }

    public static void notifyNow(Context context, boolean confirmation) {
        if (!AccountGate.ready(context) || !PurchaseAlerts.allowed(context)) return;
        try {
            String raw = SecureStore.loadState(context);
            JSONObject state = raw == null ? null : new JSONObject(raw);
            // A stored state that fails validation suppresses even the confirmation; a missing
            // state still allows it.
            if (state != null && !Engine.valid(state)) return;
            boolean summary = state != null && Engine.valid(state)
                    && !state.optBoolean("demo")
                    && !Engine.rows(state, "accounts").isEmpty();
            // Without a usable summary, only a confirmation request posts anything.
            if (!summary && !confirmation) return;
            String title;
            String text;
            int color;
            int progress;
            if (summary) {
                LocalDate today = Engine.today();
                String activeMonth = FinancialCycle.activeMonth(state, today);
                ForecastReference.Result reference =
                        FinancialCycle.reference(state, activeMonth, today);
                Engine.Forecast forecast = reference.forecast;
                String closingDate = reference.date.format(DateTimeFormatter.ofPattern("dd/MM"));
                String amount = NumberFormat
                        .getCurrencyInstance(Locale.forLanguageTag("pt-BR"))
                        .format(Math.abs(forecast.end) / 100.0);
                title = (forecast.end < 0 ? "Faltam " : "Saldo previsto: ")
                        + amount + " · " + closingDate;
                String month = Engine.month(today);
                int alerts = 0;
                for (Engine.Item item : Engine.obligations(state, month, today)) {
                    // This counts unpaid obligations that are overdue or due by tomorrow, tomorrow
                    // included.
                    if (!item.paid && !item.date.isAfter(today.plusDays(1))) alerts++;
                }
                // Only the first matching case sets the text, in this order: due bills, overdue
                // income, a cash shortfall date, estimated income.
                if (alerts > 0) {
                    text = alerts == 1
                            ? "1 conta vencida ou até amanhã"
                            : alerts + " contas vencidas ou até amanhã";
                } else if (forecast.overdueIncome > 0) {
                    text = "Confirme suas entradas previstas";
                } else if (forecast.shortfallDate != null) {
                    text = "Atenção ao caixa em "
                            + forecast.shortfallDate.format(
                            DateTimeFormatter.ofPattern("dd/MM"));
                } else if (forecast.expectedEstimated > 0) {
                    text = "Previsão inclui renda estimada";
                } else {
                    text = "Sua previsão até " + closingDate;
                }
                boolean attention = alerts > 0 || forecast.shortfallDate != null
                        || forecast.overdueIncome > 0 || forecast.expectedEstimated > 0;
                color = forecast.end < 0 ? NotificationBrand.RED
                        : attention ? NotificationBrand.AMBER : NotificationBrand.GREEN;
                // A negative end balance gives red and 30, any other warning gives amber and 60,
                // and otherwise green and 90.
                progress = forecast.end < 0 ? 30 : attention ? 60 : 90;
            } else {
                title = "Seu alerta está funcionando";
                text = "Tudo pronto para seus avisos";
                color = NotificationBrand.GREEN;
                progress = 80;
            }
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL,
                    "Seu dinheiro no radar",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Resumo diário do orçamento e lembretes de vencimento");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating the channel on every call works because Android keeps the settings the user
            // gave an existing channel.
            manager.createNotificationChannel(channel);
            PendingIntent open = PendingIntent.getActivity(
                    context,
                    302,
                    new Intent(context, MainActivity.class)
                            .putExtra("from_summary", true)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // On a locked screen, this version replaces the private one, which carries amounts and
            // dates.
            Notification publicVersion = NotificationBrand
                    .builder(context, CHANNEL, NotificationBrand.GREEN, 70)
                    .setContentTitle("Seu resumo está pronto")
                    .setContentText("Abra o Bravavio para conferir")
                    .build();
            // The fixed id 501 makes each new summary replace the previous one.
            manager.notify(501, NotificationBrand.builder(context, CHANNEL, color, progress)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(open)
                    .addAction(new Notification.Action.Builder(
                            null,
                            "Ver resumo",
                            open
                    ).build())
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(publicVersion)
                    .build());
        } catch (Exception ignored) {
        }
    }
}

/*
 * Home-screen widget provider that draws balance figures from locally stored state, with all work
 * on one background thread. Broadcast entry points (system update and options changes, the custom
 * refresh and toggle actions, and date, time, timezone, boot and package-replaced events) go
 * through `updateAsync`, which keeps the broadcast alive until the work finishes. App code calls
 * `refresh` instead. `refreshNow` builds one snapshot and pushes it to every placed widget: API
 * 31+ gets a size-responsive pair of compact and tall layouts, and older versions get one layout
 * chosen by minimum height. A "widget_hide_values" flag in the "finance" preferences drives the
 * eye icon and is passed into the snapshot, and `pin` asks the launcher to place the widget,
 * falling back to instructions.
 */
package com.bravavio.financeiro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Balance widget that renders the locally stored state and never calls the network. */
public class BalanceWidget extends AppWidgetProvider {
    static final String REFRESH = "com.bravavio.financeiro.WIDGET_REFRESH";
    static final String TOGGLE_VALUES = "com.bravavio.financeiro.WIDGET_TOGGLE_VALUES";
    /**
     * A single thread serializes every refresh and toggle, so a toggle's write finishes before its
     * redraw and two redraws never overlap. The executor is static and lives as long as the
     * process.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    static ComponentName component(Context context) { return new ComponentName(context, BalanceWidget.class); }
    public static boolean hidden(Context context) { return context.getSharedPreferences("finance", Context.MODE_PRIVATE).getBoolean("widget_hide_values", false); }
    /**
     * `apply` updates the in-memory value at once, so the refresh queued right after already reads
     * the new flag.
     */
    public static void setHidden(Context context, boolean hidden) { context.getSharedPreferences("finance", Context.MODE_PRIVATE).edit().putBoolean("widget_hide_values", hidden).apply(); refresh(context); }

    public static void refresh(Context context) {
        // Uses the application context so the queued task holds no reference to an Activity.
        Context app = context.getApplicationContext();
        // `execute` may throw `RejectedExecutionException`. That failure is dropped because the
        // update is optional.
        try { WORK.execute(() -> refreshNow(app)); }
        catch (RuntimeException ignored) { /* The platform rejected this optional local update. */ }
    }

    private void updateAsync(Context context) { updateAsync(context, false); }

    private void updateAsync(Context context, boolean toggleVisibility) {
        // `goAsync` keeps the receiver alive after `onReceive` returns. `finish` must be called
        // once: in the task's `finally`, or in the catch when the task could not be queued.
        BroadcastReceiver.PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        try { WORK.execute(() -> {
            try {
                // Flips whatever value is currently stored. `commit` writes synchronously so
                // `refreshNow` reads the flipped value.
                if (toggleVisibility) app.getSharedPreferences("finance", Context.MODE_PRIVATE).edit().putBoolean("widget_hide_values", !hidden(app)).commit();
                refreshNow(app);
            } finally { pending.finish(); }
        }); }
        catch (RuntimeException ignored) { pending.finish(); }
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) { updateAsync(context); }
    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) { updateAsync(context); }
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The toggle is handled first. The listed refresh, date, time, timezone, boot and
        // package-replaced actions redraw. Everything else, including the standard widget update
        // broadcast, goes to `super`, which dispatches to `onUpdate` or
        // `onAppWidgetOptionsChanged`.
        if (TOGGLE_VALUES.equals(action)) updateAsync(context, true);
        else if (REFRESH.equals(action) || "android.intent.action.DATE_CHANGED".equals(action)
            || "android.intent.action.TIME_SET".equals(action) || "android.intent.action.TIMEZONE_CHANGED".equals(action)
            || "android.intent.action.BOOT_COMPLETED".equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) updateAsync(context);
        else super.onReceive(context, intent);
    }

    static WidgetSnapshot snapshot(Context context) {
        try {
            // Any failure, including a JSON parse error on the stored state, yields the
            // unavailable snapshot instead of an error.
            if (!AccountGate.ready(context)) return WidgetSnapshot.unavailable();
            String raw = SecureStore.loadState(context);
            // A missing stored state is passed on as null rather than parsed.
            return WidgetSnapshot.from(raw == null ? null : new JSONObject(raw), Engine.today(), hidden(context));
        } catch (Exception ignored) { return WidgetSnapshot.unavailable(); }
    }

    private static void refreshNow(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(component(context));
            // With no widgets placed, the state is never loaded.
            if (ids.length == 0) return;
            // The snapshot and clock are computed once per pass, so every instance shows the same
            // values and time.
            WidgetSnapshot snapshot = snapshot(context);
            ZonedDateTime now = ZonedDateTime.now(Engine.ZONE);
            for (int id : ids) {
                try {
                    RemoteViews viewPage;
                    // On API 31+ the launcher picks between layouts by actual size: 110×110 dp
                    // uses the compact layout, and 180×180 dp uses the tall one.
                    if (Build.VERSION.SDK_INT >= 31) {
                        Map<SizeF, RemoteViews> responsiveViews = new LinkedHashMap<>();
                        responsiveViews.put(new SizeF(110f, 110f), views(context, snapshot, false, now));
                        responsiveViews.put(new SizeF(180f, 180f), views(context, snapshot, true, now));
                        viewPage = new RemoteViews(responsiveViews);
                    } else {
                        Bundle options = manager.getAppWidgetOptions(id);
                        // Falls back to 110 when the option is absent. For example, a minimum
                        // height of 150 gives compact and 200 gives tall.
                        viewPage = views(context, snapshot, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) >= 180, now);
                    }
                    manager.updateAppWidget(id, viewPage);
                } catch (RuntimeException ignored) { /* Keep other widgets and the app stable. */ }
            }
        } catch (RuntimeException ignored) { }
    }

    static RemoteViews views(Context context, WidgetSnapshot snapshot, boolean tall, ZonedDateTime now) {
        RemoteViews views = new RemoteViews(context.getPackageName(), tall ? R.layout.widget_balance : R.layout.widget_balance_compact);
        String clock = now.format(DateTimeFormatter.ofPattern("HH:mm"));
        // Only the compact layout appends the HH:mm time to the month. The tall layout shows the
        // time in its own updated line instead.
        views.setTextViewText(R.id.widget_month, snapshot.monthLabel + (tall ? "" : " · " + clock));
        views.setTextViewText(R.id.widget_amount, snapshot.value);
        views.setTextViewText(R.id.widget_budget, snapshot.budgetText);
        // An alert picks the danger colour, resolved against the context's theme.
        views.setTextColor(R.id.widget_amount, context.getResources().getColor(snapshot.alert ? R.color.widget_danger : R.color.widget_text, context.getTheme()));
        // The maximum is 100, so the percent is read as 0–100.
        views.setProgressBar(R.id.widget_progress, 100, snapshot.percent, false);
        views.setViewVisibility(R.id.widget_progress, snapshot.visible ? View.VISIBLE : View.GONE);
        views.setContentDescription(R.id.widget_root, snapshot.description + " Atualizado em " + now.format(DateTimeFormatter.ofPattern("dd/MM HH:mm")) + ".");
        if (tall) {
            views.setTextViewText(R.id.widget_status, snapshot.status);
            views.setTextViewText(R.id.widget_updated, "Seus lançamentos · " + now.format(DateTimeFormatter.ofPattern("dd/MM HH:mm")));
        }
        Intent open = new Intent(context, MainActivity.class)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse("bravavio://widget/open"))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("from_widget", true);
        // Request codes 810, 811 and 812 keep the three PendingIntents distinct.
        // `FLAG_UPDATE_CURRENT` refreshes their extras, and `FLAG_IMMUTABLE` is required on API
        // 31+.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 810, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The flag is read from preferences again here rather than taken from the snapshot.
        boolean hidden = hidden(context);
        views.setImageViewResource(R.id.widget_visibility, hidden ? R.drawable.ic_widget_eye_off : R.drawable.ic_widget_eye);
        views.setContentDescription(R.id.widget_visibility, hidden ? "Mostrar valores do widget" : "Ocultar valores do widget");
        Intent toggle = new Intent(context, BalanceWidget.class).setAction(TOGGLE_VALUES);
        views.setOnClickPendingIntent(R.id.widget_visibility, PendingIntent.getBroadcast(context, 812, toggle, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The refresh button is wired only in the tall layout.
        if (tall) {
            Intent refresh = new Intent(context, BalanceWidget.class).setAction(REFRESH);
            views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, 811, refresh, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return views;
    }

    public static void pin(MainActivity activity) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(activity);
            if (manager.isRequestPinAppWidgetSupported()) {
                Bundle options = new Bundle();
                // The preview always uses the compact layout. `requestPinAppWidget` returns false
                // when the launcher declines, which falls through to the guide.
                options.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, views(activity, snapshot(activity), false, ZonedDateTime.now(Engine.ZONE)));
                if (manager.requestPinAppWidget(component(activity), options, null)) {
                    activity.toast("Confirme em Adicionar na tela do Android.");
                    return;
                }
            }
        } catch (RuntimeException ignored) { /* Fall through to the manual placement guide. */ }
        // Reached when pinning is unsupported, declined, or threw.
        activity.toast("Segure um espaço vazio da tela inicial → Widgets → Bravavio Finanças → Saldo disponível.");
    }
}

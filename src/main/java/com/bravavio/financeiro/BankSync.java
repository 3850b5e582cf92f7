/*
 * Reads bank balances and applies them to the cash state, either from the app via maybe or from a
 * periodic JobScheduler wake-up via request. The "bank_auto" preferences hold the on/off flag, the
 * last attempt time, a live status line and a pending_apply flag, while SecureStore supplies the
 * activation config, the app state and the last result shown by status. request checks plan,
 * lease, setup, the enabled flag and device lock, claims RUNNING, fetches on a background thread,
 * and then applies the snapshot on the main thread and broadcasts ACTION. The static flags are
 * shared by every caller in the process.
 */
package com.bravavio.financeiro;

import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class BankSync {
    /**
     * Sent by emit with setPackage, so only this app's own receivers get it.
     */
    public static final String ACTION = "com.bravavio.financeiro.BANK_SYNC_UPDATED";

    /**
     * The same id is used to schedule, cancel and look up the pending job, so a persisted job
     * registered under another id would not be cancelled here.
     */
    private static final int JOB = 408;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Allows at most one fetch at a time: request sets it with compareAndSet, and it is cleared
     * only in the main-thread finally block or when the initial commit fails.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * Records whether applyCached has already tried the stored snapshot in this process; the
     * settings methods and reset clear it so the next maybe tries again.
     */
    private static boolean cachedChecked;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("bank_auto", Context.MODE_PRIVATE);
    }


    public static boolean enabled(Context c) {
        // The user flag defaults to true, so sync counts as on until someone turns it off, as long
        // as the other three gates pass.
        return Plans.api(c) && AccountGate.lease(c) && !MasterSetup.pending(c) && prefs(c).getBoolean("enabled", true);
    }

    public static boolean running() { return RUNNING.get(); }

    public static void organization(Context c, boolean enabled) {
        // Resets cachedChecked so a stored snapshot is applied again under the new setting;
        // turning organization on also clears the paused marker and starts a sync.
        prefs(c).edit().putBoolean("organize", enabled).commit();
        if (enabled) SecureStore.remove(c, "bank_automation_paused");
        cachedChecked = false;
        if (enabled) maybe(c);
    }

    private static boolean deviceReady(Context c) {
        // Both an unlocked user and a secure lock screen are required, and schedule, maybe and
        // request each check this.
        return ((UserManager) c.getSystemService(Context.USER_SERVICE)).isUserUnlocked()
                && ((KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
    }

    /**
     * True while the user could be overwriting state: a purchase form is open, or the visible
     * activity is in setup, has a dialog, or has lost window focus.
     */
    private static boolean editing() {
        if (PurchaseOverlay.form != null) return true;
        MainActivity a = MainActivity.foreground;
        return a != null && MainActivity.active
                && (a.setupActive() || a.openDialog != null || !a.hasWindowFocus());
    }

    public static void enabled(Context c, boolean on) {
        // Removing "status" makes status() fall back to the disabled text or the stored result
        // rather than an old live message.
        prefs(c).edit().putBoolean("enabled", on).remove("status").commit();
        cachedChecked = false;
        schedule(c);
        if (on) maybe(c);
    }

    /**
     * Cancels the job when sync can't run and otherwise schedules it only if none is pending, so
     * an existing period is not restarted; a rejection or exception leaves a schedule_note.
     */
    public static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try {
            boolean ready = enabled(c) && deviceReady(c)
                    && SecureStore.read(c, "bank_config") != null;
            if (!ready) {
                js.cancel(JOB);
            } else if (js.getPendingJob(JOB) == null) {
                JobInfo job = new JobInfo.Builder(JOB, new ComponentName(c, BankSyncJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setRequiresBatteryNotLow(true).setPeriodic(60L * 60_000L, 15L * 60_000L)
                        .setPersisted(true).build();
                if (js.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                    prefs(c).edit().putString("schedule_note", "O Android não aceitou a "
                            + "atualização em segundo plano. A consulta ao abrir o app permanece "
                            + "disponível.").commit();
                } else {
                    prefs(c).edit().remove("schedule_note").commit();
                }
            }
        } catch (Exception ignored) {
            prefs(c).edit().putString("schedule_note", "Não foi possível agendar em segundo plano. "
                    + "A consulta ao abrir o app permanece disponível.").commit();
        }
    }

    public static void reset(Context c) {
        ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB);
        // Without last_attempt, the next automatic due check reads 0 as the previous attempt time.
        prefs(c).edit().remove("last_attempt").remove("pending_apply")
                .remove("status").commit();
        cachedChecked = false;
    }

    public static String status(Context c) {
        // A live status, either "in progress" or an error, takes priority over the stored result.
        String live = prefs(c).getString("status", "");
        if (!live.isEmpty()) return live;
        if (!enabled(c)) return "Consulta automática desativada. Use Consultar meus bancos agora "
                + "e confira os saldos manualmente.";
        try {
            String raw = SecureStore.read(c, "bank_sync_result");
            if (raw == null) return enabled(c)
                    ? "Consulta automática ativada. As contas precisam ser associadas ao caixa uma única vez."
                    : "Consulta automática desativada.";
            JSONObject r = new JSONObject(raw);
            if (r.optBoolean("organizationPaused")) {
                return "Organização automática pausada após Desfazer. Uma nova atualização da "
                        + "origem ou reativar Organizar dados permite continuar.";
            }
            if (r.optBoolean("deferred")) {
                return "Consulta recebida. O caixa será atualizado quando você fechar o formulário em uso.";
            }
            String message;
            // Example: automatic=true, updated=2, unlinked=1 gives "2 conta(s) atualizada(s)
            // automaticamente. 1 conta(s) precisa(m) ser associada(s) uma única vez."
            if (r.optBoolean("automatic")) {
                message = r.optInt("updated") > 0
                        ? r.optInt("updated") + " conta(s) atualizada(s) automaticamente."
                        : "Consulta automática concluída. Nenhum saldo mais recente foi aplicado.";
            } else {
                message = "Consulta recebida. Atualização automática do caixa está desativada.";
            }
            if (r.optInt("unlinked") > 0) {
                message += " " + r.optInt("unlinked")
                        + " conta(s) precisa(m) ser associada(s) uma única vez.";
            }
            if (r.optInt("localEdits") > 0) {
                message += " Há lançamentos locais ainda não confirmados na informação bancária. "
                        + "Eles foram preservados.";
            }
            // Stale and invalid counts are summed, so a single nonzero count adds the sentence.
            if (r.optInt("stale") + r.optInt("invalid") > 0) {
                message += " Dados antigos ou incompletos não substituíram seu caixa.";
            }
            JSONObject organization = r.optJSONObject("organization");
            if (organization != null) {
                message += " Organização: " + organization.optInt("associated") + " vínculo(s), "
                        + organization.optInt("imported") + " gasto(s), "
                        + organization.optInt("subscriptions") + " assinatura(s). Casos incertos "
                        + "continuam na revisão.";
            }
            return message;
        } catch (Exception ignored) {}
        // Reached only when reading or parsing the stored result throws.
        return "Abra a consulta bancária para conferir a última atualização.";
    }

    public static void maybe(Context c) {
        // The application context is used so nothing in the chain keeps an activity alive.
        c = c.getApplicationContext();
        if (!enabled(c) || !deviceReady(c) || editing()) return;
        try {
            if (SecureStore.read(c, "bank_config") == null) return;
            String stateRaw = SecureStore.read(c, "state");
            if (stateRaw == null || new JSONObject(stateRaw).optBoolean("demo")) return;
        } catch (Exception ignored) {
            return;
        }
        applyCached(c);
        // This is an automatic request with a fresh flag that is never cancelled and no finish
        // callback, so request's due throttle decides whether a fetch really starts.
        request(c, false, null, new AtomicBoolean(), null);
    }

    private static void applyCached(Context c) {
        // Runs once per process unless a parked result left pending_apply set, and is skipped
        // while a fetch is running so that the newer result wins.
        if (RUNNING.get() || (cachedChecked && !prefs(c).getBoolean("pending_apply", false))) return;
        cachedChecked = true;
        try {
            String raw = SecureStore.read(c, "bank_snapshot");
            if (raw == null) return;
            BankCashSync.Result result;
            // Takes the same PurchaseStore lock as request, so two snapshot applications never
            // interleave.
            synchronized (PurchaseStore.class) {
                // Passes true and false where request passes enabled(app) and its parked flag.
                result = SecureStore.bankSnapshot(c, new JSONObject(raw), true, false,
                        System.currentTimeMillis());
            }
            // pending_apply is cleared on success and on failure alike, so a snapshot that throws
            // is not retried on every maybe call.
            prefs(c).edit().putBoolean("pending_apply", false).commit();
            if (result.changed) {
                MainActivity a = MainActivity.foreground;
                // Pushes the new state into the visible activity only when no form is open, which
                // keeps in-progress edits from being replaced.
                if (a != null && MainActivity.active && !editing()) a.state = result.state;
                ReminderReceiver.schedule(c);
                emit(c);
            }
        } catch (Exception ignored) {
            prefs(c).edit().putBoolean("pending_apply", false).commit();
        }
    }

    private static void emit(Context c) {
        c.sendBroadcast(new Intent(ACTION).setPackage(c.getPackageName()));
    }

    private static String error(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return "A consulta automática demorou mais que o esperado. Os dados anteriores foram preservados.";
        }
        // Matches the exact message text of the exception, so a change to that wording would fall
        // through to the generic message.
        if ("Acesso de consulta recusado. Reative a conexão.".equals(e.getMessage())) {
            return "A autorização foi recusada. Reative a conexão bancária. Os dados anteriores foram preservados.";
        }
        return "Não foi possível atualizar os bancos. Confira a conexão e a autorização. "
                + "Os dados anteriores foram preservados.";
    }

    /**
     * Returns true only when a fetch thread was started; in that case finished runs after the
     * main-thread step on every path, including cancellation, errors and a changed config.
     */
    public static boolean request(Context c, boolean manual, Network network,
                                  AtomicBoolean cancelled, Runnable finished) {
        Context app = c.getApplicationContext();
        // A manual call skips the enabled flag but still needs the plan, lease, finished setup and
        // a ready device.
        if (!Plans.api(app) || !AccountGate.lease(app) || MasterSetup.pending(app)
                || (!manual && !enabled(app)) || !deviceReady(app)) return false;
        JSONObject activation;
        try {
            String raw = SecureStore.read(app, "bank_config");
            if (raw == null) return false;
            // The validated activation is captured so it can be compared with the current config
            // after the fetch.
            activation = BankClient.validateActivation(new JSONObject(raw));
            String stateRaw = SecureStore.read(app, "state");
            if (stateRaw == null || new JSONObject(stateRaw).optBoolean("demo")) return false;
        } catch (Exception ignored) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Automatic calls are throttled by BankCashSync.due against last_attempt, which defaults
        // to 0 when never set.
        if (!manual && !BankCashSync.due(now, prefs(app).getLong("last_attempt", 0))) return false;
        if (!RUNNING.compareAndSet(false, true)) return false;
        // last_attempt and the status are committed before the thread starts; if the commit fails,
        // RUNNING is released and nothing runs.
        if (!prefs(app).edit().putLong("last_attempt", now)
                .putString("status", "Consultando os bancos automaticamente…").commit()) {
            RUNNING.set(false);
            return false;
        }
        new Thread(() -> {
            JSONObject snapshot = null;
            Exception failure = null;
            try {
                // A job-provided network routes the connections through that network; otherwise
                // the default connection path is used.
                snapshot = BankClient.snapshot(activation, url -> network == null
                        ? url.openConnection() : network.openConnection(url));
                BankCashSync.validateSnapshot(snapshot);
            } catch (Exception e) {
                failure = e;
            }
            Exception error = failure;
            JSONObject value = snapshot;
            // Results are applied on the main thread
            MAIN.post(() -> {
                try {
                // The job was stopped, so the fetched data is discarded and only a retry notice is
                // stored.
                if (cancelled.get()) {
                    prefs(app).edit()
                            .putString("status", "Consulta adiada pelo Android. Haverá uma nova tentativa automática.")
                            .commit();
                    return;
                }
                if (error != null) {
                    prefs(app).edit().putString("status", error(error)).commit();
                    emit(app);
                    return;
                }
                String currentRaw = SecureStore.read(app, "bank_config");
                // If the config was removed or changed during the fetch, the result is dropped
                // without a status, though finally still releases RUNNING.
                if (currentRaw == null || !activation.toString()
                        .equals(BankClient.validateActivation(new JSONObject(currentRaw)).toString())) {
                    return;
                }
                // While a form is open the result is parked, and pending_apply lets the next
                // applyCached apply it after the form closes.
                boolean parked = enabled(app) && editing();
                BankCashSync.Result result;
                synchronized (PurchaseStore.class) {
                    result = SecureStore.bankSnapshot(app, value, enabled(app), parked,
                            System.currentTimeMillis());
                }
                // Marks the cache as checked so applyCached does not reapply this snapshot unless
                // it was parked.
                cachedChecked = true;
                prefs(app).edit().remove("status").putBoolean("pending_apply", parked).commit();
                MainActivity a = MainActivity.foreground;
                if (a != null && MainActivity.active && !editing()) a.state = result.state;
                if (result.changed) ReminderReceiver.schedule(app);
                emit(app);
                } catch (Exception e) {
                    prefs(app).edit().putString("status", error(e)).commit();
                    emit(app);
                } finally {
                    RUNNING.set(false);
                    if (finished != null) finished.run();
                }
            });
        }, "bravavio-bank-read").start();
        return true;
    }
}

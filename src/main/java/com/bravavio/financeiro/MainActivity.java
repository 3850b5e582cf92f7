/*
 * Runs the whole app screen: it puts access behind the device lock, keeps the financial profile as
 * one JSONObject read from and written to SecureStore, and rebuilds the entire view tree in code
 * on every render(). Lifecycle callbacks load, reload and relock the profile. unlock() sets
 * unlocked, and render() then applies its gates (account, master setup, onboarding) and dispatches
 * on tab to the screen builders. The route fields tab, section, selectedMonth and accountPage,
 * plus the navigation deque, drive both drawing and back handling. Inner Form dialogs validate
 * input, change or replace state and persist it before redrawing. Intents and broadcasts are acted
 * on only while unlocked.
 */
package com.bravavio.financeiro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tela principal: desbloqueio local, navegação, renderização e formulários.
 */
public class MainActivity extends Activity {
    /**
     * Base palette shared with the other screen builders. The view helpers below pass these
     * through AppTheme.background, foreground or paint before applying them, so the actual
     * on-screen color depends on the theme. The 1 dp card stroke in bg is the exception and uses
     * LINE directly.
     */
    static int INK = Color.rgb(20, 37, 31);
    static int MUTED = Color.rgb(105, 119, 110);
    static int LINE = Color.rgb(225, 232, 217);
    static int SOFT = Color.rgb(234, 243, 222);
    static int FOREST = Color.rgb(32, 57, 43);
    static int BG = Color.rgb(250, 251, 248);
    static int DANGER = Color.rgb(163, 72, 53);
    /**
     * True between onResume and onPause. It is static, so it is shared by every instance and
     * readable from other classes. The bank timer and several redraw checks test it.
     */
    static boolean active;
    /**
     * The currently resumed instance. onPause clears it only if it still points to this activity,
     * so a newer instance that resumed first keeps its reference.
     */
    static MainActivity foreground;

    /**
     * Outermost column rebuilt by each render(). Other builders attach extra views to it, such as
     * the app version line.
     */
    LinearLayout root;
    /**
     * Column inside the main ScrollView that the tab screens fill. renderKeepingScroll reads its
     * parent to save and restore the scroll offset.
     */
    LinearLayout content;
    /**
     * Whole financial profile in memory. It is replaced by reloadState, undo, import and the pay,
     * receive and expense-removal flows, and save() persists it. When storage fails it is blank
     * and must not be written.
     */
    JSONObject state;
    /**
     * Today's date as last seen. onResume compares it with Engine.today() to detect a day change
     * while the app was in the background.
     */
    LocalDate now;
    /**
     * pendingBackup holds the encrypted backup JSON from the password form until the document
     * picker returns. shownRoute is the {tab, section, selectedMonth, accountPage} array drawn
     * last. bankStatus is the text shown for bank sync. dataSectionKey remembers which data
     * section the scroll offset belongs to.
     */
    String tab = "overview", selectedMonth, section = "accounts", accountPage = "home",
            pendingBackup, bankStatus = "", shownRoute[], dataSectionKey = "";
    /**
     * Onboarding screens, created lazily by render() while setup is incomplete. They are flushed
     * on pause and discarded when a backup is imported.
     */
    OnboardingScreens onboarding;
    /**
     * The Form dialog currently showing, or null. Form.show sets it, and its dismiss listener
     * clears it. Many redraw paths skip work while it is non-null so typed input is not lost.
     */
    Dialog openDialog;
    /**
     * Section bar of the current data() screen. render() sets it to null first, so scroll
     * callbacks from a bar that is no longer displayed are ignored.
     */
    DataSectionBar dataSections;
    /**
     * Dashboard layout editing session. It survives recreation through the layoutScope and
     * layoutDraft entries of the saved Bundle.
     */
    DashboardScreens.Session layoutEditor;
    SimulationScreens.Session simulation = new SimulationScreens.Session();
    final List<DebtScenario.Result> debtScenarios = new ArrayList<>();
    /**
     * unlocked gates all drawing and intent handling. authPending stops a second credential prompt
     * while one is open. storageFailure stays set once raised: reloadState and unlock both stop
     * early after it. hidden masks money values. goingBack stops the next render from pushing
     * history. revealDataSection asks the section bar to scroll the selected tab into view.
     */
    boolean unlocked, authPending, storageFailure, hidden, bankLoading, goingBack, revealDataSection = true;
    /**
     * Horizontal scroll offset of the data section bar. It is saved across renders and recreation
     * and never negative after restore.
     */
    int dataSectionScrollX;
    /**
     * SystemClock.elapsedRealtime() at the last successful unlock. onResume and onNewIntent skip
     * re-authentication within 30 000 ms (30 seconds) of it.
     */
    long lastUnlock;
    int bankFilter;
    int bankPage;
    boolean overviewPendingOnly;
    /**
     * Not read in this class; left as declared.
     */
    int navIndex;
    /**
     * History stack of route arrays {tab, section, selectedMonth, accountPage}. render() pushes
     * the previous route when the route changes, and back() pops from the tail. The size is capped
     * at 30 by dropping the oldest entry.
     */
    final ArrayDeque<String[]> navigation = new ArrayDeque<>();
    /**
     * Keys of the disclosure sections currently expanded. They are stored in the Bundle so open
     * sections stay open after recreation and after each render.
     */
    final Set<String> expandedDetails = new HashSet<>();
    /**
     * Handler on the main looper. It runs the periodic bank tick and the deferred reload in
     * onWindowFocusChanged.
     */
    final Handler bankTimer = new Handler(Looper.getMainLooper());
    /**
     * Calls BankSync.maybe, then re-posts itself every 900 000 ms (15 minutes), but only while
     * active and unlocked. Once either flag is false, the chain ends without re-posting. onResume
     * restarts it after removing any pending copy, and onPause removes it.
     */
    final Runnable bankTick = new Runnable() {
        @Override public void run() {
            if (active && unlocked) {
                BankSync.maybe(MainActivity.this);
                bankTimer.postDelayed(this, 900000L);
            }
        }
    };
    /**
     * Brazilian real currency formatter used by money(). It receives cents divided by 100.
     */
    final NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    /**
     * Bill categories. The bill form uses this list both as spinner labels and as stored values,
     * so renaming an entry changes what new records store. Existing records keep the old text, and
     * the spinner then falls back to the first entry.
     */
    final String[] cats = {"Moradia", "Alimentação", "Transporte", "Educação", "Saúde",
            "Lazer", "Compras", "Casa e serviços", "Assinaturas", "Outros"};

    /**
     * The theme must be set before super.onCreate so the window and the first content view pick up
     * the configured style.
     */
    @Override public void onCreate(Bundle saved) {
        AppTheme.configure(this);
        setTheme(AppTheme.style(this));
        super.onCreate(saved);
        // From API 33, back gestures arrive through OnBackInvokedDispatcher and are routed to
        // back(true). Older versions reach the same method through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> back(true));
        }
        // Provisional month so the code below always has a value. It is recomputed from the
        // financial cycle once state is loaded.
        now = Engine.today();
        selectedMonth = Engine.month(now);
        // Carrega o cadastro protegido guardado no aparelho.
        try {
            // A null result means nothing is stored yet. The profile then starts blank with an
            // empty name. Stored data that fails parsing or Engine.valid lands in the catch
            // instead.
            String stored = SecureStore.loadState(this);
            JSONObject loaded = stored == null ? null : new JSONObject(stored);
            if (loaded != null && !Engine.valid(loaded)) throw new Exception("Cadastro inválido");
            state = loaded == null ? Engine.blank() : loaded;
            if (loaded == null) Engine.put(state, "name", "");
        } catch (Exception e) {
            // On any load failure the app keeps a blank in-memory profile but sets storageFailure.
            // unlock() then refuses to open the app, and the lock screen shows the failure
            // message, so the blank profile is never shown or saved over the stored one.
            state = Engine.blank();
            storageFailure = true;
        }
        // The active cycle month depends on the loaded state, so it can only be computed here. The
        // value set above lets the load run with a month already present.
        selectedMonth = FinancialCycle.activeMonth(state, now);
        // Restores the route and view state saved by onSaveInstanceState. Each key has a default,
        // so a Bundle missing an entry still yields a valid route.
        if (saved != null) {
            tab = saved.getString("tab", "overview");
            section = saved.getString("section", "accounts");
            overviewPendingOnly = saved.getBoolean("overviewPendingOnly", false);
            ArrayList<String> detailIds = saved.getStringArrayList("expandedDetails");
            if (detailIds != null) expandedDetails.addAll(detailIds);
            accountPage = saved.getString("accountPage", "home");
            // Restaura o mês salvo quando a marca de navegação do ciclo estiver presente.
            if (saved.getBoolean("cycleNavigation")) selectedMonth = saved.getString("month", selectedMonth);
            // Math.max clamps any negative stored offset to 0.
            dataSectionScrollX = Math.max(0, saved.getInt("dataSectionScrollX", 0));
            dataSectionKey = saved.getString("dataSectionKey", "");
            // The layout draft is restored only when its scope is recognised and its items
            // validate. Any parse error is swallowed, and the editor then simply starts closed.
            try {
                String restoredScope = saved.getString("layoutScope", "");
                if (DashboardLayout.scope(restoredScope)) {
                    JSONArray restored = new JSONArray(saved.getString("layoutDraft", "[]"));
                    if (DashboardLayout.validItems(restored, restoredScope)) {
                        layoutEditor = new DashboardScreens.Session(restoredScope, restored);
                    }
                }
            } catch (Exception ignored) {}
        }
        // Screen-capture policy is applied to the window before the first content is drawn.
        ScreenPrivacy.apply(this, getWindow());
        AppTheme.window(this);
        render();
        // Reminders are scheduled only once onboarding is complete. During setup there is no
        // finished profile to remind about.
        if (!setupActive()) ReminderReceiver.schedule(this);
    }

    /**
     * The theme is re-read on every resume because the user may have changed it in settings while
     * this activity was paused.
     */
    @Override protected void onResume() {
        super.onResume();
        AppTheme.configure(this);
        setTheme(AppTheme.style(this));
        AppTheme.window(this);
        active = true;
        foreground = this;
        // Reconecta o serviço de avisos de compra se ele não estiver conectado.
        if (!BankNotificationService.connected) PurchaseAlerts.reconnect(this);
        BankSync.schedule(this);
        // Removing callbacks before posting keeps exactly one bank tick pending, even when
        // onResume runs repeatedly.
        bankTimer.removeCallbacks(bankTick);
        bankTimer.postDelayed(bankTick, 900000L);
        // Dismisses any purchase overlay, since the full app is now in front.
        PurchaseOverlay.dismiss();
        // Re-reads the stored profile so changes persisted while the activity was paused show up.
        reloadState();
        BalanceWidget.refresh(this);
        if (!setupActive()) PurchaseAlerts.quick(this);
        // Handles a day change while paused. The selected month advances only if it was following
        // the active cycle month for the old date. Example: if the old date's active month was M
        // and selectedMonth was M, and today's active month is M+1, selectedMonth becomes M+1. A
        // month the user picked by hand stays as it is.
        if (state != null) {
            LocalDate today = Engine.today();
            if (!today.equals(now)) {
                boolean followsToday = selectedMonth.equals(FinancialCycle.activeMonth(state, now));
                now = today;
                if (followsToday) selectedMonth = FinancialCycle.activeMonth(state, today);
            }
        }
        // Within 30 seconds of the last unlock, the app just redraws instead of asking for the
        // credential again.
        if (state != null && unlocked && SystemClock.elapsedRealtime() - lastUnlock <= 30_000) {
            render();
            return;
        }
        // Otherwise unlock() locks the screen and prompts again on a secured device, or unlocks
        // directly on an unsecured one.
        if (state != null) unlock();
    }

    @Override protected void onPause() {
        // Captures the section bar offset while its views still exist.
        rememberDataSectionPosition();
        if (onboarding != null) onboarding.flush();
        active = false;
        if (foreground == this) foreground = null;
        bankTimer.removeCallbacks(bankTick);
        // An open form is dismissed on pause. Its dismiss listener clears openDialog, so nothing
        // blocks redraws when the app returns.
        if (openDialog != null) openDialog.dismiss();
        if (BugCoach.visible != null) BugCoach.visible.dismiss();
        super.onPause();
    }

    /**
     * Replaces state with the stored profile. It does nothing once storageFailure is set, and it
     * keeps the in-memory state when nothing is stored. On a parse or validation error it sets
     * storageFailure, drops the unlock and draws the failure lock screen. Callers such as render()
     * must check unlocked and storageFailure afterwards before drawing.
     */
    void reloadState() {
        if (storageFailure) return;
        try {
            String stored = SecureStore.loadState(this);
            if (stored == null) return;
            JSONObject loaded = new JSONObject(stored);
            if (!Engine.valid(loaded)) throw new Exception();
            state = loaded;
        } catch (Exception e) {
            storageFailure = true;
            unlocked = false;
            lockScreen();
        }
    }

    /**
     * setIntent makes purchaseIntent read this new intent. It redraws right away only within the
     * 30-second unlock window. Otherwise the following onResume runs the unlock flow, and its
     * render posts purchaseIntent.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (active && unlocked && SystemClock.elapsedRealtime() - lastUnlock <= 30_000) {
            reloadState();
            render();
        }
    }

    /**
     * Setup counts as active only when a profile exists and onboarding is not complete.
     */
    boolean setupActive() {
        return state != null && !Onboarding.complete(state);
    }

    /** Trata intents externas somente com o app desbloqueado e sem formulário aberto. */
    void purchaseIntent() {
        // Intents are consumed only when nothing would be covered or bypassed. The app must be
        // unlocked, with no open form, onboarding finished and the account gate ready. Otherwise
        // the intent stays on the activity and is retried after a later render.
        if (!unlocked || openDialog != null || setupActive()) return;
        if (!AccountGate.ready(this)) return;
        Intent intent = getIntent();
        if (intent == null) return;
        // VIEW links other than the "widget" host are activation links. The data is cleared before
        // parsing, so a bad link is consumed once and not retried on every render.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && !"widget".equals(intent.getData().getHost())) {
            String encoded = intent.getDataString();
            intent.setData(null);
            // "login" links are ignored here.
            if ("login".equals(Uri.parse(encoded).getHost())) return;
            try {
                // The "account" host unwraps an account access envelope and activates it in Plans.
                // Any other host is treated as a bank activation request that needs the user's
                // confirmation.
                if ("account".equals(Uri.parse(encoded).getHost())) {
                    JSONObject access = DevicePairing.openAccount(this,
                            ActivationLink.envelope(encoded, "account", AccountGate.scheme(this)));
                    Plans.activate(this, access);
                } else {
                    confirmBankActivation(DevicePairing.open(this,
                            ActivationLink.envelope(encoded, "activate", AccountGate.scheme(this))));
                }
            } catch (Exception e) {
                toast("Não foi possível abrir a ativação. Gere um novo vínculo pelo app.");
            }
            return;
        }
        // Widget and summary taps jump to the overview at today's active cycle month. The extras
        // are removed first so the jump happens only once.
        if (intent.getBooleanExtra("from_widget", false) || intent.getBooleanExtra("from_summary", false)) {
            intent.removeExtra("from_widget"); intent.removeExtra("from_summary");
            selectedMonth = FinancialCycle.activeMonth(state, Engine.today()); tab = "overview"; render(); return;
        }
        // purchase_id is removed before acting so later renders do not repeat it. "test_alert",
        // "manual" and "inbox" are fixed commands. Any other value is looked up as a pending
        // purchase, and an unknown id falls back to the purchases inbox.
        String id = intent.getStringExtra("purchase_id");
        if (id == null) return;
        intent.removeExtra("purchase_id");
        if (id.equals("test_alert")) { PurchaseScreens.open(this, PurchaseScreens.testEvent(), true); return; }
        if (id.equals("manual")) { PurchaseScreens.open(this, null, false); return; }
        if (id.equals("inbox")) { tab = "data"; section = "purchases"; render(); return; }
        JSONObject pending = PurchaseScreens.pending(this, id);
        if (pending != null) PurchaseScreens.open(this, pending, false);
        else { tab = "data"; section = "purchases"; render(); }
    }

    /**
     * Handles local broadcasts in two ways. BANK_SYNC_UPDATED always updates the bank status but
     * redraws only when focused, unlocked and with no form open. Any other registered action
     * reloads the profile, redraws and opens the matching pending purchase form.
     */
    final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if ("com.bravavio.financeiro.BANK_SYNC_UPDATED".equals(intent.getAction())) {
                // The status is updated even when no redraw happens, so the next render shows it.
                bankLoading = false;
                bankStatus = BankSync.status(MainActivity.this);
                // A consulta pode concluir enquanto um formulário ainda está aberto.
                // Só redesenha com a janela em foco e sem formulário aberto.
                if (active && unlocked && openDialog == null && hasWindowFocus()) {
                    // renderKeepingScroll keeps the scroll position, so a background sync does not
                    // jump the screen back to the top.
                    reloadState();
                    renderKeepingScroll();
                }
                return;
            }
            // Purchase events are ignored while a form is open or during setup. The purchase stays
            // pending and can be opened later from the inbox.
            if (active && unlocked && openDialog == null && !setupActive()) {
                reloadState();
                // The pending purchase is looked up after reloadState, so a purchase written just
                // before the broadcast is found.
                String purchaseId = intent.getStringExtra("purchase_id");
                JSONObject purchase = purchaseId == null || purchaseId.isEmpty()
                        ? null : PurchaseScreens.pending(MainActivity.this, purchaseId);
                // The screen is redrawn first so the purchase form opens over up-to-date content.
                render();
                if (purchase != null) PurchaseScreens.open(MainActivity.this, purchase, false);
            }
        }
    };

    /**
     * Registration in onStart and unregistration in onStop form a pair. RECEIVER_NOT_EXPORTED
     * keeps broadcasts from other apps out.
     */
    @Override protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.bravavio.financeiro.PURCHASE_PENDING");
        filter.addAction("com.bravavio.financeiro.BANK_SYNC_UPDATED");
        filter.addAction("com.bravavio.financeiro.PURCHASE_RECORDED");
        ContextCompat.registerReceiver(this, purchaseReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override protected void onStop() {
        // Matches the registration in onStart. Skipping either call would leak the receiver or
        // throw on an unregistered one.
        unregisterReceiver(purchaseReceiver);
        super.onStop();
    }

    /**
     * The scroll offset is captured before the Bundle is written, so the saved value matches the
     * live bar.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        rememberDataSectionPosition();
        super.onSaveInstanceState(out);
        out.putStringArrayList("expandedDetails", new ArrayList<>(expandedDetails));
        out.putString("tab", tab);
        out.putString("section", section);
        out.putString("accountPage", accountPage);
        // Preserva o mês selecionado em rotações e recriações temporárias do aparelho.
        out.putString("month", selectedMonth);
        // Marks that "month" was saved. onCreate restores the month only when this flag is
        // present, and otherwise uses the active cycle month.
        out.putBoolean("cycleNavigation", true);
        out.putBoolean("overviewPendingOnly", overviewPendingOnly);
        out.putInt("dataSectionScrollX", dataSectionScrollX);
        out.putString("dataSectionKey", dataSectionKey);
        // The layout draft is saved only while the editor is open. onCreate validates it again
        // before reuse.
        if (layoutEditor != null) {
            out.putString("layoutScope", layoutEditor.scope);
            out.putString("layoutDraft", layoutEditor.draft.toString());
        }
    }

    /**
     * Reads the offset only after the bar has been positioned. A bar that has not been laid out
     * would report 0 and overwrite the remembered offset.
     */
    void rememberDataSectionPosition() {
        if (dataSections != null && dataSections.positioned()) {
            dataSectionScrollX = dataSections.getScrollX();
        }
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel by adding 0.5 before truncating.
     * Example: 17 dp at density 2.75 gives 46.75 + 0.5 = 47.25, which becomes 47 px.
     */
    int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Amounts are stored in integer cents. Example: 123456 becomes 1234.56 and is formatted with
     * Brazilian separators. When hidden is set, every amount shows the same mask.
     */
    String money(long c) { return hidden ? "R$ •••••" : currency.format(c / 100.0); }
    /**
     * Plain decimal with a dot and two places, used to prefill amount fields that Form.amount
     * parses back. Example: 150050 becomes "1500.50".
     */
    String value(long c) { return String.format(Locale.US, "%.2f", c / 100.0); }
    /**
     * Month strings must be in YearMonth's yyyy-MM form. Because of that fixed, zero-padded form,
     * the compareTo checks on month strings elsewhere order them chronologically.
     */
    String mlabel(String m) { return YearMonth.parse(m).format(DateTimeFormatter.ofPattern("MMM yyyy", new Locale("pt", "BR"))); }
    String dlabel(LocalDate d) { return d.format(DateTimeFormatter.ofPattern("dd/MM", new Locale("pt", "BR"))); }

    /**
     * Card background: fill mapped through the theme, corners in dp, and a 1 dp LINE stroke.
     */
    GradientDrawable bg(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(AppTheme.background(color));
        d.setCornerRadius(dp(radius));
        d.setStroke(dp(1), LINE);
        return d;
    }

    /**
     * A bordered-free 48 dp touch target around a 32 dp icon. The settings icon is tinted FOREST
     * while the account tab is showing. The system ripple is applied only if the theme resolves
     * the attribute.
     */
    View headerAction(String name, String label, Runnable action) {
        FrameLayout button = new FrameLayout(this);
        // Mantém um botão técnico de 48 dp para a área de toque, reservando o
        // ícone visível a uma área de 32 dp.
        button.addView(new Icon(name, tab.equals("account") && name.equals("settings")
                        ? FOREST : MUTED),
                new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        TypedValue feedback = new TypedValue();
        int selectableBorderless = android.R.attr.selectableItemBackgroundBorderless;
        if (getTheme().resolveAttribute(selectableBorderless, feedback, true)) {
            button.setBackgroundResource(feedback.resourceId);
        }
        button.setContentDescription(label);
        button.setFocusable(true);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * "tnum" selects tabular digits so amounts line up in columns. Sizes are in sp, the TextView
     * default.
     */
    TextView text(String value, int size, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(size);
        t.setTextColor(AppTheme.foreground(color)); t.setFontFeatureSettings("tnum");
        t.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        t.setLineSpacing(dp(2), 1);
        return t;
    }
    void space(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    void addText(LinearLayout parent, String value, int size, int color, boolean bold) { parent.addView(text(value, size, color, bold)); }
    /**
     * Padded card added to parent at full width, which is then returned so callers can fill it.
     */
    LinearLayout card(LinearLayout parent, int color, int pad) {
        LinearLayout c = col(); c.setPadding(dp(pad), dp(pad), dp(pad), dp(pad)); c.setBackground(bg(color, 18));
        parent.addView(c, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return c;
    }
    /**
     * Primary buttons use the theme's on-primary text over FOREST. Others use ink over white.
     * Minimum height is 48 dp for touch accessibility.
     */
    TextView button(String label, boolean primary, Runnable action) {
        TextView b = text(label, 12, primary ? AppTheme.onPrimary() : INK, true);
        b.setGravity(Gravity.CENTER); b.setPadding(dp(14), dp(13), dp(14), dp(13)); b.setMinHeight(dp(48));
        b.setBackground(bg(primary ? FOREST : Color.WHITE, 11)); b.setOnClickListener(v -> action.run());
        b.setFocusable(true); return b;
    }
    /**
     * The title takes all the remaining width through weight 1, so the button stays at the right
     * edge.
     */
    void actionRow(LinearLayout parent, String title, String label, Runnable action) {
        LinearLayout r = row(); r.addView(text(title, 18, INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(button(label, false, action)); parent.addView(r); space(parent, 14);
    }
    void note(LinearLayout parent, String message) { LinearLayout c = card(parent, SOFT, 14); addText(c, message, 11, MUTED, false); space(parent, 16); }
    /**
     * Link text padded to a 48 dp minimum height so it stays tappable despite its small font.
     */
    TextView link(String label, Runnable action) {
        TextView t = text(label, 12, FOREST, true); t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(0, dp(10), dp(4), dp(10)); t.setMinHeight(dp(48)); t.setFocusable(true);
        t.setOnClickListener(v -> action.run()); return t;
    }

    /** Seção expansível cujo conteúdo é criado na primeira abertura. */
    void disclosure(LinearLayout parent, String key, String label, Consumer<LinearLayout> fill) {
        LinearLayout wrap = col();
        LinearLayout body = col();
        // Created with an empty action because the real listener, which needs toggle itself, is
        // attached below.
        TextView toggle = link("", () -> {});
        // Single-element arrays let the lambdas change these values, since captured locals must be
        // effectively final.
        final boolean[] open = {expandedDetails.contains(key)};
        final boolean[] built = {false};
        Runnable update = () -> {
            toggle.setText(label + (open[0] ? "  −" : "  ＋"));
            toggle.setContentDescription(label + (open[0]
                    ? ". Recolher detalhes" : ". Expandir detalhes"));
            if (open[0] && !built[0]) {
                fill.accept(body);
                built[0] = true;
            }
            body.setVisibility(open[0] ? View.VISIBLE : View.GONE);
        };
        toggle.setOnClickListener(v -> {
            open[0] = !open[0];
            if (open[0]) expandedDetails.add(key);
            else expandedDetails.remove(key);
            update.run();
        });
        wrap.addView(toggle);
        wrap.addView(body);
        parent.addView(wrap);
        // Initial call sets the label and, if the key was already expanded, builds and shows the
        // body.
        update.run();
    }

    /**
     * Collapsible help text, built through disclosure and therefore remembered by key.
     */
    void help(LinearLayout parent, String key, String title, String text) {
        disclosure(parent, key, title, body -> { addText(body, text, 12, MUTED, false); space(body, 12); });
    }
    /**
     * Row of icon, flexible label and amount, with the amount shown in the given color.
     */
    void valueRow(LinearLayout parent, String icon, String label, long cents, int color) {
        LinearLayout r = row(); r.addView(new Icon(icon, color), new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView l = text(label, 12, MUTED, false); l.setPadding(dp(9), 0, dp(10), 0); r.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(text(money(cents), 14, color, true)); parent.addView(r); space(parent, 10);
    }
    void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); }

    /** Grava o cadastro protegido e, se conseguir, reagenda lembretes e redesenha. */
    void save() {
        final JSONObject candidate;
        try {
            candidate = state;
            SecureStore.write(this, "state", candidate.toString());
            // O cadastro criptografado é a única fonte permanente dos dados evitando
            // manter uma segunda cópia financeira fora da fronteira protegida.
            getSharedPreferences("finance", MODE_PRIVATE).edit()
                    .remove("state")
                    .commit();
        } catch (Exception e) { toast("Não foi possível salvar os dados protegidos. Tente novamente."); return; }
        ReminderReceiver.schedule(this);
        render();
    }

    /**
     * Switches tab and redraws. render() records the previous route for back navigation.
     */
    void go(String target) { tab = target; render(); }

    /**
     * Rebuilds the whole screen. The order of the gates matters: lock, account gate, master setup,
     * then onboarding. Only after all of them pass does it draw the header, month navigation, tab
     * content and bottom tabs. Every path that redraws goes through here.
     */
    void render() {
        rememberDataSectionPosition();
        // Drops the old section bar reference so scroll callbacks from views about to be discarded
        // are ignored.
        dataSections = null;
        if (!unlocked) { lockScreen(); return; }
        ScreenPrivacy.apply(this, getWindow());
        SetupLogin.consume(this);
        // SetupLogin.consume runs before the check, so a completed login is taken into account in
        // this same render.
        if (SetupLogin.required(this) || !AccountGate.ready(this)) {
            AccountGate.show(this); return;
        }
        if (MasterSetup.required(this)) { MasterSetup.show(this); return; }
        // Reloads only after setup is complete. During onboarding the in-memory profile is kept as
        // it is.
        if (!setupActive()) {
            reloadState();
            // reloadState() may have locked the screen after a storage failure. In that case
            // lockScreen() has already replaced the content, so drawing must stop here.
            if (!unlocked || storageFailure) return;
        }
        if (setupActive()) {
            // Consumed again because this path is reached only during setup, which needs its own
            // login.
            SetupLogin.consume(this);
            // Exige o login de configuração antes de mostrar o onboarding.
            if (SetupLogin.required(this)) { SetupLogin.show(this); return; }
            try {
                if (onboarding == null) onboarding = new OnboardingScreens(this);
                onboarding.show();
            } catch (Exception e) {
                OnboardingScreens.recovery(this);
            }
            return;
        }
        // A antiga seção de planos em "Meus dados" agora abre na conta.
        if (tab.equals("data") && section.equals("plans")) {
            tab = "account"; accountPage = "plans"; section = "accounts";
        }
        // The month is part of the route, so changing months also creates a back step.
        String[] route = {tab, section, selectedMonth, accountPage};
        // Guarda o histórico usado pelo gesto de voltar e pelo "Voltar" visível.
        if (shownRoute != null && !Arrays.equals(shownRoute, route) && !goingBack) {
            navigation.addLast(shownRoute);
            while (navigation.size() > 30) navigation.removeFirst();
        }
        shownRoute = route;
        // Reset so that only the single render triggered by back() skips the history push.
        goingBack = false;
        root = col(); root.setBackgroundColor(AppTheme.background(BG));
        // Insets are applied by hand in the listener below, so automatic system-window fitting is
        // turned off.
        root.setFitsSystemWindows(false);
        // Pads the root by the system bars and any display cutout. From API 30 it uses the typed
        // Insets API, and earlier versions use the per-side system window insets. Insets are
        // returned unconsumed so children can still read them.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                int cutout = WindowInsets.Type.displayCutout();
                int bars = WindowInsets.Type.systemBars();
                Insets safe = insets.getInsets(bars | cutout);
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(root);
        // Requested explicitly because setContentView installed a new root that has not received
        // insets yet.
        root.requestApplyInsets();

        LinearLayout bar = row(); bar.setPadding(dp(18), dp(10), dp(14), dp(8));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.brand_icon);
        BrandIcon.round(logo);
        bar.addView(logo, new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout title = col(); title.setPadding(dp(9), 0, dp(12), 0);
        addText(title, "Orbitra", 13, INK, true); addText(title, "F I N A N Ç A S", 8, MUTED, false);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(headerAction("bell", "Ver alertas", () -> go("alerts")));
        bar.addView(headerAction("settings", "Abrir configurações",
                () -> AccountScreens.open(this)));
        root.addView(bar);

        LinearLayout nav = row(); nav.setPadding(dp(20), 0, dp(20), 0);
        TextView back = link("‹ Voltar", () -> back(false));
        // Back is enabled when history exists or when off the overview. This matches what back()
        // can do without finishing.
        boolean canGoBack = !navigation.isEmpty() || !tab.equals("overview");
        back.setEnabled(canGoBack);
        back.setAlpha(canGoBack ? 1f : .4f);
        nav.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Earliest month with history. The previous-month control stops there and is drawn faded
        // when selectedMonth is already at it.
        String firstMonth = MonthHistory.first(state, now);
        TextView previousMonth = link("‹", () -> {
            if (selectedMonth.compareTo(firstMonth) > 0) {
                selectedMonth = Engine.shift(selectedMonth, -1);
                render();
            }
        });
        previousMonth.setGravity(Gravity.CENTER);
        previousMonth.setPadding(0, 0, 0, 0);
        previousMonth.setContentDescription("Mês anterior");
        previousMonth.setEnabled(selectedMonth.compareTo(firstMonth) > 0);
        previousMonth.setAlpha(previousMonth.isEnabled() ? 1f : .4f);
        nav.addView(previousMonth, new LinearLayout.LayoutParams(dp(31), dp(48)));
        TextView month = text(mlabel(selectedMonth), 10, INK, false);
        month.setGravity(Gravity.CENTER); month.setMaxLines(1);
        month.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, TypedValue.COMPLEX_UNIT_SP);
        month.setContentDescription("Escolher mês. Selecionado: " + mlabel(selectedMonth));
        month.setFocusable(true);
        month.setOnClickListener(v -> HistoryScreens.choose(this));
        nav.addView(month, new LinearLayout.LayoutParams(dp(71), dp(48)));
        TextView nextMonth = link("›", () -> {
            // Allows stepping up to 12 months past the current calendar month. The check runs
            // before shifting, so from month M the last reachable month is M+12.
            if (selectedMonth.compareTo(Engine.shift(Engine.month(now), 12)) < 0) {
                selectedMonth = Engine.shift(selectedMonth, 1);
                render();
            }
        });
        nextMonth.setGravity(Gravity.CENTER);
        nextMonth.setPadding(0, 0, 0, 0);
        nextMonth.setContentDescription("Próximo mês");
        nav.addView(nextMonth, new LinearLayout.LayoutParams(dp(31), dp(48)));
        // Undo is enabled only when SecureStore reports undo info for the current profile. Any
        // exception counts as nothing to undo.
        TextView undo = link("↶ Desfazer", this::undoLast);
        undo.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        boolean canUndo;
        try { canUndo = SecureStore.undoInfo(this, state) != null; }
        catch (Exception ignored) { canUndo = false; }
        undo.setEnabled(canUndo); undo.setAlpha(canUndo ? 1f : .4f);
        undo.setContentDescription("Desfazer última alteração nos dados financeiros");
        nav.addView(undo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(nav);

        // fillViewport makes content at least as tall as the scroll area, so short screens still
        // fill it.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        content = col(); content.setPadding(dp(20), dp(12), dp(20), dp(24));
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Demo profiles get a banner that leads to start().
        if (state.optBoolean("demo")) {
            LinearLayout demo = card(content, SOFT, 12); LinearLayout r = row();
            r.addView(text("Explorando com dados de exemplo", 10, MUTED, false), new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            TextView start = text("Usar meus dados →", 10, FOREST, true); start.setPadding(dp(8),dp(8),0,dp(8));
            start.setOnClickListener(v->start()); r.addView(start); demo.addView(r); space(content,23);
        }
        // A past month whose cycle is no longer open shows a banner. For the planning-type tabs it
        // also shows the read-only history screen in place of the live screen.
        boolean historicalMonth = HistoryScreens.past(this)
                && !FinancialCycle.open(state, selectedMonth, now);
        if (historicalMonth) HistoryScreens.banner(this);
        if (historicalMonth && Arrays.asList("overview", "planning", "simulator", "alerts", "cashPlan")
                .contains(tab)) HistoryScreens.show(this);
        else if (tab.equals("cashPlan")) CashPlanScreens.show(this);
        else if (tab.equals("account")) AccountScreens.show(this);
        else if (tab.equals("overview")) overview();
        else if (tab.equals("simulator")) simulator();
        else if (tab.equals("data")) data();
        else if (tab.equals("planning")) PlanningScreens.months(this);
        else if (tab.equals("charts")) SpendingScreens.show(this);
        else alerts();
        space(content, 12);

        LinearLayout tabs = row(); tabs.setPadding(dp(12), dp(8), dp(12), dp(8));
        tabs.setBackgroundColor(AppTheme.background(Color.WHITE));
        // keys, labels and icons are parallel arrays of five. "account", "alerts" and "cashPlan"
        // are not listed, so no bottom item is highlighted while they show.
        String[] keys = {"overview", "charts", "planning", "simulator", "data"};
        String[] labels = {"Visão geral", "Gráficos", "Planejar", "Simulador", "Meus dados"};
        String[] icons = {"home", "pie", "calendar", "calculator", "database"};
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i]; LinearLayout item = col(); item.setGravity(Gravity.CENTER); item.setPadding(0, dp(6), 0, dp(6));
            if (tab.equals(k)) item.setBackground(bg(SOFT, 12));
            item.addView(new Icon(icons[i], tab.equals(k) ? FOREST : MUTED), new LinearLayout.LayoutParams(dp(21), dp(21)));
            TextView lbl = text(labels[i], 9, tab.equals(k) ? FOREST : MUTED, tab.equals(k)); lbl.setGravity(Gravity.CENTER);
            item.addView(lbl); item.setContentDescription(labels[i]); item.setOnClickListener(v -> go(k)); tabs.addView(item, new LinearLayout.LayoutParams(0, dp(53), 1));
        }
        root.addView(tabs);
        AppTheme.version(this, root);
        // Posted so intent handling and the bank and plan refreshes run after this view tree is
        // installed. Any dialog they open then appears over the new content.
        root.post(() -> {
            purchaseIntent();
            BugCoach.maybe(this);
            if (active && unlocked) {
                BankSync.maybe(this);
                Plans.refresh(this, false);
            }
        });
    }

    /**
     * Deferred through the handler so it runs after focus dispatch. The profile is reloaded only
     * when no form is open, and the screen is redrawn only when the digest of state changed. This
     * avoids resetting the scroll on every focus return.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Recarrega os dados só quando não há formulário aberto, para não perder
        // o que está sendo digitado.
        if (hasFocus && active && unlocked) bankTimer.post(() -> {
            if (openDialog == null) {
                String before = state == null ? "" : UndoEngine.digest(state);
                reloadState();
                // If reloadState hit a storage failure, it has already drawn the lock screen, so
                // no render follows.
                if (!storageFailure && !before.equals(UndoEngine.digest(state))) renderKeepingScroll();
            }
            PurchaseOverlay.resumePending(this);
            BankSync.maybe(this);
            BugCoach.maybe(this);
        });
    }

    /**
     * Saves the ScrollView offset, rebuilds, then restores it on the new ScrollView once layout
     * has run. The posted restore checks that content still belongs to that same ScrollView,
     * because another render may have replaced it in the meantime.
     */
    void renderKeepingScroll() {
        final int position = content != null && content.getParent() instanceof ScrollView
                ? ((ScrollView) content.getParent()).getScrollY() : 0;
        render();
        if (content != null && content.getParent() instanceof ScrollView) {
            final ScrollView parent = (ScrollView) content.getParent();
            parent.post(() -> { if (content != null && content.getParent() == parent) parent.scrollTo(0, position); });
        }
    }

    @Override public void onBackPressed() { back(true); }
    /**
     * Back priority: while locked only the system gesture closes. Otherwise it dismisses an open
     * form, steps back in onboarding, leaves the layout editor, pops the history stack, and
     * finally returns to overview. Only the system gesture finishes the activity at the root; the
     * visible "Voltar" does nothing there.
     */
    void back(boolean systemGesture) {
        if (!unlocked) {
            if (systemGesture) finish();
            return;
        }
        if (openDialog != null && openDialog.isShowing()) {
            openDialog.dismiss();
            return;
        }
        if (setupActive() && onboarding != null) {
            onboarding.back();
            return;
        }
        if (DashboardScreens.editing(this)) {
            DashboardScreens.back(this);
            return;
        }
        if (!navigation.isEmpty()) {
            String[] previous = navigation.removeLast();
            tab = previous[0]; section = previous[1];
            // Arrays shorter than four elements fall back to the "home" account page.
            accountPage = previous.length > 3 ? previous[3] : "home";
            selectedMonth = previous[2];
            // goingBack stops this render from pushing the route just left back onto the stack.
            goingBack = true; render(); return;
        }
        if (!tab.equals("overview")) {
            tab = "overview";
            goingBack = true;
            render(); return;
        }
        if (systemGesture) finish();
    }

    /** Recuperação local para uma digitação errada, somente com confirmação explícita. */
    void undoLast() {
        try {
            reloadState();
            if (!unlocked || storageFailure) return;
            final JSONObject info = SecureStore.undoInfo(this, state);
            if (info == null) { toast("Ainda não há uma alteração para desfazer nesta versão."); return; }
            new AlertDialog.Builder(this).setTitle("Desfazer: " + info.optString("label") + "?")
                    .setMessage("Os cadastros e saldos voltam ao momento anterior a essa alteração. "
                            + "A correção acontece somente no Orbitra. Depois, você pode registrar novamente "
                            + "com os valores certos.")
                    .setNegativeButton("Manter", null)
                    .setPositiveButton("Desfazer", (d, w) -> {
                        try {
                            state = SecureStore.undo(this, info.optString("after"));
                            ReminderReceiver.schedule(this);
                            render();
                            toast("Última alteração desfeita. Você pode corrigir e lançar novamente.");
                        } catch (Exception e) {
                            toast(e.getMessage() == null ? "Não foi possível desfazer."
                                    : e.getMessage());
                            reloadState();
                            render();
                        }
                    }).show();
        } catch (Exception e) { toast("Não foi possível abrir o histórico protegido."); }
    }

    void heading(String tag, String title, String sub) { addText(content, title, 25, INK, true); space(content, 18); }

    void overview() { CleanScreens.overview(this); }

    /**
     * Equal-width metric tile. Every tile after the first gets a 10 dp left margin as a gutter.
     */
    void metric(LinearLayout row, String label, String amount) {
        LinearLayout c = col(); c.setPadding(dp(16), dp(17), dp(12), dp(17)); c.setBackground(bg(Color.WHITE, 16));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if (row.getChildCount() > 0) p.leftMargin = dp(10);
        row.addView(c, p); addText(c, label, 10, MUTED, false); space(c, 14); addText(c, amount, 21, INK, true);
    }

    /**
     * A negative month-end value switches to shortfall wording and danger colors. The absolute
     * value is shown, so a negative end of 5000 cents displays as 50.00.
     */
    void alertHero(Engine.Forecast f) {
        LinearLayout c = card(content, f.end < 0 ? Color.rgb(253, 237, 234) : SOFT, 20);
        addText(c, f.end < 0 ? "Falta prevista no mês" : "Disponível no fim do mês", 14, INK, true); space(c, 8);
        addText(c, money(Math.abs(f.end)), 34, f.end < 0 ? DANGER : FOREST, true);
        if (f.shortfallDate != null) { space(c, 10); addText(c, "Aperto de caixa em " + dlabel(f.shortfallDate) + " · " + money(f.shortfall), 12, DANGER, true); }
        c.addView(link("Simular compra  ›", () -> go("simulator")));
    }

    /**
     * Draws the "Meus dados" screen: a scrolling section bar, then either a dedicated screen for
     * special sections or a filtered list of records for accounts, cards, bills, incomes and
     * expenses.
     */
    void data() {
        heading("UMA BASE CLARA, UM MÊS LEVE", "Meus dados.", "Cadastre o que entra, o que sai e o que fica guardado.");
        // A barra de seções guarda sua rolagem; ao trocar de seção, revela a selecionada.
        revealDataSection = revealDataSection || !section.equals(dataSectionKey);
        dataSectionKey = section;
        DataSectionBar dataScroll = new DataSectionBar(this, dataSectionScrollX,
                revealDataSection, (view, offset) -> { if (dataSections == view) {
                    dataSectionScrollX = offset;
                    revealDataSection = false; } });
        dataSections = dataScroll;
        LinearLayout tabs = row();
        // keys and labels are parallel arrays of twelve entries, so adding a section needs an
        // entry in both.
        String[] keys = {"accounts", "cards", "bills", "incomes", "expenses", "installments", "subscriptions", "payments", "purchases", "banks", "bankReview", "settings"};
        String[] labels = {"Contas", "Cartões", "Compromissos", "Entradas", "Gastos", "Parcelamentos", "Assinaturas", "Pagamentos", "Compras", "Bancos", "Revisar extrato", "Preferências"};
        for (int i=0;i<keys.length;i++) {
            String key = keys[i]; TextView b = button(labels[i], section.equals(key), () -> { section = key; render(); });
            b.setSelected(section.equals(key));
            if (section.equals(key)) dataScroll.selectedItem(b);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.rightMargin = dp(7); tabs.addView(b,p);
        }
        dataScroll.addView(tabs); content.addView(dataScroll); space(content, 20);
        // Dedicated sections return early. Only accounts, cards, bills, incomes and expenses go on
        // to the generic list below.
        if (section.equals("subscriptions")) { SubscriptionScreens.show(this); return; }
        if (section.equals("bankReview")) { BankScreens.review(this); return; }
        if (section.equals("payments")) { PaymentScreens.list(this); return; }
        if (section.equals("installments")) { PlanningScreens.list(this); return; }
        if (section.equals("purchases")) { PurchaseScreens.inbox(this); return; }
        if (section.equals("settings")) { financialPreferences(); return; }
        if (section.equals("banks")) { bankScreen(); return; }
        // Maps the section to the record kind used by edit and delete. Any section not matched
        // earlier falls to "expense".
        String kind = section.equals("accounts") ? "account" : section.equals("cards") ? "card" : section.equals("bills") ? "bill" : section.equals("incomes") ? "income" : "expense";
        content.addView(button("＋ Adicionar " + (kind.equals("expense") ? "gasto" : "cadastro"), true, () -> edit(kind, null))); space(content,16);
        if (section.equals("accounts")) {
            help(content, "accounts-help", "Sobre caixa e reservas",
                    "Informe o saldo atual de cada conta. A reserva protegida fica fora do cálculo do dinheiro disponível para gastar.");
            if (Engine.rows(state, "accounts").size() > 1) { content.addView(button("Transferir entre minhas contas", false, this::move)); space(content,15); }
        }
        if (section.equals("cards")) help(content, "cards-help", "Sobre as faturas",
                "A fatura acumulada é o ponto de partida. Novas compras registradas serão somadas ao ciclo de fechamento. Não cadastre a mesma fatura também como conta fixa.");
        if (section.equals("incomes")) {
            help(content, "income-help", "Sobre as entradas",
                    "A receber atualiza a sobra prevista. Confirmar recebimento atualiza o caixa. A meta manual de gastos é opcional e não limita a sobra prevista.");
            content.addView(button("Ver efeito no fechamento de " + mlabel(selectedMonth), false, () -> go("overview"))); space(content,15); }
        boolean historicalPeriod = HistoryScreens.past(this);
        if (historicalPeriod && section.equals("accounts"))
            note(content, "Saldos atuais das contas.");
        int count=0;
        // && binds tighter than ||, so a record is skipped in three cases: a bill in a past period
        // that does not occur in selectedMonth, an income that does not occur in selectedMonth, or
        // an expense whose date does not start with selectedMonth. Bills are filtered only for
        // past periods.
        for(JSONObject item:Engine.rows(state, section)) {
            if (historicalPeriod && section.equals("bills")
                    && !MonthHistory.billOccurs(item, selectedMonth) || section.equals("incomes")
                    && !Planning.incomeOccurs(item, selectedMonth) || section.equals("expenses")
                    && !item.optString("date").startsWith(selectedMonth)) continue;
            // Cards show the bill month that selectedMonth falls into, according to the card's
            // closing cycle.
            count++; String billMonth = section.equals("cards")
                    ? FinancialCycle.billingMonth(item, selectedMonth) : selectedMonth;
            LinearLayout c = card(content,Color.WHITE,18); LinearLayout r=row();r.addView(text(item.optString("name"),15,INK,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            if(!section.equals("expenses")){TextView b=text("Editar",11,FOREST,true);b.setPadding(dp(12),dp(8),0,dp(8));b.setOnClickListener(v->edit(kind,item));r.addView(b);}
            // The displayed value is the balance for accounts, what is still pending on the bill
            // month for cards, and amount for other records.
            c.addView(r); space(c,12);long amount=section.equals("accounts")?item.optLong("balance"):section.equals("cards")?Engine.pending(state,item,billMonth):item.optLong("amount");
            if (section.equals("incomes")) {
                // A received income shows the actual amount recorded for this id and month,
                // falling back to the planned amount when no actual value exists.
                JSONObject receiptActuals = state.optJSONObject("incomeActuals");
                if (Engine.map(state,"received").optBoolean(Engine.key(item.optString("id"), selectedMonth))
                        && receiptActuals != null) amount = receiptActuals.optLong(Engine.key(item.optString("id"), selectedMonth), amount);
            }
            addText(c,money(amount),25,INK,false);space(c,7);
            if(section.equals("accounts"))addText(c,item.optBoolean("reserve")?"Reserva protegida":"Disponível para pagamentos",11,MUTED,false);
            if(section.equals("cards")){addText(c,"Fatura com vencimento em "+mlabel(billMonth)+" · falta pagar",11,MUTED,false);
                help(c,"card-data-"+item.optString("id"),"Limite e outros meses",
                        "Total de todos os meses: "+money(Engine.used(state,item))+". Limite cadastrado: "+money(item.optLong("limit"))+".");
                addText(c,"Fecha dia "+item.optInt("closingDay")+" · vence dia "+item.optInt("dueDay"),11,MUTED,false);space(c,12);
                c.addView(button("Conferir / corrigir fatura", false, () -> BankScreens.invoice(this, item, billMonth)));}
            if(section.equals("bills"))addText(c,"Dia "+item.optInt("day")+" · "+item.optString("category")+" · "+(item.optBoolean("recurring")?"Mensal":"Somente "+mlabel(item.optString("startMonth"))),11,MUTED,false);
            if(section.equals("incomes")){
                if(item.optBoolean("estimated")){
                    addText(c,"Estimativa de vendas/comissões · a confirmar",10,MUTED,true);
                }
                boolean received=Engine.map(state,"received").optBoolean(Engine.key(item.optString("id"), selectedMonth));
                // The status is Received, a past-date warning when the due day of selectedMonth is
                // before today, or pending.
                addText(c,(item.optBoolean("recurring",true)?"Todo mês · dia ":"Somente "+mlabel(item.optString("startMonth"))+" · dia ")+item.optInt("day")+" · "+(received?"Recebido":Engine.due(selectedMonth, item.optInt("day")).isBefore(now)?"Data passada · confira o recebimento":"A receber"),11,MUTED,false);
                // Only unreceived incomes offer confirmation, which routes through receive().
                if(!received){space(c,12);c.addView(button("Confirmar recebimento", false, () -> receive(item)));}
            }
            if(section.equals("expenses")) {
                if (item.optBoolean("autoExpected")) {
                    addText(c, "Assinatura prevista · estimativa", 10, MUTED, true);
                } else if (item.optBoolean("autoImported")) {
                    addText(c, "Extrato · categoria automática", 10, MUTED, true);
                }
                addText(c,dlabel(LocalDate.parse(item.optString("date")))+" · "+item.optString("category")+" · "+(item.has("cardId")?"Crédito":"À vista"),11,MUTED,false);
                if(Monthly.goal(state))addText(c,item.optBoolean("discretionary")?"Conta na meta opcional":"Fora da meta opcional",10,MUTED,false);space(c,10);
                c.addView(button("Editar descrição / categoria",false,()->BankScreens.editCategory(this,item)));
                space(c,8);c.addView(button("Corrigir lançamento",false,()->removeExpense(item)));
            } else {
                // Non-expense records are deleted through delete(), which runs its guards before
                // asking for confirmation.
                space(c,11);TextView remove=text("Excluir cadastro",10,MUTED,false);remove.setPadding(0,dp(6),0,dp(6));remove.setOnClickListener(v->delete(kind,item));c.addView(remove);
            }
            space(content,13);
        }
        if(count==0)note(content,"Os dados que você cadastrar vão aparecer aqui.");
    }

    /**
     * Read-only summary of the goal and safety margin. Changes go through preferences(false).
     */
    void financialPreferences() {
        heading("", "Preferências financeiras", ""); LinearLayout c = card(content, Color.WHITE, 20);
        addText(c, "Do seu jeito", 18, INK, true); space(c, 14);
        addText(c, "Meta manual de gastos · opcional", 11, MUTED, false);
        addText(c, Monthly.goal(state) ? money(Engine.map(state, "settings").optLong("monthlyBudget")) : "Desativada", 26, INK, false); space(c, 12);
        addText(c, "Margem de segurança: " + money(Engine.map(state, "settings").optLong("buffer")), 12, MUTED, false); space(c, 17);
        c.addView(button("Editar preferências", true, () -> preferences(false)));
        space(c, 10);
        c.addView(button("Data da previsão", false, () -> ForecastDateScreens.choose(this)));
        space(content, 18);
    }

    /**
     * App-level settings. Each toggle writes to the "finance" SharedPreferences and applies the
     * change before redrawing.
     */
    void appSettings() {
        heading("", "Preferências do app", "");
        WidgetScreens.settings(this);
        LinearLayout screenShots = card(content, Color.WHITE, 18);
        addText(screenShots, "Capturas de tela", 17, INK, true); space(screenShots, 8);
        addText(screenShots, ScreenPrivacy.allowed(this)
                        ? "Prints permitidos no app e no formulário de compra."
                        : "Prints bloqueados dentro do app.",
                12, MUTED, false);
        space(screenShots, 12);
        // The new screenshot flag is applied to the window at once, and render() updates the
        // button label.
        screenShots.addView(button(ScreenPrivacy.allowed(this) ? "Bloquear prints" : "Permitir prints", false, () -> {
            boolean enable = !ScreenPrivacy.allowed(this);
            getSharedPreferences("finance", MODE_PRIVATE).edit().putBoolean("allow_screenshots", enable).apply();
            ScreenPrivacy.apply(this, getWindow());
            render();
            toast(enable ? "Capturas de tela permitidas." : "Capturas de tela bloqueadas.");
        }));
        space(content, 18);
        content.addView(button("Configurar avisos de compra e pop-up", true, () -> PurchaseScreens.configure(this)));
        space(content,18);LinearLayout n=card(content,SOFT,20);addText(n,"Notificações no celular",17,INK,true);space(n,9);
        // Reminders count as on only when the flag is set and notifications are allowed. Below API
        // 33 no runtime permission exists, so allowed is true.
        final boolean reminders=getSharedPreferences("finance",MODE_PRIVATE).getBoolean("reminders",false);
        final boolean allowed=Build.VERSION.SDK_INT<33||checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED;
        addText(n,reminders&&allowed?"Lembrete diário ativado, por volta das 9h.":"Receba um resumo do orçamento e avisos de vencimento.",12,MUTED,false);space(n,16);
        // Turning off clears the flag and cancels the schedule. Turning on sets the flag, then
        // either requests the permission with request code 90 or schedules right away.
        // onRequestPermissionsResult finishes the code 90 path.
        n.addView(button(reminders&&allowed?"Desativar lembretes":"Ativar lembretes",true,()->{if(reminders&&allowed){getSharedPreferences("finance",MODE_PRIVATE).edit().putBoolean("reminders",false).apply();ReminderReceiver.cancel(this);render();}else{
            getSharedPreferences("finance",MODE_PRIVATE).edit().putBoolean("reminders",true).apply();
            if(Build.VERSION.SDK_INT>=33&&!allowed)requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},90);
            else{ReminderReceiver.schedule(this);toast("Lembretes ativados.");render();}}}));
        space(n,10);if(!allowed){n.addView(button("Permissões no Android",false,()->{Intent i=new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);i.putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName());startActivity(i);}));space(n,10);}
        n.addView(button("Testar notificação",false,()->{if(Build.VERSION.SDK_INT>=33&&!allowed){toast("Ative as notificações primeiro.");return;}ReminderReceiver.notifyNow(this,true);}));
        space(n,11);help(n,"reminder-help","Sobre os lembretes","O Android pode ajustar o horário para economizar bateria. Se você forçar a parada do app, abra-o novamente para retomar os lembretes.");
        // Export goes through exportProtected and result code 101. Import opens the document
        // picker with code 102, and onActivityResult reads the chosen file.
        space(content,18);content.addView(button("Exportar backup protegido",false,this::exportProtected));space(content,10);content.addView(button("Importar backup",false,()->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.setType("*/*");i.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(i,102);}));
        space(content,16);help(content,"privacy-help","Dados e privacidade","Seus lançamentos ficam protegidos no aparelho. A conexão bancária é opcional e somente de consulta. O backup usa senha e não inclui códigos de acesso aos bancos.");
        if(state.optBoolean("demo"))content.addView(button("Começar com meus dados", true, this::start));
    }

    void simulator() { SimulationScreens.show(this); }

    /**
     * Lists unpaid obligations that are due soon, then the month-end forecast card.
     */
    void alerts() {
        Engine.Forecast forecast = FinancialCycle.reference(state, selectedMonth, now).forecast;
        heading("ACOMPANHE O QUE IMPORTA", "Seu dinheiro no radar.",
                "O que merece atenção nos seus próximos dias.");
        if(forecast.shortfallDate!=null)note(content,"Pode faltar "+money(forecast.shortfall)+" em "+dlabel(forecast.shortfallDate)+". Confira os vencimentos antes de assumir novos gastos.");
        if(Monthly.goal(state)&&forecast.remaining<0)note(content,"Sua meta opcional foi ultrapassada em "+money(-forecast.remaining)+". A sobra prevista é calculada separadamente.");
        // Skips paid items. When the selected month is not the current calendar month, it also
        // skips items from other months. It skips anything dated more than 7 days after the
        // forecast's period start. Overdue items are shown in the danger color.
        int count=0;for(Engine.Item item:Engine.obligations(CashProjection.base(state, now),selectedMonth, now)){if(item.paid||(!selectedMonth.equals(Engine.month(now))&&!item.month.equals(selectedMonth))||item.date.isAfter(forecast.periodStart.plusDays(7)))continue;count++;LinearLayout c=card(content,Color.WHITE,17);addText(c,item.name,15,INK,true);space(c,7);addText(c,(item.date.isBefore(now)?"Em atraso desde ":"Vence em ")+dlabel(item.date)+" · "+money(item.amount),12,item.date.isBefore(now)?DANGER:MUTED,false);space(c,12);c.addView(button("Registrar pagamento", false, () -> pay(item)));space(content,12);}
        if(count==0&&forecast.shortfallDate==null)note(content,"Nenhum vencimento pendente nos próximos 7 dias. Tudo no radar.");
        space(content,8);alertHero(forecast);space(content,18);content.addView(button("Configurar notificações no celular",false,()->AccountScreens.open(this,"app")));
    }

    /**
     * Replaces the whole content with the lock view. On storage failure the only action closes the
     * app, because unlock() refuses to run.
     */
    void lockScreen() {
        LinearLayout c=col();c.setGravity(Gravity.CENTER);c.setPadding(dp(30),dp(30),dp(30),dp(30));c.setBackgroundColor(AppTheme.background(BG));
        ImageView lock = new ImageView(this);
        lock.setImageResource(R.drawable.brand_icon);
        BrandIcon.round(lock);
        c.addView(lock, new LinearLayout.LayoutParams(dp(70), dp(70))); space(c,20);
        addText(c,storageFailure ? "Seus dados foram preservados" : "Seu dinheiro, protegido.",20,INK,true);space(c,14);
        addText(c,storageFailure?"Não foi possível abrir o cadastro protegido. Nenhum dado foi substituído. Feche e tente novamente; se persistir, use seu backup.":"Confirme sua identidade para abrir o Orbitra.",12,MUTED,false);space(c,20);
        AppTheme.version(this, c);
        c.addView(button(storageFailure ? "Fechar" : "Desbloquear", true, () -> { if (storageFailure) finish(); else unlock(); }));
        setContentView(c);
    }

    /**
     * True when the device has a PIN, pattern, password or similar secure lock set.
     */
    boolean deviceSecure() {
        return ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isDeviceSecure();
    }

    /**
     * Without a secure device lock, the app unlocks immediately. Otherwise the lock screen is
     * shown behind the credential prompt. From API 30, BiometricPrompt accepts strong biometrics
     * or the device credential, and any error including cancel closes the app. Older versions use
     * the confirm-credential activity with request 201, handled in onActivityResult.
     */
    void unlock() {
        if (authPending || storageFailure) return;
        if (!deviceSecure()) { unlocked = true; lastUnlock = SystemClock.elapsedRealtime(); render(); return; }
        authPending = true; unlocked = false; lockScreen();
        if (Build.VERSION.SDK_INT >= 30) {
            new BiometricPrompt.Builder(this)
                    .setTitle("Abrir Orbitra Finanças")
                    .setSubtitle("Use sua biometria ou a senha do aparelho")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build().authenticate(new CancellationSignal(), getMainExecutor(),
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                    authPending = false; unlocked = true;
                                    lastUnlock = SystemClock.elapsedRealtime(); render();
                                }
                                @Override public void onAuthenticationError(int code, CharSequence message) {
                                    authPending = false; toast("Não foi possível desbloquear. Abra o app para tentar novamente."); finish();
                                }});
        } else {
            KeyguardManager keyguard = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE));
            Intent auth = keyguard.createConfirmDeviceCredentialIntent("Abrir Orbitra", "Confirme a senha do aparelho");
            // A null intent means no credential can be confirmed, so the app closes instead of
            // opening unprotected.
            if (auth == null) { authPending = false; finish(); return; }
            startActivityForResult(auth, 201);
        }
    }

    /**
     * Encrypts state with the password while the form is still open, so encryption errors keep the
     * form open. The ciphertext is held in pendingBackup until the save picker returns with code
     * 101. raw() is used so spaces in passwords are kept, and the char array is zeroed afterwards.
     */
    void exportProtected() {
        Form f = new Form(); EditText first = f.e("password", "Senha do backup · mínimo de 12 caracteres", "", false);
        EditText second = f.e("confirm", "Repita a senha", "", false);
        first.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        f.info("Guarde essa senha. Ela é necessária para recuperar os dados em outro aparelho. Os códigos da integração bancária ficam fora deste backup.");
        f.show("Proteger meu backup", "Escolher destino", () -> {
            if (!f.raw("password").equals(f.raw("confirm"))) throw new IllegalArgumentException("As senhas precisam ser iguais.");
            char[] password = f.raw("password").toCharArray();
            try { pendingBackup = BackupCrypto.encrypt(state, password).toString(); }
            catch (Exception e) { throw new IllegalArgumentException(e.getMessage()); }
            finally { Arrays.fill(password, '\0'); }
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT); save.setType("application/json");
            // The suggested file name includes the current date, as formatted by
            // LocalDate.toString.
            save.addCategory(Intent.CATEGORY_OPENABLE); save.putExtra(Intent.EXTRA_TITLE, "orbitra-protegido-" + now + ".json");
            startActivityForResult(save, 101);
        });
    }

    void readBackup(JSONObject backup) throws Exception {
        // Only files whose "format" is "bravavio-backup" ask for a password; any other JSON is
        // treated as a plain profile.
        if (backup.optString("format").equals("bravavio-backup")) {
            Form f = new Form(); EditText password = f.e("password", "Senha usada no backup", "", false);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Decryption failures are rethrown as IllegalArgumentException, so the form shows the
            // message and stays open for another attempt. The password chars are zeroed in every
            // case.
            f.show("Abrir backup protegido", "Desbloquear", () -> {
                char[] chars = f.raw("password").toCharArray();
                try { confirmImport(BackupCrypto.decrypt(backup, chars)); }
                catch (Exception e) { throw new IllegalArgumentException(e.getMessage()); }
                finally { Arrays.fill(chars, '\0'); }
            });
        } else confirmImport(backup);
    }

    /**
     * Validates before asking, then shows counts so the user can recognise the file. state is
     * replaced only after the write succeeds, so a failed write leaves the current profile in
     * place. Any onboarding draft is discarded, and the view resets to overview at the current
     * calendar month.
     */
    void confirmImport(JSONObject imported) throws Exception {
        if (!Engine.valid(imported)) throw new Exception("Esse arquivo não é um backup válido do Orbitra.");
        new AlertDialog.Builder(this).setTitle("Importar backup de " + imported.optString("name") + "?")
                .setMessage("O arquivo tem " + Engine.rows(imported, "accounts").size() + " contas e "
                        + Engine.rows(imported, "expenses").size() + " gastos. Os dados atuais serão substituídos após sua confirmação.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Importar", (d, w) -> {
                    try {
                        SecureStore.write(this, "state", imported.toString());
                        if (onboarding != null) onboarding.discard();
                        onboarding = null; state = imported;
                        tab = "overview"; selectedMonth = Engine.month(now); render(); toast("Backup importado.");
                    } catch (Exception saveError) { toast("Não foi possível importar. O cadastro anterior foi preservado."); }
                }).show();
    }
    /**
     * Returns the stored JSON for key, or null when it is absent. Read or parse errors also give
     * null, after a toast.
     */
    JSONObject bankValue(String key) {
        try {
            String stored = SecureStore.read(this, key);
            return stored == null ? null : new JSONObject(stored);
        } catch (Exception e) {
            toast("Não foi possível abrir a configuração protegida dos bancos.");
            return null;
        }
    }
    /**
     * Formats an ISO-8601 instant in Engine.ZONE as day/month/year and time. Text that does not
     * parse is returned unchanged.
     */
    String bankDate(String value) {
        String label = value;
        try { label = Instant.parse(value).atZone(Engine.ZONE)
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")); } catch (Exception ignored) {}
        return label;
    }
    void bankScreen() { CleanScreens.banks(this); }

    /**
     * Requires the paid plan and a secure device lock. Preparation runs on a worker thread and the
     * dialog is posted back to the UI thread. The callback checks unlocked, because the app may
     * have locked while the worker ran. The dialog shows a fingerprint for the user to compare
     * with the one on the other side before continuing.
     */
    void pairDevice() {
        if (!Plans.api(this)) {
            Plans.open(this);
            toast("A integração Pro+ será lançada em breve.");
            return;
        }
        if (!deviceSecure()) { toast("Configure o bloqueio do aparelho antes de vincular bancos."); return; }
        toast("Preparando vínculo protegido para este celular.");
        new Thread(() -> {
            try {
                JSONObject prepared = DevicePairing.prepare(this);
                runOnUiThread(() -> {
                    if (!unlocked) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Confira o código do celular")
                            .setMessage(prepared.optString("fingerprint")
                                    + "\n\nO painel deve mostrar este mesmo código. Após confirmar, toque em Abrir no Orbitra para concluir. "
                                    + "O arquivo protegido continua disponível como alternativa.")
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Abrir painel privado", (d, w) -> openProvider(prepared.optString("url")))
                            .show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> toast("Não foi possível preparar o vínculo. Tente novamente."));
            }
        }).start();
    }
    /**
     * A failure to open the URL, for example with no browser available, becomes a toast instead of
     * a crash.
     */
    void openProvider(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { toast("Abra o portal oficial do Meu Pluggy no seu navegador."); }
    }
    /**
     * Reads in 4 KB chunks and aborts once the total passes limit, so an oversized file is never
     * read in full. The check follows each write, so at most limit plus one chunk is buffered. The
     * bytes are decoded as UTF-8 JSON.
     */
    JSONObject readSmallJson(Uri uri, int limit) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            byte[] part = new byte[4096]; int read;
            while ((read = input.read(part)) != -1) {
                bytes.write(part, 0, read);
                if (bytes.size() > limit) throw new Exception("O arquivo de ativação é maior que o permitido.");
            }
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }
    void activateBankFile(Uri uri) throws Exception {
        if (!deviceSecure()) throw new Exception("Ative a proteção de bloqueio do aparelho primeiro.");
        // Activation files are capped at 24 000 bytes.
        confirmBankActivation(DevicePairing.open(this, readSmallJson(uri, 24000)));
    }
    /**
     * Shows the server host from the request so the user sees where data will be fetched from. A
     * missing "server" makes getString throw, and the caller shows the error. On confirm it stores
     * the config, restarts sync, completes pairing and drops the old bank snapshot, then opens the
     * banks section.
     */
    void confirmBankActivation(JSONObject request) throws Exception {
        if (!deviceSecure()) throw new Exception("Ative o bloqueio de tela antes de conectar bancos.");
        new AlertDialog.Builder(this).setTitle("Ativar consulta dos meus bancos?")
                .setMessage("Servidor: " + new URI(request.getString("server")).getHost()
                        + "\n\nEste app consultará saldos, cartões e movimentações de Itaú e Nubank nesse servidor. "
                        + "Não há funções bancárias de pagamento. A conexão só funciona após a configuração do provedor.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Ativar consulta", (d, w) -> {
                    try {
                        SecureStore.write(this, "bank_config", request.toString());
                        BankSync.reset(this); BankSync.schedule(this);
                        DevicePairing.complete(this);
                        SecureStore.remove(this, "bank_snapshot");
                        tab = "data"; section = "banks"; render();
                        toast("Conexão salva. Vou consultar e organizar seus bancos.");
                    } catch (Exception e) { toast("Não foi possível proteger a ativação."); }
                }).show();
    }
    /**
     * BankSync.request returns true when a query starts. The loading state it sets is cleared by
     * the BANK_SYNC_UPDATED broadcast. A false result while no sync is running means the
     * activation is not usable.
     */
    void syncBanks() {
        if (!deviceSecure()) { toast("Ative o bloqueio de tela para consultar bancos."); return; }
        if (BankSync.request(this, true, null, new AtomicBoolean(), null)) {
            bankLoading = true; bankStatus = "Consultando os bancos…"; renderKeepingScroll();
        } else if (!BankSync.running()) toast("Confira a ativação bancária antes de consultar.");
    }

    /**
     * With first set, saving replaces the whole profile with a blank one named as entered and
     * moves to data/accounts. Otherwise only the settings map changes. An empty budget counts as
     * 0, and enabling the goal with 0 is rejected. Settings are copied, changed and put back, then
     * saved.
     */
    void preferences(boolean first) {
        Form f = new Form();
        if (first) f.e("name", "Como você quer ser chamado?", state.optString("name"), false);
        f.c("goal", "Ativar uma meta pessoal de gastos · opcional", !first && Monthly.goal(state));
        f.e("budget", "Valor da meta (R$) · pode deixar em branco", first ? "" : value(Engine.map(state, "settings").optLong("monthlyBudget")), true);
        f.e("buffer", "Caixa mínimo de referência (R$)", first ? "0.00" : value(Engine.map(state, "settings").optLong("buffer")), true);
        f.info("O saldo principal é automático: caixa disponível + o que falta receber − o que falta pagar. A meta é um acompanhamento separado e nunca limita essa sobra. A reserva protegida continua fora do caixa disponível.");
        f.show(first ? "Seu dinheiro, do seu jeito" : "Preferências", "Salvar", () -> {
            String name = first ? f.required("name") : state.optString("name");
            long monthlyBudget = f.v("budget").isEmpty() ? 0 : f.amount("budget");
            long buffer = f.amount("buffer");
            if (f.checked("goal") && monthlyBudget == 0) throw new IllegalArgumentException("Informe um valor para ativar a meta opcional.");
            if (first) { state = Engine.blank(); selectedMonth = Engine.month(now); tab = "data"; section = "accounts"; }
            Engine.put(state, "name", name); JSONObject cfg = Engine.copy(Engine.map(state, "settings"));
            Engine.put(cfg, "monthlyBudget", monthlyBudget); Engine.put(cfg, "buffer", buffer);
            Engine.put(cfg, "goalEnabled", f.checked("goal")); Engine.put(state, "settings", cfg); save();
        });
    }

    /**
     * For a demo profile it clears onboarding before redrawing, so render() builds fresh
     * onboarding screens.
     */
    void start() { if (!state.optBoolean("demo")) { render(); return; } onboarding = null; render(); }

    /**
     * Dispatches editing by kind. Bills generated from a subscription open the subscription
     * instead. Incomes and expenses use their own screens, and accounts, cards and bills use the
     * form below. New records get a random UUID, and existing ones keep their id so replace()
     * updates them in place.
     */
    void edit(String kind, JSONObject current) {
        // A única edição de compras permitida é abrir o mesmo fluxo completo.
        // A exclusão de um gasto registrado continua sendo tratada por removeExpense.
        if (kind.equals("bill") && current != null && current.has("autoSubscription")) {
            JSONObject automation = state.optJSONObject("bankAutomation");
            JSONObject subscription = automation == null ? null
                    : Engine.find(automation, "subscriptions", current.optString("autoSubscription"));
            if (subscription != null) {
                SubscriptionScreens.edit(this, subscription);
                return;
            }
        }
        if (kind.equals("income")) { IncomeScreens.edit(this, current); return; }
        if (kind.equals("expense")) { PurchaseScreens.open(this, null, false); return; }
        Form f = new Form(); JSONObject item = current == null ? new JSONObject() : current;
        String id = current == null ? UUID.randomUUID().toString() : item.optString("id");
        if (kind.equals("account")) {
            f.e("name", "Nome da conta", item.optString("name"), false);
            f.e("balance", "Saldo atual (R$)", value(item.optLong("balance")), true);
            // A partir da versão 3 do cadastro, o saldo aceita valores negativos.
            if (state.optInt("version") >= 3) f.fields.get("balance").setInputType(
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            f.c("reserve", "Reserva protegida", item.optBoolean("reserve"));
            f.info("Esse valor substitui o saldo cadastrado. Informe o saldo atual do banco.");
            f.show(current == null ? "Adicionar conta" : "Conciliar conta", "Salvar", () -> {
                String name = f.required("name");
                replace("accounts", id, Engine.obj("id", id, "name", name,
                        "balance", state.optInt("version") >= 3
                                ? BankIntegration.signedCents(f.required("balance"))
                                : f.amount("balance"),
                        "reserve", f.checked("reserve"))); save();
            });
        }
        if (kind.equals("card")) {
            f.e("name", "Nome do cartão", item.optString("name"), false);
            f.e("last4", "Últimos 4 dígitos (opcional)", item.optString("last4"), false);
            f.e("limit", "Limite total (R$)", value(item.optLong("limit")), true);
            f.e("base", "Fatura já acumulada (R$)", value(item.optLong("baseAmount")), true);
            f.months("month", "Mês do vencimento dessa fatura", item.optString("baseMonth", selectedMonth));
            // New cards default to closing day 25 and due day 5.
            f.e("closing", "Dia de fechamento", String.valueOf(item.optInt("closingDay", 25)), true);
            f.e("due", "Dia do vencimento", String.valueOf(item.optInt("dueDay", 5)), true);
            f.info("Não inclua novamente compras já registradas. Alterações de ciclo em cartões com pagamentos registrados são preservadas para manter o histórico.");
            boolean isNew = current == null;
            f.show(current == null ? "Adicionar cartão" : "Editar cartão", "Salvar", () -> {
                String name = f.required("name"), last4 = f.v("last4");
                // Allows zero to four digits, so leaving the field empty is accepted.
                if (!last4.matches("[0-9]{0,4}")) throw new IllegalArgumentException("Informe no máximo 4 dígitos.");
                long limit = f.amount("limit"), base = f.amount("base");
                int closing = f.day("closing"), due = f.day("due"); String baseMonth = f.choice("month");
                // For an existing card, history is detected from a linked bank credit account,
                // adjustments or paid invoice entries keyed with the "id:" prefix, and installment
                // plans on this card. When any of them exist, the cycle days, base amount and base
                // month must stay as they were, while name, last digits and limit can still
                // change.
                if (!isNew) {
                    Iterator<String> paid = Engine.map(state, "invoicePayments").keys();
                    boolean payments = BankIntegration.linked(state, "CREDIT", id);
                    JSONObject adjustments = state.optJSONObject("invoiceAdjustments");
                    if (adjustments != null) for (Iterator<String> keys = adjustments.keys(); keys.hasNext();) {
                        if (keys.next().startsWith(id + ":")) payments = true;
                    }
                    while (paid.hasNext()) { String key = paid.next(); if (key.startsWith(id + ":") && Engine.map(state, "invoicePayments").optLong(key) > 0) payments = true; }
                    for (JSONObject plan : Planning.plans(state)) {
                        if (plan.optString("cardId").equals(id)) payments = true;
                    }
                    if (payments && (closing != item.optInt("closingDay") || due != item.optInt("dueDay")
                            || base != item.optLong("baseAmount") || !baseMonth.equals(item.optString("baseMonth"))))
                        throw new IllegalArgumentException("Este cartão já tem pagamento registrado. Preserve o ciclo e a fatura original.");
                }
                replace("cards", id, Engine.obj("id", id, "name", name, "last4", last4, "limit", limit,
                        "baseAmount", base, "baseMonth", baseMonth, "closingDay", closing, "dueDay", due)); save();
            });
        }
        if (kind.equals("bill")) {
            f.e("name", "Qual é a conta?", item.optString("name"), false);
            f.e("amount", "Valor (R$)", value(item.optLong("amount")), true);
            f.e("day", "Dia do vencimento", String.valueOf(item.optInt("day", 10)), true);
            f.months("month", "A partir de qual mês?", item.optString("startMonth", selectedMonth));
            f.s("category", "Categoria", Arrays.asList(cats), Arrays.asList(cats), item.optString("category", "Outros"));
            f.c("recurring", "Repete todos os meses", item.optBoolean("recurring", true));
            f.show(current == null ? "Nova conta a pagar" : "Editar cadastro", "Salvar", () -> {
                String name = f.required("name"); long amount = f.amount("amount"); int day = f.day("day");
                // A zero amount is rejected. New bills default to day 10, category "Outros" and
                // monthly recurrence.
                if (amount == 0) throw new IllegalArgumentException("Informe um valor maior que zero.");
                replace("bills", id, Engine.obj("id", id, "name", name, "amount", amount, "day", day,
                        "startMonth", f.choice("month"), "category", f.choice("category"), "recurring", f.checked("recurring"))); save();
            });
        }
    }

    /**
     * Replaces the record whose id matches, or appends value when none does. The checked JSON
     * exception from put is wrapped as unchecked, so a Form shows its message.
     */
    void replace(String key, String id, JSONObject value) {
        JSONArray source = Engine.arr(state, key);
        for (int i=0;i<source.length();i++) if (source.optJSONObject(i).optString("id").equals(id)) {
            try { source.put(i, value); } catch (Exception fatal) { throw new IllegalArgumentException(fatal); } return;
        }
        source.put(value);
    }

    /**
     * Debits only non-reserve accounts, as the account list excludes reserves. The lock on
     * PurchaseStore.class serialises this reload, record and write with other code holding the
     * same lock, and the reload inside it prevents overwriting a newer stored profile. When
     * "included" is unchecked, today's date is passed with the payment; otherwise null.
     */
    void pay(Engine.Item item) {
        if (item.paid) return;
        Form f = new Form(); f.info(item.name + " · " + money(item.amount));
        f.accounts("account", "De qual conta saiu?", false);
        f.c("included", "Já paguei e o saldo atual já considera esse pagamento", false);
        f.info("Se a opção estiver desmarcada, o valor será descontado da conta escolhida.");
        f.show("Registrar pagamento", "Confirmar", () -> {
            boolean included = f.checked("included");
            synchronized (PurchaseStore.class) {
                reloadState();
                if (storageFailure) throw new IllegalArgumentException("Não foi possível carregar os dados.");
                JSONObject revised = PaymentEngine.record(state, item, f.choice("account"), included,
                        included ? null : Engine.today());
                // state is assigned only after the write succeeds, so a failed save leaves memory
                // matching storage.
                try { SecureStore.write(this, "state", revised.toString()); state = revised; }
                catch (Exception e) { throw new IllegalArgumentException("Não foi possível salvar o pagamento."); }
            }
            ReminderReceiver.schedule(this); render();
        });
    }

    /**
     * Does nothing when the income does not occur in selectedMonth. Reserve accounts can receive
     * the money. When the cash was not already included and no receipt date exists for this id and
     * month, today's date is recorded. The revised profile becomes state only after it is written.
     */
    void receive(JSONObject income) {
        if (!Planning.incomeOccurs(income, selectedMonth)) return;
        Form f = new Form(); f.info(income.optString("name") + " · previsto " + money(income.optLong("amount")));
        f.e("actual", "Quanto realmente entrou? (R$)", value(income.optLong("amount")), true);
        f.accounts("account", "Em qual conta entrou?", true);
        f.c("included", "Já incluído no saldo atual da conta", false);
        f.show("Confirmar recebimento", "Confirmar", () -> {
            JSONObject revised = Planning.receive(state, income.optString("id"), selectedMonth,
                    f.amount("actual"), f.choice("account"), f.checked("included"));
            if (!f.checked("included") && FinancialCycle.recordedDate(revised,
                    "receiptDates", Engine.key(income.optString("id"), selectedMonth)) == null) {
                Engine.put(Engine.map(revised, "receiptDates"),
                        Engine.key(income.optString("id"), selectedMonth), Engine.today().toString());
            }
            try { SecureStore.write(this, "state", revised.toString()); state = revised; ReminderReceiver.schedule(this); render(); }
            catch (Exception e) { throw new IllegalArgumentException("Não foi possível salvar o recebimento."); }
        });
    }

    /**
     * The "to" spinner starts at the second account so the default pair differs. Validation
     * requires two different accounts and a non-zero amount no larger than the origin balance.
     * Example: origin 50000 cents and amount 20000 leave 30000 at the origin and add 20000 to the
     * target, then save().
     */
    void move() {
        Form f = new Form(); f.accounts("from", "De qual conta?", true); f.accounts("to", "Para qual conta?", true);
        if (Engine.rows(state, "accounts").size() > 1) f.selects.get("to").setSelection(1);
        f.e("amount", "Valor (R$)", "", true);
        f.show("Transferir entre contas", "Registrar", () -> {
            JSONObject origin = Engine.find(state, "accounts", f.choice("from")), target = Engine.find(state, "accounts", f.choice("to"));
            long amount = f.amount("amount"); if (origin == null || target == null || origin == target) throw new IllegalArgumentException("Escolha duas contas diferentes.");
            if (amount == 0 || amount > origin.optLong("balance")) throw new IllegalArgumentException("Informe um valor dentro do saldo de origem.");
            Engine.put(origin, "balance", origin.optLong("balance") - amount); Engine.put(target, "balance", target.optLong("balance") + amount); save();
        });
    }

    /**
     * Runs its guards in order, each ending with a toast: subscription bills redirect, linked bank
     * records, reconciled or installment cards, accounts with a positive balance, records with
     * linked expenses, cards with transfers, and cards with used credit. Only after all of them
     * does it ask for confirmation and remove the record by id.
     */
    void delete(String kind, JSONObject item) {
        if (kind.equals("bill") && item.has("autoSubscription")) {
            JSONObject automation = state.optJSONObject("bankAutomation");
            JSONObject subscription = automation == null ? null
                    : Engine.find(automation, "subscriptions", item.optString("autoSubscription"));
            if (subscription != null) {
                SubscriptionScreens.edit(this, subscription);
                return;
            }
        }
        if ((kind.equals("account") || kind.equals("card"))
                && BankIntegration.linked(state, kind.equals("card") ? "CREDIT" : "BANK",
                item.optString("id"))) {
            toast("Desassocie este cadastro em Bancos antes de excluir.");
            return;
        }
        if (kind.equals("card") && state.optJSONObject("invoiceAdjustments") != null) {
            for (Iterator<String> keys = state.optJSONObject("invoiceAdjustments").keys(); keys.hasNext();)
                if (keys.next().startsWith(item.optString("id") + ":")) {
                    toast("Este cartão tem faturas conciliadas. Preserve o cadastro para manter o histórico.");
                    return;
                }
        }
        if (kind.equals("card")) {
            for (JSONObject plan : Planning.plans(state))
                if (plan.optString("cardId").equals(item.optString("id"))) {
                    toast("Este cartão tem parcelamentos vinculados e precisa ser preservado.");
                    return;
                }
        }
        // Maps the kind to its array. Any kind other than account, card and bill maps to
        // "incomes".
        String id = item.optString("id"), key = kind.equals("account") ? "accounts" : kind.equals("card") ? "cards" : kind.equals("bill") ? "bills" : "incomes";
        // Only a positive balance blocks deletion. Zero and negative balances pass.
        if (kind.equals("account") && item.optLong("balance") > 0) { toast("Transfira ou concilie o saldo para zero antes de excluir."); return; }
        for (JSONObject expense : Engine.rows(state, "expenses"))
            if (kind.equals("account") && expense.optString("accountId").equals(id) || kind.equals("card") && expense.optString("cardId").equals(id)) { toast("Este cadastro tem gastos vinculados e será preservado."); return; }
        if (kind.equals("card") && !Engine.rows(state, "transfers").isEmpty()) {
            for (JSONObject transfer : Engine.rows(state, "transfers"))
                if (transfer.optString("cardId").equals(id)) {
                    toast("Este cartão tem transferências vinculadas e será preservado.");
                    return;
                }
        }
        if (kind.equals("card") && Engine.used(state, item) > 0) { toast("Registre o pagamento das faturas antes de excluir."); return; }
        new AlertDialog.Builder(this).setTitle("Excluir " + item.optString("name") + "?").setMessage("O cadastro sairá da previsão. Os saldos atuais das contas serão preservados.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Excluir", (d, w) -> { Engine.remove(state, key, id); save(); }).show();
    }

    /**
     * Expected subscription entries redirect to the subscription editor when it exists. The
     * message depends on whether the expense was already counted in the opening cash.
     * PurchaseEngine.remove returns a revised profile, which becomes state only after it is
     * written.
     */
    void removeExpense(JSONObject item) {
        if (item.optBoolean("autoExpected")) {
            JSONObject automation = state.optJSONObject("bankAutomation");
            JSONObject subscription = automation == null ? null
                    : Engine.find(automation, "subscriptions", item.optString("autoSubscription"));
            if (subscription != null) {
                SubscriptionScreens.edit(this, subscription);
                return;
            }
        }
        new AlertDialog.Builder(this).setTitle("Corrigir lançamento").setMessage(item.optBoolean("cashIncluded")
                ? "Este gasto já estava no saldo inicial. Excluir retira esse registro do histórico e preserva o caixa."
                : "Exclua este gasto e registre novamente. Um gasto à vista devolve o valor à conta. Se você já conciliou o saldo depois da compra, confira o caixa após excluir.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Excluir gasto", (d, w) -> {
                    try { JSONObject revised = PurchaseEngine.remove(state, item.optString("id"));
                        SecureStore.write(this, "state", revised.toString()); state = revised;
                        ReminderReceiver.schedule(this); render(); }
                    catch (Exception e) { toast(e.getMessage() == null ? "Não foi possível corrigir este gasto."
                            : e.getMessage()); }
                }).show();
    }

    void simulateBuy() { SimulationScreens.form(this); }
    void simulateDebt() { CashPlanScreens.debt(this); }
    // Mostra o resultado de uma simulação sem alterar os dados.
    void showScenario(JSONObject adjusted, String month, long rate, long buy, String title) {
        Engine.Forecast base = FinancialCycle.reference(state, selectedMonth, now).forecast;
        Engine.Forecast f = FinancialCycle.reference(adjusted, selectedMonth, now).forecast;
        StringBuilder sb = new StringBuilder().append("Sobra prevista antes: ")
                .append(money(base.end)).append("\nApós a simulação: ")
                .append(money(f.end)).append("\n\nMenor caixa entre as datas: ")
                .append(money(f.min));
        if (Monthly.goal(state)) sb.append("\nMeta opcional restante: ")
                .append(money(f.remaining));
        if (month != null) {
            sb.append("\n\nFatura de ").append(mlabel(month)).append("\nTaxa da operação: ")
                    .append(money(rate)).append("\nAdicionado à fatura: ").append(money(buy));
            if (month.compareTo(selectedMonth) > 0) {
                Engine.Forecast cash = CashProjection.forecast(adjusted, month, now);
                sb.append("\nCaixa final em ").append(mlabel(month)).append(": ")
                        .append(money(cash.end));
                if (cash.shortfallDate != null) sb.append("\nAtenção: falta de ")
                        .append(money(cash.shortfall)).append(" em ")
                        .append(dlabel(cash.shortfallDate));
            }
        }
        if (f.shortfallDate != null) sb.append("\n\nAtenção: pode faltar ")
                .append(money(f.shortfall)).append(" em ").append(dlabel(f.shortfallDate));
        sb.append("\n\n").append(title).append("\n\nApenas simulação. Seus dados não foram alterados.");
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Seu cenário calculado")
                .setMessage(sb.toString()).setPositiveButton("Entendi", null).create();
        ScreenPrivacy.apply(this, dialog.getWindow());
        dialog.show();
    }

    /**
     * Code 91 belongs to purchase alerts: it refreshes them and reports the outcome. Code 90
     * belongs to reminders: they are scheduled only when the first result is granted. Other codes
     * are ignored.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perm, int[] results) {
        super.onRequestPermissionsResult(code, perm, results);
        if (code == 91) {
            PurchaseAlerts.quick(this);
            toast(PurchaseAlerts.allowed(this)
                    ? "Notificações de compra permitidas."
                    : "Os avisos continuam disponíveis dentro do aplicativo.");
            render();
            return;
        }
        if (code != 90) return;
        String message = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED ? "Lembretes ativados." : "Notificações não autorizadas. Você pode ativá-las nas configurações do Android.";
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) ReminderReceiver.schedule(this);
        toast(message); render();
    }

    /**
     * Code 201 ends the credential check: success unlocks, and anything else closes the app. Other
     * codes need RESULT_OK and a URI. 103 activates banks from a file, 101 writes the pending
     * backup and clears it, and 102 reads an import of up to 8 388 608 bytes (8 × 1024 × 1024).
     * Errors show their own message when they have one.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 201) {
            authPending = false;
            if (result == RESULT_OK) { unlocked = true; lastUnlock = SystemClock.elapsedRealtime(); render(); }
            else finish();
            return;
        }
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            if (request == 103) {
                activateBankFile(uri);
                return;
            }
            if (request == 101) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    if (pendingBackup == null) throw new Exception("Escolha novamente a senha e o destino do backup.");
                    out.write(pendingBackup.getBytes("UTF-8")); pendingBackup = null;
                }
                toast("Backup exportado.");
            } else if (request == 102) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    byte[] part = new byte[8192]; int read;
                    while ((read = in.read(part)) != -1) {
                        bytes.write(part, 0, read);
                        if (bytes.size() > 8_388_608) throw new Exception("O backup deve ter até 8 MB.");
                    }
                }
                readBackup(new JSONObject(bytes.toString("UTF-8")));
            }
        } catch (Exception e) { toast(e.getMessage() == null ? "Não foi possível ler ou salvar o arquivo." : e.getMessage()); }
    }

    /**
     * Draws line icons on a 24-unit grid. onDraw insets by 13% and scales so 24 units span 74% of
     * the view. Example: a 64 px view is shifted by 8.32 px and scaled by 64 × 0.74 / 24 ≈ 1.97.
     * Unknown names draw the wallet.
     */
    final class Icon extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); String name; Drawable settingsGlyph;
        Icon(String name, int color) { super(MainActivity.this); p.setColor(AppTheme.paint(color)); this.name=name;
            if (name.equals("settings")) {
                // mutate() gives this icon its own drawable state, so the tint does not change
                // other users of the same resource.
                settingsGlyph = MainActivity.this.getDrawable(R.drawable.ic_settings).mutate();
                settingsGlyph.setTint(p.getColor());
            }
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.7f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); }
        /**
         * Draws a polyline through the given x,y pairs. The argument count must be even.
         */
        void line(Canvas c, float... v) { Path path=new Path(); path.moveTo(v[0],v[1]); for(int i=2;i<v.length;i+=2)path.lineTo(v[i],v[i+1]); c.drawPath(path,p); }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); c.save(); c.translate(getWidth() * .13f, getHeight() * .13f);
            c.scale(getWidth() * .74f / 24f, getHeight() * .74f / 24f);
            // A engrenagem usa o desenho vetorial do recurso, tingido com a cor do ícone.
            if (settingsGlyph != null) { settingsGlyph.setBounds(0,0,24,24); settingsGlyph.draw(c); }
            else if(name.equals("user")){c.drawCircle(12,7,4,p);c.drawArc(4,12,20,27,180,180,false,p);}
            else if(name.equals("mail")){c.drawRoundRect(2,5,22,20,2,2,p);line(c,3,6,12,13,21,6);}
            else if(name.equals("key")){c.drawCircle(8,8,5,p);line(c,11.5f,11.5f,21,21);line(c,16,16,19,13);line(c,19,19,22,16);}
            else if(name.equals("moon")){Path path=new Path();path.moveTo(17,3);path.cubicTo(3,0,0,18,12,21);path.cubicTo(17,23,23,19,23,14);path.cubicTo(12,19,7,6,17,3);c.drawPath(path,p);}
            else if(name.equals("home")){line(c,3,10,12,3,21,10,21,21,3,21,3,10);line(c,9,21,9,13,15,13,15,21);}
            else if(name.equals("pie")){c.drawCircle(12,12,9,p);line(c,12,3,12,12,20,16);}
            else if(name.equals("in")){line(c,12,3,12,21);line(c,5,14,12,21,19,14);}
            else if(name.equals("out")){line(c,12,21,12,3);line(c,5,10,12,3,19,10);}
            else if(name.equals("calendar")){c.drawRoundRect(3,5,21,22,2,2,p);line(c,3,10,21,10);line(c,8,2,8,7);line(c,16,2,16,7);line(c,7,14,9,14);line(c,14,14,16,14);line(c,7,18,9,18);}
            else if(name.equals("calculator")){c.drawRoundRect(5,2,19,22,2,2,p);line(c,8,6,16,6);for(int y=11;y<=18;y+=4){line(c,8,y,10,y);line(c,14,y,16,y);}}
            else if(name.equals("database")){c.drawOval(4,2,20,8,p);line(c,4,5,4,19);line(c,20,5,20,19);c.drawArc(4,15,20,22,0,180,false,p);c.drawArc(4,8,20,15,0,180,false,p);}
            else if(name.equals("shield")){line(c,12,3,3,7,3,13,6,18,12,22,18,18,21,13,21,7,12,3);line(c,8,12,11,15,16,9);}
            else if(name.equals("bell")){c.drawArc(6,3,18,15,180,180,false,p);line(c,6,9,6,15,3,18,21,18,18,15,18,9);line(c,10,21,14,21);}
            // Ícone padrão: carteira.
            else { c.drawRoundRect(3,5,21,21,3,3,p); line(c,4,9,20,9); c.drawRect(15,12,21,17,p); } c.restore();
        }
    }

    /** Formulário simples com validação antes de confirmar qualquer ação. */
    final class Form {
        /**
         * Each field is stored under its key in the map of its type, and the show, raw, choice and
         * checked lookups use those keys. options holds the stored values in spinner order,
         * separate from the display labels.
         */
        LinearLayout body = col(); Map<String, EditText> fields=new HashMap<>(); Map<String,Spinner> selects=new HashMap<>();
        Map<String,List<String>> options=new HashMap<>(); Map<String,CheckBox> checks=new HashMap<>();
        Form() { body.setPadding(dp(22),dp(12),dp(22),dp(10)); }
        /**
         * Adds a labelled single-line field limited to 100 characters. decimal selects the numeric
         * keyboard with a decimal point but no sign.
         */
        EditText e(String key, String label, String value, boolean decimal) {
            addText(body,label,12,MUTED,true); EditText e=new EditText(MainActivity.this);e.setSingleLine(true);e.setTextSize(15);
            e.setTextColor(AppTheme.foreground(INK));e.setPadding(dp(13),dp(11),dp(13),dp(11));e.setBackground(bg(Color.WHITE,10));
            e.setText(value);e.setInputType(decimal ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
            e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48)); p.topMargin=dp(6); body.addView(e,p); space(body,17); fields.put(key,e); return e;
        }
        /**
         * An empty list is replaced by one placeholder label with an empty value, so choice()
         * returns "" instead of failing. The initial selection is applied only when selected is
         * among values.
         */
        void s(String key, String label, List<String> names, List<String> values, String selected) {
            addText(body,label,12,MUTED,true); Spinner spinner=new Spinner(MainActivity.this);
            if(names.isEmpty())names=Arrays.asList("Nenhum cadastro disponível");
            if(values.isEmpty())values=Arrays.asList("");
            ArrayAdapter<String> adapter=new ArrayAdapter<>(MainActivity.this,android.R.layout.simple_spinner_item,names);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);spinner.setBackground(bg(Color.WHITE,10));spinner.setPadding(dp(7),0,dp(7),0);if(selected!=null&&values.contains(selected))spinner.setSelection(values.indexOf(selected));
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(49)); p.topMargin=dp(6); body.addView(spinner,p); space(body,17); selects.put(key,spinner); options.put(key,values);
        }
        void c(String key,String label,boolean on){CheckBox box=new CheckBox(MainActivity.this);box.setText(label);box.setTextSize(12);box.setTextColor(AppTheme.foreground(INK));box.setChecked(on);body.addView(box);checks.put(key,box);space(body,12);}
        void info(String value){addText(body,value,11,MUTED,false);space(body,15);}
        /**
         * Untrimmed text, used for passwords. v() trims, and required() also rejects empty input.
         */
        String raw(String key){return fields.get(key).getText().toString();}
        String v(String key){return raw(key).trim();}
        String required(String key){String value=v(key);if(value.isEmpty())throw new IllegalArgumentException("Preencha todos os campos obrigatórios.");return value;}
        /**
         * Maps the selected position back to the stored value, not the visible label.
         */
        String choice(String key){return options.get(key).get(selects.get(key).getSelectedItemPosition());}
        /**
         * An unknown key counts as unchecked, so forms can read optional checkboxes safely.
         */
        boolean checked(String key){return checks.containsKey(key)&&checks.get(key).isChecked();}
        /**
         * Parses the required text into cents through Engine.cents.
         */
        long amount(String key){return Engine.cents(required(key));}
        /**
         * Accepts whole numbers from 1 to 31. Any other input gives the same message. Whether the
         * day exists in a given month is not checked here.
         */
        int day(String key){try{int d=Integer.parseInt(v(key));if(d<1||d>31)throw new Exception();return d;}catch(Exception e){throw new IllegalArgumentException("O dia precisa estar entre 1 e 31.");}}
        /**
         * Labels show name and balance, and values hold account ids. Reserve accounts are left out
         * unless includeReserve is true.
         */
        void accounts(String key,String label,boolean includeReserve){List<String>names=new ArrayList<>();List<String>ids=new ArrayList<>();for(JSONObject account:Engine.rows(state,"accounts")){if(!includeReserve&&account.optBoolean("reserve"))continue;names.add(account.optString("name")+" · "+money(account.optLong("balance")));ids.add(account.optString("id"));}s(key,label,names,ids,null);}
        /**
         * Shows free credit as limit minus used, floored at zero.
         */
        void cards(String key,String label){List<String>names=new ArrayList<>();List<String>ids=new ArrayList<>();for(JSONObject card:Engine.rows(state,"cards")){names.add(card.optString("name")+" · livre "+money(Math.max(0,card.optLong("limit")-Engine.used(state,card))));ids.add(card.optString("id"));}s(key,label,names,ids,null);}
        /**
         * Offers the current month plus the next 12 (13 entries). An existing earlier month is
         * prepended so a past value stays selectable.
         */
        void months(String key,String label,String first){List<String>labels=new ArrayList<>();List<String>values=new ArrayList<>();if(first!=null&&first.compareTo(Engine.month(now))<0){labels.add(mlabel(first));values.add(first);}for(int i=0;i<=12;i++){String value=Engine.shift(Engine.month(now),i);labels.add(mlabel(value));values.add(value);}s(key,label,labels,values,first);}
        /**
         * The confirm listener is attached on show, so a thrown exception keeps the dialog open
         * with its message. openDialog tracks the open form and is cleared only if it still
         * points to this dialog.
         */
        void show(String title,String positive,Runnable action){ScrollView scroll=new ScrollView(MainActivity.this);scroll.addView(body);AlertDialog dialog=new AlertDialog.Builder(MainActivity.this).setTitle(title).setView(scroll).setNegativeButton("Cancelar",null).setPositiveButton(positive,null).create();dialog.setOnShowListener(ignored->{dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppTheme.foreground(FOREST));dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{action.run();dialog.dismiss();}catch(Exception e){toast(e.getMessage()==null?"Confira os campos informados.":e.getMessage());}});});ScreenPrivacy.apply(MainActivity.this,dialog.getWindow());dialog.show();openDialog=dialog;dialog.setOnDismissListener(ignored->{if(openDialog==dialog)openDialog=null;});}
    }

    /**
     * Cash forecast line chart for f and selectedMonth. Its content description gives the minimum
     * and final balances for screen readers.
     */
    final class Chart extends View {
        Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Engine.Forecast f;
        Chart(Engine.Forecast forecast){super(MainActivity.this);f=forecast;setContentDescription("Previsão de caixa. Menor saldo "+money(forecast.min)+". Saldo final "+money(forecast.end));}
        /**
         * The vertical range runs from min(0, f.min) to the largest of 10000 cents, the opening
         * balance and every point. Example: min −5000 and max 20000 give range 25000, so a point
         * of 7500 sits halfway up. x is days since periodStart over the days to
         * Engine.due(selectedMonth, 31). The first point starts the path, and the others extend
         * it.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);float w=getWidth(),h=getHeight()-dp(20),m=dp(6);long min=Math.min(0,f.min),max=Math.max(10000,Math.max(0,f.opening));for(Long value:f.points.values())max=Math.max(max,value);float range=Math.max(1,max-min);p.setColor(AppTheme.paint(LINE));p.setStrokeWidth(dp(1));for(int i=0;i<3;i++)canvas.drawLine(m,dp(10)+(h-dp(20))*i/2f,w-m,dp(10)+i*(h-dp(20))/2f,p);Path path=new Path();long total=Math.max(1,ChronoUnit.DAYS.between(f.periodStart,Engine.due(selectedMonth,31)));int start=1;for(Map.Entry<LocalDate,Long>entry:f.points.entrySet()){float x=m+(w-m*2)*ChronoUnit.DAYS.between(f.periodStart,entry.getKey())/total;float y=h-dp(10)-(entry.getValue()-min)/range*(h-dp(20));if(start!=0){path.moveTo(x,y);start=0;}else path.lineTo(x,y);}p.setColor(AppTheme.paint(Color.rgb(119,156,87)));p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(2));canvas.drawPath(path,p);p.setStyle(Paint.Style.FILL);p.setTextSize(dp(10));p.setColor(AppTheme.paint(MUTED));canvas.drawText(f.periodStart.equals(now)?"Hoje":dlabel(f.periodStart),m,getHeight()-dp(2),p);String label=dlabel(Engine.due(selectedMonth,31));canvas.drawText(label,w-m-p.measureText(label),getHeight()-dp(2),p);}
    }
}

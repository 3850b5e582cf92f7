/*
 * Shows a purchase-entry panel, optionally prefilled from a bank notice in `event`, and previews
 * how the purchase would change the month's cash forecast before anything is stored. The
 * constructor loads a state snapshot into `initial`, builds header, scrolling body and footer, and
 * wires every input so that a change calls `update()`, which simulates the purchase on `initial`
 * and refreshes the preview. `commit()` checks the form, writes through `PurchaseStore` (skipped
 * in test mode) and hands the new state to `Host.saved`. `shutdown()` sets `stopped`, which blocks
 * later `update()` calls, and it stops animations. The body helpers append to `body` in call
 * order, so the order of construction decides what `collect` later moves into hidden boxes.
 */
package com.bravavio.financeiro;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class PurchaseView {
    /**
     * Callbacks to the owner. `close` is called by the × and "Depois" buttons, by the back key
     * when floating, after ignoring a notice and after a test run. `saved` gets the stored state
     * after a real commit, and `commit` does not call `close` itself.
     */
    public interface Host {
        void close();
        void saved(JSONObject updated);
    }

    final Context context;
    /**
     * Preview mode: the state comes from SecureStore, and commit only shows a toast and closes
     * without writing.
     */
    final boolean test;
    final Host host;
    /**
     * Optional bank notice; may be null. The code reads its `date`, `bank`, `amount` (in cents)
     * and `id` keys.
     */
    final JSONObject event;
    public final LinearLayout view;
    final TextView speech;
    final PurchaseCompanion bug;
    final EditText amount;
    final EditText name;
    final Spinner category;
    final Spinner payment;
    /**
     * Payment keys kept parallel to the payment spinner's labels: index 0 is "" for the prompt
     * row, then "account:<id>" and "card:<id>" entries in label order.
     */
    final List<String> payments = new ArrayList<>();
    final LinearLayout body;
    final CheckBox budget;
    final CheckBox included;
    final TextView detail;
    CheckBox installments;
    EditText pieces;
    LinearLayout parcelBox;
    TextView date;
    final CheckBox distinct;
    final TextView alreadyRegistered;
    final LinearLayout balance;
    final TextView previewLabel;
    final TextView preview;
    final PurchaseCompanion walker;
    final TextView error;
    final NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    final String selectedMonth;
    /**
     * State snapshot that all previews are simulated on; `commit` replaces it when a failed save
     * finds the stored state has changed.
     */
    JSONObject initial;
    /**
     * Purchase date; starts as today and can only be replaced by a valid event date or by the
     * picker.
     */
    LocalDate day = Engine.today();
    /**
     * Blocks repeated commits; reset only when a commit fails, so taps after a successful save are
     * ignored.
     */
    boolean busy = false;
    boolean stopped = false;
    /**
     * False while the preview shows the placeholder, so the next real value is set directly
     * instead of animated from a stale number.
     */
    boolean hasValue = false;
    long displayedValue;
    ValueAnimator counter;
    /**
     * Last payment|cents|date combination checked for duplicates; when it changes, the "other
     * purchase" confirmation is cleared.
     */
    String duplicateKey = "";
    DatePickerDialog picker;
    /**
     * True when the base context is not an Activity (an overlay); this enables the back-key
     * handling and the overlay window type for the date picker.
     */
    final boolean floating;
    /**
     * ARGB colours; views use them only after AppTheme.foreground or AppTheme.background has
     * adjusted them.
     */
    static final int INK = -15456993;
    static final int MUTED = -9865362;
    static final int RED = -6076363;
    static final int PINK = -135702;
    static final int FOREST = -14665429;
    static final int SOFT = -1379362;

    public PurchaseView(Context context, JSONObject event, boolean test, Host host) throws Exception {
        this(context, event, test, host, false);
    }

    /**
     * `expanded` removes the height cap applied in onMeasure.
     */
    public PurchaseView(Context baseContext, JSONObject event, boolean test,
                        Host host, boolean expanded) throws Exception {
        // The theme is configured before `AppTheme.style` is read for the wrapping context.
        AppTheme.configure(baseContext);
        floating = !(baseContext instanceof Activity);
        // Only MainActivity provides a selected month; other hosts pass null and
        // PurchaseEngine.previewMonth picks the month from today.
        String start = baseContext instanceof MainActivity
                ? ((MainActivity) baseContext).selectedMonth : null;
        selectedMonth = PurchaseEngine.previewMonth(start, Engine.today());
        this.context = new ContextThemeWrapper(baseContext, AppTheme.style(baseContext));
        this.event = event;
        this.test = test;
        this.host = host;
        // Test mode reads the saved state, or Engine.blank() when none exists, passes it through
        // Engine.copy and sets "demo" to false on the result.
        if (test) {
            String demo = SecureStore.loadState(this.context);
            initial = demo == null ? Engine.blank() : new JSONObject(demo);
            Engine.put(initial = Engine.copy(initial), "demo", false);
        } else {
            initial = PurchaseStore.state(this.context);
        }
        // An event date is accepted only if it is not after today and its year is 2020 or later,
        // the same range the date picker allows; "2019-12-31", a future date or text that fails to
        // parse keeps today.
        if (event != null) {
            try {
                LocalDate chosen = LocalDate.parse(event.optString("date"));
                if (!chosen.isAfter(Engine.today()) && chosen.getYear() >= 2020) {
                    day = chosen;
                }
            } catch (Exception ignored) {
                // A missing or invalid date keeps today's date.
            }
        }
        // Root view. Back is handled here because a floating panel has no Activity to receive it;
        // acting only on ACTION_UP closes once per press.
        view = new LinearLayout(this.context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent key) {
                if (floating && key.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && key.getAction() == KeyEvent.ACTION_UP) {
                    host.close();
                    return true;
                }
                return super.dispatchKeyEvent(key);
            }

            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // The height is always forced to EXACTLY so the weighted scroll area fills the gap
                // between header and footer. An UNSPECIFIED parent gets the screen height; unless
                // expanded, the height is capped at the smaller of 560dp and 64% of the screen.
                // Example: 2000px screen at density 3 gives min(1680, 1280) = 1280px.
                int mode = MeasureSpec.getMode(heightSpec);
                int available = mode == MeasureSpec.UNSPECIFIED
                        ? context.getResources().getDisplayMetrics().heightPixels
                        : MeasureSpec.getSize(heightSpec);
                if (!expanded) {
                    available = Math.min(available, Math.min(toPixels(560),
                            context.getResources().getDisplayMetrics().heightPixels * 64 / 100));
                }
                super.onMeasure(widthSpec,
                        MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY));
            }
        };
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackground(shape(Color.WHITE, 26));
        // Clips the children to the rounded background outline.
        view.setClipToOutline(true);
        view.setElevation(toPixels(8));

        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(toPixels(14), toPixels(12), toPixels(10), toPixels(6));
        bug = new PurchaseCompanion(context, false);
        head.addView(bug, new LinearLayout.LayoutParams(toPixels(70), toPixels(72)));
        LinearLayout titleColumn = new LinearLayout(context);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        titleColumn.setPadding(toPixels(10), toPixels(8), toPixels(8), toPixels(8));
        titleColumn.setBackground(shape(SOFT, 16));
        // Bank code from the event, or "" for manual entry; it labels the header and keys the
        // remembered payment choice.
        String bank = event == null ? "" : event.optString("bank");
        titleColumn.addView(text("BUG" + (bank.isEmpty() ? ""
                : " · " + PurchaseEngine.bankName(bank)), 10, MUTED, true));
        speech = text("O que você comprou?", 17, INK, true);
        titleColumn.addView(speech);
        if (test) titleColumn.addView(text("Prévia · nada será salvo", 10, RED, false));
        head.addView(titleColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = button("×", false, host::close);
        close.setTextSize(22);
        close.setContentDescription("Fechar e revisar depois");
        head.addView(close, new LinearLayout.LayoutParams(toPixels(48), toPixels(48)));
        view.addView(head);

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(toPixels(18), toPixels(4), toPixels(18), toPixels(8));
        // Only the body scrolls; the weight of 1 on the scroll view keeps the footer visible at
        // the bottom.
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.addView(body);
        view.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The event amount is in cents, shown with two decimals in pt-BR, so 12345 becomes
        // "123,45".
        long detected = event == null ? 0 : event.optLong("amount");
        // Each `edit` call appends its label, field and spacer to `body`, so these calls must run
        // after `body` exists and in display order.
        amount = edit("Valor total (R$)", detected > 0
                ? String.format(new Locale("pt", "BR"), "%.2f", detected / 100.0) : "", true);
        amount.setTextSize(24);
        amount.setContentDescription(detected > 0
                ? "Valor total sugerido pelo banco. Você pode corrigir."
                : "Valor total da compra em reais");
        name = edit("", "", false);
        name.setHint("Ex.: almoço, mercado…");
        name.setContentDescription("Descrição da compra");
        // Row 0 is the "Categoria" prompt; row i+1 shows CATEGORIES[i] with the icon at the same
        // position, which is why `category()` subtracts 1.
        category = new Spinner(context, Spinner.MODE_DIALOG);
        List<String> categoryLabels = new ArrayList<>();
        categoryLabels.add("Categoria");
        String[] categoryIcons = {"🍽  ", "🚗  ", "🎟  ", "🛍  ", "🏠  ",
                "📚  ", "💚  ", "🛠  ", "🔁  ", "•  "};
        for (int i = 0; i < PurchaseEngine.CATEGORIES.length; i++) {
            categoryLabels.add(categoryIcons[i] + PurchaseEngine.CATEGORIES[i]);
        }
        category.setAdapter(adapter(categoryLabels));
        category.setContentDescription("Categoria da compra");
        dropdown(category);
        gap(7);
        // Labels and `payments` are filled together so that a spinner position indexes the right
        // key; reserve accounts are left out, and cards follow accounts.
        payment = new Spinner(context, Spinner.MODE_DIALOG);
        List<String> paymentLabels = new ArrayList<>();
        paymentLabels.add("Como você pagou?");
        payments.add("");
        for (JSONObject account : Engine.rows(initial, "accounts")) {
            if (!account.optBoolean("reserve")) {
                paymentLabels.add("🏦  Débito / Pix · " + account.optString("name"));
                payments.add("account:" + account.optString("id"));
            }
        }
        for (JSONObject card : Engine.rows(initial, "cards")) {
            paymentLabels.add("💳  Crédito · " + card.optString("name"));
            payments.add("card:" + card.optString("id"));
        }
        payment.setAdapter(adapter(paymentLabels));
        payment.setContentDescription("Conta ou cartão usado no pagamento");
        dropdown(payment);
        gap(5);
        // The payment used last time for this bank (or "manual") is read from the "capture"
        // preferences, which `commit` writes.
        String previous = context.getSharedPreferences("capture", Context.MODE_PRIVATE)
                .getString("payment_" + (bank.isEmpty() ? "manual" : bank), "");
        // indexOf gives -1 for a key not in the list and 0 for "", and both leave the spinner on
        // the prompt row.
        int suggested = payments.indexOf(
                PurchaseEngine.suggestedPayment(initial, event, previous));
        if (suggested > 0) payment.setSelection(suggested);

        // Row shared by the "Parcelar" checkbox and the "Opções e detalhes" toggle added later.
        LinearLayout line = new LinearLayout(context);
        line.setGravity(Gravity.CENTER_VERTICAL);
        installments = new CheckBox(context);
        installments.setText("Parcelar");
        installments.setTextSize(12);
        installments.setTextColor(AppTheme.foreground(INK));
        installments.setMinHeight(toPixels(48));
        line.addView(installments, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        body.addView(line);
        // Everything appended from here until `collect(parcelIndex)` (pieces label, field, spacer,
        // hint and gap) moves into `parcelBox`, which `update` shows only for a card purchase
        // split into instalments.
        int parcelIndex = body.getChildCount();
        pieces = edit("Quantidade de parcelas", "2", true);
        body.addView(text("O valor acima é o total da compra.", 10, MUTED, false));
        gap(6);
        body.addView(parcelBox = collect(parcelIndex));
        parcelBox.setVisibility(View.GONE);
        // Everything from the date label up to the ignore button moves into the `extras` box
        // below, including the `detail` text, so that text stays hidden until "Opções e detalhes"
        // is opened.
        int noticeIndex = body.getChildCount();
        label("Data da compra");
        // The date picker months are 0-based, hence `mo + 1` here and `getMonthValue() - 1` when
        // opening. The range runs from 2020-01-01 at local midnight to now.
        body.addView(date = button(day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), false, () -> {
            picker = new DatePickerDialog(this.context, (p, y, mo, d) -> {
                day = LocalDate.of(y, mo + 1, d);
                date.setText(day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                update();
            }, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            picker.getDatePicker().setMinDate(LocalDate.of(2020, 1, 1)
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant().toEpochMilli());
            // A floating panel has no Activity window, so the dialog is raised as an application
            // overlay.
            if (floating) picker.getWindow().setType(
                    android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            ScreenPrivacy.apply(this.context, picker.getWindow());
            picker.show();
        }));
        gap(6);
        budget = new CheckBox(this.context);
        budget.setText("Contar na meta opcional de gastos");
        budget.setTextSize(12);
        budget.setTextColor(AppTheme.foreground(INK));
        budget.setChecked(true);
        // The checkbox stays checked, and so still counts toward the goal, even when hidden
        // because no spending goal exists.
        if (!Monthly.goal(initial)) budget.setVisibility(View.GONE);
        body.addView(budget);
        included = new CheckBox(context);
        included.setText("O saldo já considera esta compra");
        included.setTextSize(12);
        included.setTextColor(AppTheme.foreground(INK));
        body.addView(included);
        gap(6);
        detail = text("", 11, MUTED, false);
        body.addView(detail);
        gap(8);
        body.addView(text("No crédito, o caixa muda ao pagar a fatura. Parcelas entram em "
                + "cada vencimento. Para uma conta fixa cadastrada, use Dar baixa.",
                10, MUTED, false));
        // Ignoring a notice only makes sense for a real event; a storage failure shows an error
        // and keeps the panel open.
        if (event != null && !test) {
            gap(8);
            body.addView(button("Ignorar este aviso", false, () -> {
                try {
                    PurchaseStore.ignore(this.context, event.optString("id"));
                    host.close();
                } catch (Exception erro) {
                    showError("Não foi possível ignorar. Tente novamente.");
                }
            }));
        }

        LinearLayout extras = collect(noticeIndex);
        extras.setVisibility(View.GONE);
        body.addView(extras);
        // The toggle lives in the top `line` row, so it stays visible while `extras` is collapsed.
        TextView more = button("Opções e detalhes  ⌄", false, () -> {
            extras.setVisibility(extras.getVisibility() == View.GONE
                    ? View.VISIBLE : View.GONE);
            bug.react(4, 80);
        });
        more.setTextSize(11);
        line.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(48)));
        // These two are added after `extras`, so they stay outside the collapsed box; they stay
        // hidden until `update` finds an imported entry that matches.
        distinct = new CheckBox(this.context);
        distinct.setText("Conferi o extrato: esta é OUTRA compra");
        distinct.setTextSize(12);
        body.addView(distinct);
        // Closes the panel in every case, but marks the notice as ignored only for a real event
        // outside test mode.
        alreadyRegistered = button("Já registrei · fechar aviso", false, () -> {
            try {
                if (event != null && !test) {
                    PurchaseStore.ignore(this.context, event.optString("id"));
                }
                host.close();
            } catch (Exception erro) {
                showError("Não foi possível fechar o aviso.");
            }
        });
        body.addView(alreadyRegistered);
        distinct.setVisibility(View.GONE);
        alreadyRegistered.setVisibility(View.GONE);

        // The footer sits outside the scroll view, so the preview and the action buttons are
        // always visible.
        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(toPixels(16), toPixels(8), toPixels(16), toPixels(12));
        balance = new LinearLayout(context);
        balance.setGravity(Gravity.CENTER_VERTICAL);
        balance.setPadding(toPixels(12), toPixels(7), toPixels(8), toPixels(7));
        balance.setBackground(shape(SOFT, 16));
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(LinearLayout.VERTICAL);
        previewLabel = text("Seu mês após confirmar", 10, MUTED, true);
        value.addView(previewLabel);
        preview = text("R$ —", 25, INK, true);
        preview.setSingleLine(true);
        // Large balances shrink from 25sp down to 18sp in 1sp steps instead of wrapping, since the
        // line is single.
        preview.setAutoSizeTextTypeUniformWithConfiguration(18, 25, 1, 2);
        value.addView(preview);
        balance.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        walker = new PurchaseCompanion(context, true);
        balance.addView(walker, new LinearLayout.LayoutParams(
                toPixels(92), toPixels(34)));
        footer.addView(balance);
        error = text("", 11, RED, false);
        error.setVisibility(View.GONE);
        // A polite live region makes accessibility services announce new error text.
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(error);
        TextView status = text(test ? "Só um teste · seu dinheiro não muda"
                : "Prévia · só muda ao confirmar", 9, MUTED, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, toPixels(4), 0, toPixels(5));
        footer.addView(status);
        LinearLayout actions = new LinearLayout(context);
        actions.addView(button("Depois", false, host::close),
                new LinearLayout.LayoutParams(0, toPixels(48), 1f));
        actions.addView(new View(context), new LinearLayout.LayoutParams(toPixels(8), 1));
        actions.addView(button(test ? "Concluir teste" : "Confirmar compra", true, this::commit),
                new LinearLayout.LayoutParams(0, toPixels(48), 2f));
        footer.addView(actions);
        view.addView(footer);

        // Focusing a field changes the speech line and both companions' mood.
        amount.setOnFocusChangeListener((v, focused) -> {
            if (focused) react(2, "Quanto custou?");
        });
        name.setOnFocusChangeListener((v, focused) -> {
            if (focused) react(1, "Me conta o que foi!");
        });
        pieces.setOnFocusChangeListener((v, focused) -> {
            if (focused) react(4, "Em quantas parcelas?");
        });
        installments.setOnCheckedChangeListener((v, checked) -> {
            react(4, checked ? "Vamos dividir por mês!" : "Como ficou seu mês?");
            update();
        });
        // Amount and pieces feed the projection, so they trigger `update`; the description only
        // animates, because the preview does not use it.
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {
                bug.react(amount.hasFocus() ? 2 : 4, 80);
                walker.react(2, 80);
                update();
            }
            public void afterTextChanged(Editable s) {}
        };
        amount.addTextChangedListener(watcher);
        pieces.addTextChangedListener(watcher);
        name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {
                bug.react(1, 80);
                walker.react(1, 80);
            }
            public void afterTextChanged(Editable s) {}
        });
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                if (i > 0) react(3, "Já estou de olho no seu mês!");
                update();
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        payment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) { update(); }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        budget.setOnCheckedChangeListener((v, checked) -> update());
        included.setOnCheckedChangeListener((v, checked) -> update());
        // The root must be focusable to receive key events, otherwise the back-key override never
        // runs.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The first call sets visibility and the placeholder or the prefilled projection.
        update();
    }

    /**
     * Moves every `body` child from index `start` to the end into a new vertical box, keeping
     * their order. It always removes at `start` because each removal shifts the following children
     * down.
     */
    LinearLayout collect(int start) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        while (body.getChildCount() > start) {
            View child = body.getChildAt(start);
            body.removeViewAt(start);
            box.addView(child);
        }
        return box;
    }

    /**
     * Wraps a spinner in a rounded 48dp frame and appends the frame to `body`.
     */
    void dropdown(Spinner spinner) {
        LinearLayout frame = new LinearLayout(context);
        frame.setBackground(shape(Color.WHITE, 12));
        frame.setPadding(toPixels(4), 0, toPixels(3), 0);
        frame.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPixels(48)));
        body.addView(frame);
    }

    /**
     * The closed spinner row is restyled as a single ellipsized line so long account names don't
     * grow the row; dropdown rows keep the platform layout.
     */
    ArrayAdapter<String> adapter(List<String> labels) {
        ArrayAdapter<String> result = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int position, View reusable, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, reusable, parent);
                row.setTextSize(13);
                row.setTextColor(AppTheme.foreground(INK));
                row.setSingleLine(true);
                row.setEllipsize(TextUtils.TruncateAt.END);
                return row;
            }
        };
        result.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return result;
    }

    /**
     * Converts dp to pixels with rounding: 8dp at density 2.75 gives 22.0 + 0.5, truncated to 22.
     */
    int toPixels(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + .5f);
    }
    /**
     * Cents to pt-BR currency, e.g. 12345 gives 123,45 reais.
     */
    String money(long cents) { return currency.format(cents / 100.0); }
    /**
     * Rounded background with a 1dp border in the theme's line colour; the fill colour passes
     * through AppTheme.background.
     */
    GradientDrawable shape(int color, int radius) {
        GradientDrawable back = new GradientDrawable();
        back.setColor(AppTheme.background(color));
        back.setCornerRadius(toPixels(radius));
        back.setStroke(toPixels(1), AppTheme.palette.line);
        return back;
    }
    TextView text(String value, int size, int color, boolean bold) {
        TextView result = new TextView(context);
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(AppTheme.foreground(color));
        result.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        result.setLineSpacing(toPixels(2), 1f);
        return result;
    }
    /**
     * Vertical spacer of the given height in dp, appended to `body`.
     */
    void gap(int value) {
        View separator = new View(context);
        body.addView(separator, new LinearLayout.LayoutParams(1, toPixels(value)));
    }
    void label(String value) {
        body.addView(text(value, 11, MUTED, false));
        gap(4);
    }
    /**
     * An empty title adds no label and leaves an empty hint. Numeric fields accept up to 18
     * characters, text fields up to 200.
     */
    EditText edit(String title, String value, boolean numeric) {
        if (!title.isEmpty()) label(title);
        EditText result = new EditText(context);
        result.setSingleLine(true);
        result.setTextSize(15);
        result.setPadding(toPixels(12), toPixels(8), toPixels(12), toPixels(8));
        result.setTextColor(AppTheme.foreground(INK));
        result.setBackground(shape(Color.WHITE, 12));
        result.setText(value);
        result.setHint(title);
        result.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        result.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numeric ? 18 : 200)});
        body.addView(result, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPixels(50)));
        gap(8);
        return result;
    }
    /**
     * Buttons are styled TextViews; a primary button gets the FOREST fill and the theme's
     * on-primary text colour.
     */
    TextView button(String value, boolean primary, Runnable action) {
        TextView result = text(value, 12, primary ? AppTheme.onPrimary() : INK, true);
        result.setGravity(Gravity.CENTER);
        result.setPadding(toPixels(10), toPixels(10), toPixels(10), toPixels(10));
        result.setMinHeight(toPixels(48));
        result.setBackground(shape(primary ? FOREST : Color.WHITE, 14));
        result.setOnClickListener(v -> action.run());
        result.setFocusable(true);
        return result;
    }
    /**
     * Sets the speech line and gives both companions the same mood.
     */
    void react(int mood, String message) {
        speech.setText(message);
        bug.react(mood, 80);
        walker.react(mood, 80);
    }
    /**
     * Also replaces the speech prompt; `update` hides the error again on the next successful
     * preview.
     */
    void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
        speech.setText("Vamos conferir isso?");
        bug.react(0, 60);
    }
    /**
     * Any running count is cancelled first so two animators don't write to `preview` at once. The
     * value is set directly for the first value, a detached view, disabled motion or an unchanged
     * target. Otherwise it counts over 220 ms: from 10000 to 8000 at fraction 0.5 it shows 9000
     * cents.
     */
    void animateValue(long target) {
        if (counter != null) {
            counter.cancel();
            counter = null;
        }
        if (!hasValue || !view.isAttachedToWindow()
                || !PurchaseCompanion.motion(context) || displayedValue == target) {
            hasValue = true;
            displayedValue = target;
            preview.setText(money(target));
            return;
        }
        long start = displayedValue;
        counter = ValueAnimator.ofFloat(0, 1);
        counter.setDuration(220);
        counter.addUpdateListener(value -> {
            displayedValue = start + Math.round((double) (target - start)
                    * ((float) value.getAnimatedValue()));
            preview.setText(money(displayedValue));
        });
        counter.start();
    }
    /**
     * A spinner with nothing selected reports -1, which maps to "".
     */
    String payment() {
        int index = payment.getSelectedItemPosition();
        return index >= 0 && index < payments.size() ? payments.get(index) : "";
    }
    /**
     * The prompt row, or no selection, falls back to "Outros"; `commit` rejects the prompt row
     * separately.
     */
    String category() {
        int index = category.getSelectedItemPosition();
        return index > 0 ? PurchaseEngine.CATEGORIES[index - 1] : "Outros";
    }
    /**
     * Accepts 2 to 120. Bad text or an out-of-range number both become an IllegalArgumentException
     * carrying the user message, which `commit` shows and `update` turns into the placeholder.
     */
    int pieces() {
        try {
            int value = Integer.parseInt(pieces.getText().toString());
            if (value < 2 || value > 120) throw new Exception();
            return value;
        } catch (Exception error) {
            throw new IllegalArgumentException("Informe de 2 a 120 parcelas.");
        }
    }

    /**
     * The `preview == null` test covers listener calls that fire before construction finishes;
     * `stopped` ignores calls after shutdown.
     */
    void update() {
        if (preview == null || stopped) return;
        try {
            boolean debit = payment().startsWith("account:");
            boolean card = payment().startsWith("card:");
            // Visibility is set before validation, so the debit and card options follow the
            // payment choice even while the amount is invalid.
            included.setVisibility(debit ? View.VISIBLE : View.GONE);
            installments.setVisibility(card ? View.VISIBLE : View.GONE);
            boolean split = card && installments.isChecked();
            parcelBox.setVisibility(split ? View.VISIBLE : View.GONE);
            long cents = Engine.cents(amount.getText().toString());
            // A missing amount or payment jumps to the catch block, which shows the placeholder.
            if (cents <= 0 || payment().isEmpty()) throw new IllegalArgumentException();
            // A non-empty list of matching imported entries for this payment, amount and date
            // brings up the duplicate controls.
            boolean unique = BankAutomation.importedMatches(initial, payment(), cents, day).isEmpty();
            String reviewKey = payment() + "|" + cents + "|" + day;
            // A new combination clears an earlier "this is another purchase" confirmation, so the
            // confirmation never carries over to different values.
            if (!reviewKey.equals(duplicateKey)) {
                distinct.setChecked(false);
                duplicateKey = reviewKey;
            }
            distinct.setVisibility(unique ? View.GONE : View.VISIBLE);
            alreadyRegistered.setVisibility(unique ? View.GONE : View.VISIBLE);
            String month = selectedMonth;
            String explanation = "Compra: " + money(cents);
            // For a card, the preview month becomes the card's invoice month for the purchase date
            // rather than `selectedMonth`.
            if (card) {
                String id = payment().substring("card:".length());
                JSONObject cardRule = Engine.find(initial, "cards", id);
                month = Engine.invoiceMonth(cardRule, day);
                explanation += " · fatura de " + month;
            }
            JSONObject simulated;
            // A split purchase is simulated through Planning.purchase with the instalment count,
            // and the explanation is replaced. Only a debit purchase can pass "already included in
            // the balance".
            if (split) {
                String id = payment().substring("card:".length());
                simulated = Planning.purchase(initial, null, "Prévia", cents,
                        category(), id, day, pieces(), budget.isChecked(), Engine.today());
                month = Engine.invoiceMonth(Engine.find(initial, "cards", id), day);
                explanation = "Total: " + money(cents) + " em "
                        + pieces() + " parcelas. Primeira em " + month
                        + ". Cada parcela entra no seu vencimento.";
            } else {
                simulated = PurchaseEngine.apply(initial, null, "Prévia", cents,
                        category(), payment(), day, budget.isChecked(),
                        debit && included.isChecked(), false, Engine.today());
            }
            // Both references use the active month computed from `initial`, so before and after
            // are measured against the same period.
            ForecastReference.Result before = FinancialCycle.reference(initial,
                    FinancialCycle.activeMonth(initial, Engine.today()), Engine.today());
            ForecastReference.Result after = FinancialCycle.reference(simulated,
                    FinancialCycle.activeMonth(initial, Engine.today()), Engine.today());
            Engine.Forecast old = before.forecast;
            Engine.Forecast now = after.forecast;
            error.setVisibility(View.GONE);
            previewLabel.setText("Após confirmar · até "
                    + after.date.format(DateTimeFormatter.ofPattern("dd/MM")));
            // A negative end balance switches the text colour and the card to their warning
            // variants, and the walker's mood drops from 90 to 35.
            preview.setTextColor(AppTheme.foreground(now.end < 0 ? RED : INK));
            balance.setBackground(shape(now.end < 0 ? PINK : SOFT, 16));
            animateValue(now.end);
            walker.react(2, now.end < 0 ? 35 : 90);
            String text = "Antes: " + money(old.end) + "\n" + explanation
                    + "\nA receber: " + money(now.expected)
                    + " · a pagar: " + money(now.committed);
            // When the affected invoice month sorts after `selectedMonth`, the text is rebuilt to
            // add that month's projected end balance.
            if (month.compareTo(selectedMonth) > 0) {
                Engine.Forecast future = CashProjection.forecast(simulated, month, Engine.today());
                text = "Até " + after.date.format(DateTimeFormatter.ofPattern("dd/MM"))
                        + ": " + money(now.end) + "\n"
                        + "Fatura em " + month + ": " + money(future.end)
                        + " após confirmar.\n" + explanation;
            }
            if (after.custom()) {
                text += "\nFim do mês: " + money(after.monthly.end);
            }
            // A date change in the reference means the new invoice moves the forecast horizon.
            if (!before.date.equals(after.date)) {
                text += "\nA nova fatura muda a data para "
                        + after.date.format(DateTimeFormatter.ofPattern("dd/MM")) + ".";
            }
            if (Monthly.goal(initial)) text += "\nMeta opcional restante: "
                    + money(now.remaining);
            if (now.shortfallDate != null) text += "\nPode faltar caixa antes de uma entrada.";
            if (debit && included.isChecked()) {
                text += "\nCompra já incluída no saldo; caixa preservado.";
            }
            detail.setText(text);
        } catch (Exception ignored) {
            if (counter != null) {
                counter.cancel();
                counter = null;
            }
            hasValue = false;
            preview.setText("R$ —");
            preview.setTextColor(AppTheme.foreground(INK));
            previewLabel.setText("Seu mês após confirmar");
            balance.setBackground(shape(SOFT, 16));
            detail.setText("Informe valor, pagamento e parcelas para ver a projeção.");
            distinct.setVisibility(View.GONE);
            alreadyRegistered.setVisibility(View.GONE);
        }
    }

    /**
     * Sets `stopped` first so listener callbacks after teardown do nothing, then cancels the
     * count, stops the companions and dismisses an open picker.
     */
    public void shutdown() {
        stopped = true;
        if (counter != null) counter.cancel();
        bug.stop();
        walker.stop();
        if (picker != null) picker.dismiss();
    }

    /**
     * Category is required only here, not in `update`. The `busy` check and the lock check run
     * before the test-mode exit.
     */
    void commit() {
        if (busy) return;
        try {
            KeyguardManager keyguard = (KeyguardManager)
                    context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguard.isKeyguardLocked()) {
                throw new IllegalArgumentException("Desbloqueie o celular antes de registrar.");
            }
            if (category.getSelectedItemPosition() == 0) {
                throw new IllegalArgumentException("Escolha a categoria da compra.");
            }
            if (test) {
                Toast.makeText(context,
                        "Teste concluído. Nenhum gasto foi salvo.",
                        Toast.LENGTH_LONG).show();
                host.close();
                return;
            }
            // `busy` is set only for real saves, after validation has passed, and stays true on
            // success.
            busy = true;
            // The digest of the reviewed snapshot is passed to the store along with the purchase.
            String reviewed = UndoEngine.digest(initial);
            JSONObject updated;
            if (payment().startsWith("card:") && installments.isChecked()) {
                updated = PurchaseStore.installments(context,
                        event == null ? null : event.optString("id"), name.getText().toString(),
                        Engine.cents(amount.getText().toString()), category(),
                        payment().substring("card:".length()), day, pieces(),
                        budget.isChecked(), reviewed);
            } else {
                updated = PurchaseStore.record(context,
                        event == null ? null : event.optString("id"), name.getText().toString(),
                        Engine.cents(amount.getText().toString()), category(), payment(),
                        day, budget.isChecked(),
                        payment().startsWith("account:") && included.isChecked(),
                        distinct.isChecked(), reviewed);
            }
            // Manual entries and events without a bank both store their payment under
            // "payment_manual", which the constructor reads back as the suggestion.
            String bankCode = event == null ? "manual" : event.optString("bank", "manual");
            String month = PurchaseEngine.affectedMonth(updated, payment(), day, Engine.today());
            // The estimate is the drop in the affected month's end balance: 50000 before and 42000
            // after gives 8000, shown as "previsão reduzida em" 80,00 reais; zero or less reads as
            // already counted in the balance.
            long before = CashProjection.forecast(initial, month, Engine.today()).end;
            long after = CashProjection.forecast(updated, month, Engine.today()).end;
            long estimate = before - after;
            context.getSharedPreferences("capture", Context.MODE_PRIVATE).edit()
                    .putString("payment_" + bankCode, payment())
                    .putString("last_purchase_month", month)
                    .putString("last_purchase_kind",
                            payment().startsWith("card:") ? "card" : "cash")
                    .putLong("last_purchase_delta", estimate)
                    .putLong("last_purchase_time", System.currentTimeMillis())
                    .apply();
            host.saved(updated);
            String impact = estimate > 0 ? "previsão reduzida em " + money(estimate)
                    : "já considerada no saldo";
            Toast.makeText(context,
                    "Compra registrada · " + impact, Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            busy = false;
            try {
                if (!test) {
                    JSONObject current = PurchaseStore.state(context);
                    if (!UndoEngine.digest(current).equals(UndoEngine.digest(initial))) {
                        initial = current;
                        update();
                    }
                }
            } catch (Exception ignored) {
                // The original preview remains visible if storage cannot be reloaded.
            }
            showError(error.getMessage() == null ? "Não foi possível salvar. Confira os campos."
                    : error.getMessage());
        }
    }
}

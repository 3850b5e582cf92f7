/*
 * Runs a step-by-step setup wizard whose whole state lives in one JSON draft: the current step, an
 * optional sub-form being edited with its typed values, the entries collected so far and a guide
 * index. The draft is written to the secure store under SLOT, either 400 ms after the last edit or
 * at once on navigation. show() rebuilds the whole screen from the draft. An open sub-form wins
 * over the step page; otherwise step 0 is the profile, steps 1–6 list one collection each, step 7
 * reviews a forecast and step 8 offers the connection choice or its guide. saveEntry() builds each
 * record on a copy of the draft, runs Onboarding.preview on it and only then swaps the copy in.
 * finish() hands the draft to SecureStore.completeSetup, stops further saves and returns control
 * to the main activity.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds one wizard session for one activity; show() reads every page from the draft, so redraw()
 * after a draft change is enough to refresh it.
 */
final class OnboardingScreens {
  /**
   * Secure-store key of the in-progress draft; flush writes it, and discard and the recovery
   * screen delete it.
   */
  static final String SLOT = "setup_draft";
  /**
   * Address of the external guide, linked from every guide page.
   */
  static final String GUIDE = "https://docs.pluggy.ai/pt/docs/guides/meu-pluggy-personal-use";
  /**
   * Indexed directly by step(), so it has one title per step 0..8; a step outside that range would
   * throw in show().
   */
  static final String[] TITLES = {
    "Vamos nos conhecer?",
    "O que você recebe?",
    "Tem renda extra?",
    "Quanto tem hoje?",
    "Quais são seus cartões?",
    "Contas e assinaturas",
    "Já tem compras parceladas?",
    "Seu mês está no radar",
    "Quer automatizar?"
  };
  /**
   * Mascot lines, indexed the same way as TITLES.
   */
  static final String[] SPEECH = {
    "Vou preparar seu Bravavio, um passo por vez.",
    "Cadastre cada entrada e a data em que ela chega.",
    "Vendas, comissões ou um trabalho por fora também contam.",
    "Informe o saldo de hoje. O que já recebeu já está aqui.",
    "O limite é crédito. A fatura é o que falta pagar.",
    "Vou separar contas e assinaturas para não repetir a fatura.",
    "Eu distribuo as parcelas restantes nos próximos meses.",
    "Confira sua primeira previsão antes de entrar.",
    "Você escolhe: bancos conectados ou acompanhamento manual."
  };

  final MainActivity activity;
  /**
   * Main-looper handler, so the debounced save runs on the UI thread like the listeners that queue
   * it.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Persisted draft. saveEntry and tile removal replace this reference only after preview succeeds
   * on a copy, so a failed edit leaves the previous draft in place.
   */
  JSONObject draft;
  /**
   * Remembers a failed write so the warning toast appears once per run of failures, not on every
   * keystroke.
   */
  boolean saveError;
  /**
   * Set by discard and finish; afterwards flush stops writing, so a late debounced save cannot
   * bring back a deleted or completed draft.
   */
  boolean stopped;
  /**
   * Current root view; setting it to null forces show() to rebuild instead of returning early.
   */
  LinearLayout screen;
  LinearLayout body;
  LinearLayout footer;
  LinearLayout mascotHolder;
  /**
   * Mascot from the most recent companion() call; field listeners call its write() while the user
   * types.
   */
  OnboardingBug bug;
  /**
   * Form built by the latest profile() or entry(); saveEntry and selectedDate read their values
   * from it.
   */
  MainActivity.Form form;

  /**
   * A saved draft is parsed first, so malformed JSON throws a JSONException before the size and
   * validity checks run. A draft over 2,000,000 characters, or one rejected by
   * Onboarding.validDraft, throws with a user-facing message.
   */
  OnboardingScreens(MainActivity activity) throws Exception {
    this.activity = activity;
    String saved = SecureStore.read(activity, SLOT);
    draft = saved == null ? Onboarding.blankDraft(activity.state) : new JSONObject(saved);
    if (saved != null && (saved.length() > 2000000 || !Onboarding.validDraft(draft, activity.state)))
      throw new Exception("Não foi possível abrir a configuração em andamento.");
    JSONObject identity = SetupLogin.identity(activity);
    // A verified identity at step 0 pre-fills name, email and phone from the plan profile and
    // skips to step 1. Nothing is written here; the change is stored at the next flush.
    if (identity != null && "verified".equals(identity.optString("mode")) && step() == 0) {
      JSONObject profile = Plans.status(activity).optJSONObject("profile");
      if (profile != null) {
        for (String field : Arrays.asList("name", "email", "phone")) Engine.put(draft, field, profile.optString(field));
        Engine.put(draft, "step", 1);
      }
    }
  }

  /**
   * A draft without "step" counts as step 0.
   */
  int step() { return draft.optInt("step"); }
  /**
   * Debounce: each call cancels the pending save and schedules a new one, so five quick keystrokes
   * cause a single write 400 ms after the last one.
   */
  void queue() { handler.removeCallbacks(saveDraft); handler.postDelayed(saveDraft, 400); }
  /**
   * Kept as one Runnable instance so removeCallbacks in queue, flush, discard, finish and recovery
   * can cancel exactly this task.
   */
  final Runnable saveDraft = this::flush;

  /**
   * Returns true when the draft is stored, and also when the session is stopped, so callers may
   * proceed. Returns false after a failed write, and callers then keep the current screen.
   */
  boolean flush() {
    handler.removeCallbacks(saveDraft);
    if (stopped) return true;
    try {
      SecureStore.write(activity, SLOT, draft.toString());
      saveError = false;
      return true;
    } catch (Exception ignored) {
      if (!saveError) activity.toast("Não foi possível salvar esta etapa. Tente novamente antes de sair.");
      saveError = true;
      return false;
    }
  }

  /**
   * Stops first so no pending or later flush can rewrite the slot after it is removed.
   */
  void discard() { stopped = true; handler.removeCallbacks(saveDraft); SecureStore.remove(activity, SLOT); }
  /**
   * Clearing screen defeats the early return in show(), which would otherwise skip rebuilding an
   * attached root.
   */
  void redraw() { screen = null; show(); }
  /**
   * Leaving any guide page (-1) is part of every step change. The redraw happens only if the save
   * worked, so on a write failure the user stays on the page they were on.
   */
  void go(int target) { Engine.put(draft, "step", target); Engine.put(draft, "guide", -1); if (flush()) redraw(); }

  /**
   * Back closes the innermost layer first. An open sub-form is discarded, then the guide steps
   * back (guide 0 becomes -1, which shows the connection page again), then the wizard moves to the
   * previous step. At step 0 it saves and closes the activity.
   */
  void back() {
    if (!Engine.map(draft, "form").optString("type").isEmpty()) { Engine.put(draft, "form", new JSONObject()); flush(); redraw(); }
    else if (draft.optInt("guide", -1) >= 0) { Engine.put(draft, "guide", draft.optInt("guide", -1) - 1); flush(); redraw(); }
    else if (step() > 0) go(step() - 1);
    else { flush(); activity.finish(); }
  }

  void show() {
    // Skips the rebuild when this wizard's screen is already the attached root, so repeated calls
    // do not lose focus or typed text.
    if (screen != null && screen == activity.root && screen.isAttachedToWindow()) return;
    screen = activity.col();
    activity.root = screen;
    screen.setBackgroundColor(AppTheme.background(MainActivity.BG));
    // On API 30 and above the bottom padding is the larger of the system bars and the keyboard.
    // With a 48 px bar and a 300 px keyboard the padding becomes 300, which keeps the footer
    // buttons above the keyboard.
    screen.setOnApplyWindowInsetsListener((v, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
      } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    activity.setContentView(screen);
    // Asks for insets again so the listener runs for this freshly set content view.
    screen.requestApplyInsets();

    LinearLayout top = activity.row();
    top.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(8));
    ImageView brand = new ImageView(activity);
    brand.setImageResource(R.drawable.brand_icon);
    BrandIcon.round(brand);
    top.addView(brand, new LinearLayout.LayoutParams(activity.dp(36), activity.dp(36)));
    TextView name = activity.text("Bravavio", 16, MainActivity.INK, true);
    name.setPadding(activity.dp(10), 0, 0, 0);
    top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Capped at 8: step 7 and step 8 both read "8 de 8", because the counter shows step()+1 and a
    // ninth page is not counted.
    top.addView(activity.text("Etapa " + Math.min(8, step() + 1) + " de 8", 11, MainActivity.MUTED, false));
    screen.addView(top);

    LinearLayout progress = activity.row();
    progress.setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(6));
    // Eight bars, filled up to index step(); on steps 7 and 8 all of them are filled.
    for (int i = 0; i < 8; i++) {
      View segment = new View(activity);
      segment.setBackground(activity.bg(i <= step() ? MainActivity.FOREST : MainActivity.LINE, 4));
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, activity.dp(4), 1);
      if (i > 0) p.leftMargin = activity.dp(4);
      progress.addView(segment, p);
    }
    screen.addView(progress);

    mascotHolder = activity.col();
    mascotHolder.setPadding(activity.dp(20), 0, activity.dp(20), 0);
    screen.addView(mascotHolder);

    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    body = activity.col();
    body.setPadding(activity.dp(20), activity.dp(6), activity.dp(20), activity.dp(20));
    scroll.addView(body);
    // Weight 1 with zero height lets the scroll area take the remaining space, so the footer stays
    // pinned below it.
    screen.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    footer = activity.row();
    footer.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(12));
    footer.setBackgroundColor(AppTheme.background(MainActivity.BG));
    screen.addView(footer);
    AppTheme.version(activity, screen);

    JSONObject current = Engine.map(draft, "form");
    // An open sub-form replaces the step page entirely, so a restart in the middle of an edit
    // reopens that edit.
    if (!current.optString("type").isEmpty()) { entry(current.optString("type"), current.optJSONObject("original")); return; }
    // Guide pages exist only on step 8 and only while the guide index is 0 or higher.
    if (step() == 8 && draft.optInt("guide", -1) >= 0) { guide(); return; }
    // The mascot dances only on the final step.
    companion(step() == 8, SPEECH[step()]);
    activity.space(body, 8);
    activity.addText(body, TITLES[step()], 24, MainActivity.INK, true);
    activity.space(body, 18);
    if (step() == 0) profile();
    else if (step() < 7) list();
    else if (step() == 7) review();
    else connection();
  }

  /**
   * Replaces bug each time, so write() calls always reach the mascot on the current screen.
   */
  void companion(boolean dancing, String text) {
    LinearLayout row = activity.row();
    bug = new OnboardingBug(activity, dancing);
    row.addView(bug, new LinearLayout.LayoutParams(activity.dp(96), activity.dp(96)));
    row.addView(activity.text(text, 13, MainActivity.INK, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    mascotHolder.addView(row);
  }

  /**
   * Shared footer: a back button sized to its text, plus a primary button that takes the rest of
   * the row.
   */
  void buttons(String primary, Runnable next) {
    footer.addView(activity.button("‹ Voltar", false, this::back), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    p.leftMargin = activity.dp(10);
    footer.addView(activity.button(primary, true, next), p);
  }

  /**
   * Profile fields write straight into the draft's top-level name, email and phone, not into
   * form.values. Each keystroke updates the draft, nudges the mascot and queues a save.
   */
  void profile() {
    form = activity.new Form();
    form.body.setPadding(0, 0, 0, 0);
    form.e("name", "Seu nome", draft.optString("name"), false).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    form.e("email", "E-mail", draft.optString("email"), false).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    form.e("phone", "Celular com DDD", draft.optString("phone"), false).setInputType(InputType.TYPE_CLASS_PHONE);
    body.addView(form.body);
    JSONObject identity = SetupLogin.identity(activity);
    String note = identity != null && "google".equals(identity.optString("mode"))
      ? "Conta Google conectada. Aqui você define seu perfil neste aparelho."
      : "Seu perfil fica protegido neste aparelho. O e-mail é usado como contato.";
    activity.addText(body, note, 11, MainActivity.MUTED, false);
    for (String key : Arrays.asList("name", "email", "phone")) {
      EditText field = form.fields.get(key);
      field.addTextChangedListener(watch(() -> { Engine.put(draft, key, field.getText().toString()); if (bug != null) bug.write(); queue(); }));
    }
    activity.space(body, 12);
    // Saves the draft before leaving for the document picker, opened here with request code 102.
    body.addView(activity.link("Já usa o Bravavio? Importar backup  ›", () -> {
      flush();
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.setType("*/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      activity.startActivityForResult(intent, 102);
    }));
    // The result of Onboarding.profile is not used. Any exception it throws is shown by safe() as
    // a toast and stops the move to step 1.
    buttons("Continuar", () -> safe(() -> {
      Onboarding.profile(draft.optString("name"), draft.optString("email"), draft.optString("phone"));
      go(1);
    }));
  }

  /**
   * Steps 1 and 2 share the incomes collection and are told apart by matches(). Step 3 maps to
   * accounts, 4 to cards, 5 to bills, and any other step to installments.
   */
  String field() {
    if (step() == 1 || step() == 2) return "incomes";
    return step() == 3 ? "accounts" : step() == 4 ? "cards" : step() == 5 ? "bills" : "installments";
  }

  /**
   * Record type used by open() and entry() for the current step, following the same step mapping
   * as field().
   */
  String type() {
    if (step() == 1) return "income";
    if (step() == 2) return "extra";
    return step() == 3 ? "account" : step() == 4 ? "card" : step() == 5 ? "bill" : "plan";
  }

  /**
   * Checks in this order: a per-id override stored in the draft's incomeKinds, then the item's
   * setupIncomeKind, then "extra" for estimated items and "other" for the rest. An estimated item
   * with no stored kind is therefore "extra".
   */
  String incomeKind(JSONObject item) {
    return Engine.map(draft, "incomeKinds").optString(item.optString("id"), item.optString("setupIncomeKind", item.optBoolean("estimated") ? "extra" : "other"));
  }

  /**
   * Non-income steps accept every row. Step 1 keeps incomes whose kind is not "extra" and step 2
   * keeps only "extra", so each income appears on exactly one of the two.
   */
  boolean matches(JSONObject item) { return (step() != 1 && step() != 2) || (step() == 2) == incomeKind(item).equals("extra"); }

  /**
   * Lists rows already in the app state, which are kept and cannot be removed here, and are
   * skipped in demo mode. It then lists the draft's own entries. On step 5, bills marked
   * autoSubscription are hidden. Subscriptions from bank automation are shown but not counted, so
   * count only drives the hint text and the "Não tenho" button label.
   */
  void list() {
    String collection = field();
    int count = 0;
    if (!activity.state.optBoolean("demo"))
      for (JSONObject item : Engine.rows(activity.state, collection))
        if (matches(item) && (step() != 5 || !item.has("autoSubscription"))) { tile(item, false); count++; }
    for (JSONObject item : Engine.rows(Engine.map(draft, "entries"), collection)) if (matches(item)) { tile(item, true); count++; }
    if (step() == 5) {
      JSONObject automation = activity.state.optJSONObject("bankAutomation");
      if (automation != null) for (JSONObject item : Engine.rows(automation, "subscriptions")) subscriptionTile(item, false);
      for (JSONObject item : Engine.rows(draft, "subscriptions")) { subscriptionTile(item, true); count++; }
    }
    if (count == 0) {
      activity.addText(body, step() == 2 ? "Se não tiver, pode seguir sem renda extra." : "Adicione o que se aplica a você. Se não tiver, siga sem adicionar.", 12, MainActivity.MUTED, false);
      activity.space(body, 16);
    }
    body.addView(activity.button("＋ Adicionar " + (step() == 1 ? "entrada" : step() == 2 ? "renda extra" : step() == 3 ? "saldo / reserva" : step() == 4 ? "cartão" : step() == 5 ? "conta" : "parcelamento"), true, () -> open(type(), null)));
    if (step() == 5) {
      activity.space(body, 10);
      body.addView(activity.button("＋ Adicionar assinatura", false, () -> open("subscription", null)));
      activity.space(body, 12);
      activity.addText(body, "Para uma conta incluída no cartão, cadastre a assinatura e marque a cobrança já incluída.", 11, MainActivity.MUTED, false);
    }
    if (step() == 6) { activity.space(body, 12); activity.addText(body, "Se uma parcela já está na fatura informada, marque essa opção ao cadastrar.", 11, MainActivity.MUTED, false); }
    buttons(count == 0 ? "Não tenho · continuar" : "Continuar", () -> go(step() + 1));
  }

  /**
   * One list row. Its icon, amount key (balance, baseAmount or amount) and helper line depend on
   * the current step. Incomes already counted in today's balance show that instead of a day.
   */
  void tile(JSONObject item, boolean removable) {
    LinearLayout card = activity.card(body, Color.WHITE, 15);
    LinearLayout top = activity.row();
    String icon = step() == 3 ? (item.optBoolean("reserve") ? "🛡" : "🏦") : step() == 4 ? "💳" : step() == 5 ? "📅" : step() == 6 ? "🧩" : "↓";
    top.addView(activity.text(icon, 22, MainActivity.FOREST, false), new LinearLayout.LayoutParams(activity.dp(38), ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout text = activity.col();
    activity.addText(text, item.optString("name"), 14, MainActivity.INK, true);
    long amount = item.optLong(step() == 3 ? "balance" : step() == 4 ? "baseAmount" : "amount");
    String helper = step() == 3 ? "Saldo de hoje" : step() == 4 ? "Fatura a pagar" : step() == 6 ? Planning.count(item) + " parcelas restantes" : (step() == 1 || step() == 2) && item.optBoolean("setupIncluded") ? "Já recebido · incluído no saldo" : (step() == 1 || step() == 2 ? "Recebimento · dia " : "Vencimento · dia ") + item.optInt("day");
    activity.addText(text, helper, 10, MainActivity.MUTED, false);
    top.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    top.addView(activity.text(activity.money(amount), 14, MainActivity.FOREST, true));
    card.addView(top);
    if (removable) {
      LinearLayout actions = activity.row();
      actions.addView(activity.link("Editar", () -> open(type(), item)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      // Removal is applied to a copy and checked with Onboarding.preview. If preview throws,
      // safe() shows the message and the draft keeps the entry.
      actions.addView(activity.link("Remover", () -> safe(() -> {
        JSONObject next = Engine.copy(draft);
        Engine.remove(Engine.map(next, "entries"), field(), item.optString("id"));
        Onboarding.preview(activity.state, next);
        draft = next;
        flush();
        redraw();
      })));
      card.addView(actions);
    } else {
      activity.addText(card, "Já cadastrado · será mantido", 10, MainActivity.MUTED, false);
      // Lets the user reclassify an existing income. The choice is stored in the draft's
      // incomeKinds by id, so choosing "renda extra" moves that row from step 1 to step 2 on the
      // redraw.
      if (step() == 1 || step() == 2)
        card.addView(activity.link("Tipo: " + (incomeKind(item).equals("salary") ? "salário" : incomeKind(item).equals("extra") ? "renda extra" : "outra entrada") + "  ›", () -> {
          AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Como acompanhar esta renda?")
            .setItems(new String[] {"Salário · usar referência do banco", "Renda extra · manter variável", "Outra entrada"}, (d, which) -> {
              // Same order as the three dialog items, so which maps directly to the stored kind.
              String[] values = {"salary", "extra", "other"};
              Engine.put(Engine.map(draft, "incomeKinds"), item.optString("id"), values[which]);
              flush();
              redraw();
            }).create();
          ScreenPrivacy.apply(activity, dialog.getWindow());
          dialog.show();
        }));
    }
    activity.space(body, 10);
  }

  /**
   * Row for a subscription. Draft subscriptions can be edited or removed; removal edits the
   * draft's subscriptions array directly and does not run a preview first.
   */
  void subscriptionTile(JSONObject item, boolean removable) {
    LinearLayout card = activity.card(body, Color.WHITE, 15);
    activity.addText(card, "🔁 " + item.optString("name"), 15, MainActivity.INK, true);
    activity.addText(card, activity.money(item.optLong("amount")) + " · assinatura mensal", 12, MainActivity.MUTED, false);
    if (removable) {
      card.addView(activity.link("Editar", () -> open("subscription", item)));
      card.addView(activity.link("Remover", () -> { Engine.remove(draft, "subscriptions", item.optString("id")); flush(); redraw(); }));
    } else activity.addText(card, "Já cadastrada · será mantida", 10, MainActivity.MUTED, false);
    activity.space(body, 10);
  }

  void open(String type, JSONObject original) {
    // A new record gets a fresh id; subscriptions get PurchaseEngine.hash of a random UUID, other
    // types the raw UUID. Editing keeps the original id so saveEntry replaces the record. The
    // original is copied and values start empty, so the fields first show the original's data.
    Engine.put(draft, "form", Engine.obj("type", type, "id", original == null ? (type.equals("subscription") ? PurchaseEngine.hash(UUID.randomUUID().toString()) : UUID.randomUUID().toString()) : original.optString("id"), "original", original == null ? new JSONObject() : Engine.copy(original), "values", new JSONObject()));
    flush();
    redraw();
  }

  /**
   * A key already present in form.values wins over the fallback, even as an empty string, so text
   * typed before a redraw or restart comes back.
   */
  String initial(String key, String fallback) {
    JSONObject values = Engine.map(Engine.map(draft, "form"), "values");
    return values.has(key) ? values.optString(key) : fallback;
  }
  EditText input(String key, String label, String value, boolean money) { return form.e(key, label, initial(key, value), money); }
  void select(String key, String label, List<String> options, List<String> values, String fallback) { form.s(key, label, options, values, initial(key, fallback)); }
  /**
   * Checkbox states are stored as the strings "true"/"false" and read back with parseBoolean.
   */
  void check(String key, String label, boolean fallback) { form.c(key, label, Boolean.parseBoolean(initial(key, String.valueOf(fallback)))); }

  void date(String label, String value) {
    // The stored value can be ISO, from a fallback, or dd/MM/yyyy, from form.values; both are
    // shown in the dd/MM/yyyy form.
    EditText field = input("date", label, value, false);
    field.setText(parseDate(field.getText().toString()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
    // Typing is disabled; the only way to change the field is the picker opened on click.
    field.setFocusable(false);
    field.setInputType(InputType.TYPE_NULL);
    field.setContentDescription(label + ". Escolher data");
    field.setOnClickListener(view -> {
      LocalDate date = parseDate(field.getText().toString());
      // DatePicker months run from 0, so the month is lowered by one going in and raised by one
      // coming out; setText then fires the bound watcher and updates form.values.
      DatePickerDialog picker = new DatePickerDialog(activity, (ignored, year, month, day) -> field.setText(LocalDate.of(year, month + 1, day).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))), date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
      // The picker is limited to the years 2020 through 2100.
      picker.getDatePicker().setMinDate(java.sql.Date.valueOf("2020-01-01").getTime());
      picker.getDatePicker().setMaxDate(java.sql.Date.valueOf("2100-12-31").getTime());
      ScreenPrivacy.apply(activity, picker.getWindow());
      picker.show();
    });
  }

  // Accepts ISO dates (yyyy-MM-dd) as well as the displayed dd/MM/yyyy form.
  static LocalDate parseDate(String value) {
    // Four leading digits select ISO parsing. Anything else must match dd/MM/uuuu strictly, so a
    // 31st of February throws instead of rolling into March.
    if (value.matches("[0-9]{4}-.*")) return LocalDate.parse(value);
    return LocalDate.parse(value, DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT));
  }

  /**
   * Throws on an unparsable date field; callers run inside safe(), which turns the error into a
   * toast.
   */
  LocalDate selectedDate() { return parseDate(form.v("date")); }

  /**
   * Builds the sub-form for one record type. Each field starts from form.values, then from the
   * original item, then from a default; a new income, for example, defaults its date to today.
   */
  void entry(String type, JSONObject original) {
    JSONObject item = original == null ? new JSONObject() : original;
    companion(false, "Estou anotando. Você pode corrigir tudo antes de concluir.");
    form = activity.new Form();
    form.body.setPadding(0, 0, 0, 0);
    activity.addText(body, type.equals("income") ? "Sua entrada" : type.equals("extra") ? "Sua renda extra" : type.equals("account") ? "Saldo de hoje" : type.equals("card") ? "Seu cartão" : type.equals("bill") ? "Sua conta" : type.equals("subscription") ? "Sua assinatura" : "Parcelas restantes", 24, MainActivity.INK, true);
    activity.space(body, 16);
    input("name", type.equals("account") ? "Banco, carteira ou reserva" : "Nome", item.optString("name"), false);
    if (type.equals("income") || type.equals("extra")) {
      input("amount", "Valor líquido (R$)", item.has("amount") ? activity.value(item.optLong("amount")) : "", true);
      date("Primeiro recebimento", (item.has("startMonth") ? Engine.due(item.optString("startMonth"), item.optInt("day")) : activity.now).toString());
      // The empty placeholder forces an explicit answer; saveEntry rejects an empty status.
      select("status", "Esse valor já entrou?", Arrays.asList("Escolha uma opção", "Ainda vou receber", "Já recebi · já está no saldo de hoje"), Arrays.asList("", "expected", "included"), item.has("setupIncluded") ? (item.optBoolean("setupIncluded") ? "included" : "expected") : "");
      check("recurring", "Repete todos os meses", item.optBoolean("recurring", true));
      check("estimated", "É uma previsão · pode variar", item.optBoolean("estimated", type.equals("extra")));
      // Salary is checked by default when the item has no stored kind. Extra income is always
      // estimated, so its checkbox is forced on and disabled.
      if (type.equals("income")) check("salary", "É salário · usar referência do banco ao conectar", item.optString("setupIncomeKind", "salary").equals("salary"));
      else { form.checks.get("estimated").setChecked(true); form.checks.get("estimated").setEnabled(false); }
      form.info(type.equals("extra") ? "Renda extra continua variável, mesmo com bancos conectados." : "Com a API, o salário identificado no banco vira a referência. Não somamos o recebimento de novo.");
    } else if (type.equals("account")) {
      // Allows a sign and decimals because a balance may be negative; saveEntry parses it with
      // signedCents.
      input("balance", "Saldo atual (R$)", item.has("balance") ? activity.value(item.optLong("balance")) : "", true).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      check("reserve", "É uma reserva · não usar nas contas do mês", item.optBoolean("reserve"));
      form.info("Inclua o que já entrou. Rendas recebidas não serão somadas novamente.");
    } else if (type.equals("card")) {
      input("limit", "Limite total (R$)", item.has("limit") ? activity.value(item.optLong("limit")) : "", true);
      // Unlike the limit, the unpaid bill amount always shows a value, 0 when absent, since zero
      // means the bill is already paid.
      input("base", "Fatura que ainda falta pagar (R$)", activity.value(item.optLong("baseAmount")), true);
      date("Vencimento dessa fatura", (item.has("baseMonth") ? Engine.due(item.optString("baseMonth"), item.optInt("dueDay")) : activity.now.plusDays(7)).toString());
      input("closing", "Dia do fechamento (1 a 31)", item.has("closingDay") ? String.valueOf(item.optInt("closingDay")) : "", true);
      form.info("A data define o vencimento. Se a fatura já foi paga, informe zero.");
    } else if (type.equals("subscription")) {
      input("amount", "Valor mensal (R$)", item.has("amount") ? activity.value(item.optLong("amount")) : "", true);
      date("Próxima cobrança", item.optString("nextDate", activity.now.plusMonths(1).toString()));
      // Sources come from a preview of the current draft, so cards and accounts added earlier in
      // this wizard are offered. Values are encoded as "CREDIT:id" or "BANK:id" and split on the
      // first colon in saveEntry.
      JSONObject pending = Onboarding.preview(activity.state, draft);
      List<String> labels = new ArrayList<>(); List<String> values = new ArrayList<>();
      for (JSONObject card : Engine.rows(pending, "cards")) { labels.add("Cartão · " + card.optString("name")); values.add("CREDIT:" + card.optString("id")); }
      for (JSONObject account : Engine.rows(pending, "accounts")) { labels.add("Conta · " + account.optString("name")); values.add("BANK:" + account.optString("id")); }
      select("source", "Onde é cobrada?", labels, values, item.has("kind") ? item.optString("kind") + ":" + item.optString("localId") : null);
      // Always starts unchecked, including when editing.
      check("included", "Essa cobrança já está na fatura / já foi paga", false);
      form.info("Se já está incluída, a previsão começa na cobrança do mês seguinte.");
    } else if (type.equals("bill")) {
      input("amount", "Valor (R$)", item.has("amount") ? activity.value(item.optLong("amount")) : "", true);
      date("Primeiro vencimento", (item.has("startMonth") ? Engine.due(item.optString("startMonth"), item.optInt("day")) : activity.now).toString());
      select("category", "Categoria", Arrays.asList(activity.cats), Arrays.asList(activity.cats), item.optString("category", "Moradia"));
      check("recurring", "Repete todos os meses", item.optBoolean("recurring", true));
      select("paid", "Essa conta já foi paga neste vencimento?", Arrays.asList("Escolha uma opção", "Ainda vou pagar", "Já paguei · já saiu do saldo de hoje"), Arrays.asList("", "pending", "paid"), item.has("setupPaid") ? (item.optBoolean("setupPaid") ? "paid" : "pending") : "");
      form.info("Para contas fora do cartão. Compras incluídas na fatura ficam no cartão.");
    } else {
      input("amount", "Valor de cada parcela (R$)", item.has("amount") ? activity.value(item.optLong("amount")) : "", true);
      input("remaining", "Quantas parcelas faltam?", item.has("totalCount") ? String.valueOf(Planning.count(item)) : "", true);
      date("Vencimento da próxima parcela", (item.has("startMonth") ? Engine.due(item.optString("startMonth"), item.optInt("day")) : activity.now.plusMonths(1)).toString());
      // The first option has an empty value, meaning the installment is paid outside any card.
      List<String> labels = new ArrayList<>(Arrays.asList("Fora do cartão · boleto / carnê"));
      List<String> values = new ArrayList<>(Arrays.asList(""));
      for (JSONObject card : Engine.rows(Onboarding.preview(activity.state, draft), "cards")) { labels.add(card.optString("name")); values.add(card.optString("id")); }
      select("card", "Onde será paga?", labels, values, item.optString("cardId", ""));
      check("included", "A próxima já está na fatura que informei", item.optBoolean("baseIncluded"));
      input("paidCount", "Quantas já foram pagas antes?", String.valueOf(item.optInt("paidCount", 0)), true);
      select("category", "Categoria", Arrays.asList(activity.cats), Arrays.asList(activity.cats), item.optString("category", "Compras"));
      form.info("Não cadastre novamente uma compra que já aparece nos seus parcelamentos.");
    }
    body.addView(form.body);
    // Runs after all fields exist, so every field, select and check gets a listener.
    bind();
    buttons("Salvar e voltar", () -> safe(() -> saveEntry(type)));
    activity.space(body, 4);
  }

  /**
   * First copies every current widget value into form.values so defaults are stored too, then
   * keeps them in step. Every change nudges the mascot and queues a debounced save. The form and
   * values object are captured once, so listeners keep writing to the objects of the form they
   * were bound with.
   */
  void bind() {
    MainActivity.Form current = form;
    JSONObject values = Engine.map(Engine.map(draft, "form"), "values");
    for (Map.Entry<String, EditText> entry : current.fields.entrySet()) {
      Engine.put(values, entry.getKey(), entry.getValue().getText().toString());
      entry.getValue().addTextChangedListener(watch(() -> { Engine.put(values, entry.getKey(), entry.getValue().getText().toString()); if (bug != null) bug.write(); queue(); }));
    }
    for (String key : current.selects.keySet()) {
      Engine.put(values, key, current.choice(key));
      current.selects.get(key).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { Engine.put(values, key, current.choice(key)); if (bug != null) bug.write(); queue(); }
        @Override public void onNothingSelected(AdapterView<?> parent) {}
      });
    }
    for (String key : current.checks.keySet()) {
      Engine.put(values, key, String.valueOf(current.checked(key)));
      current.checks.get(key).setOnCheckedChangeListener((view, checked) -> { Engine.put(values, key, String.valueOf(checked)); if (bug != null) bug.write(); queue(); });
    }
  }

  /**
   * Any parse failure or out-of-range value becomes one message naming the field. With remaining
   * limited to 1..120, "0" yields "Confira o campo: parcelas restantes". Keys other than remaining
   * and paidCount are labelled as the closing day.
   */
  int number(String key, int min, int max) {
    try { int value = Integer.parseInt(form.v(key)); if (value < min || value > max) throw new Exception(); return value; }
    catch (Exception ignored) { throw new IllegalArgumentException("Confira o campo: " + (key.equals("remaining") ? "parcelas restantes" : key.equals("paidCount") ? "parcelas já pagas" : "dia do fechamento")); }
  }

  /**
   * Validates the open form and builds the record for its type. Any IllegalArgumentException
   * reaches safe() and leaves the form open with its values.
   */
  void saveEntry(String type) {
    String id = Engine.map(draft, "form").optString("id");
    JSONObject entry;
    String collection;
    String name = form.required("name");
    if (type.equals("income") || type.equals("extra")) {
      String status = form.choice("status");
      if (status.isEmpty()) throw new IllegalArgumentException("Informe se já recebeu esta entrada.");
      // Extra income is always estimated, and "included" marks money already counted in today's
      // balance.
      entry = Onboarding.income(id, name, form.amount("amount"), selectedDate(), form.checked("recurring"), type.equals("extra") || form.checked("estimated"), status.equals("included"), type.equals("extra"));
      Engine.put(entry, "setupIncomeKind", type.equals("extra") ? "extra" : form.checked("salary") ? "salary" : "other");
      collection = "incomes";
    } else if (type.equals("account")) {
      // The balance keeps its sign, so an overdrawn account is stored as negative cents.
      entry = Engine.obj("id", id, "name", name, "balance", BankIntegration.signedCents(form.required("balance")), "reserve", form.checked("reserve"));
      collection = "accounts";
    } else if (type.equals("card")) {
      LocalDate date = selectedDate();
      // The due day and bill month both come from the chosen due date; a date on day 10 gives
      // dueDay 10. The closing day must be from 1 to 31.
      entry = Engine.obj("id", id, "name", name, "last4", "", "limit", form.amount("limit"), "baseAmount", form.amount("base"), "baseMonth", Engine.month(date), "closingDay", number("closing", 1, 31), "dueDay", date.getDayOfMonth());
      collection = "cards";
    } else if (type.equals("subscription")) {
      // Subscriptions are stored in the draft's subscriptions array rather than going through
      // upsert. With no card or account yet, the choice has no colon and the user is told to add
      // one first.
      String choice = form.choice("source"); if (!choice.contains(":")) throw new IllegalArgumentException("Cadastre um saldo ou cartão primeiro.");
      String[] parts = choice.split(":", 2);
      JSONObject preview = Onboarding.preview(activity.state, draft);
      JSONObject subscription = Onboarding.subscription(id, name, form.amount("amount"), selectedDate(), parts[0], parts[1], form.checked("included"), preview);
      // Removing the id before appending makes an edit replace the old entry. Preview on the copy
      // must succeed before the copy replaces the draft, and the cleared form closes the editor.
      JSONObject next = Engine.copy(draft); Engine.remove(next, "subscriptions", id); Engine.arr(next, "subscriptions").put(subscription); Onboarding.preview(activity.state, next); Engine.put(next, "form", new JSONObject());
      draft = next; if (flush()) { hideKeyboard(); redraw(); }
      return;
    } else if (type.equals("bill")) {
      String paid = form.choice("paid");
      if (paid.isEmpty()) throw new IllegalArgumentException("Informe se já pagou esta conta.");
      entry = Onboarding.bill(id, name, form.amount("amount"), selectedDate(), form.choice("category"), form.checked("recurring"), paid.equals("paid")); collection = "bills";
    } else {
      // Remaining must be from 1 to 120 and paid from 0 to 119, and their total at most 120; 100
      // remaining plus 30 paid gives 130 and is rejected.
      int remaining = number("remaining", 1, 120);
      int paidCount = number("paidCount", 0, 119);
      int total = remaining + paidCount;
      if (total > 120) throw new IllegalArgumentException("O total deve ser de até 120 parcelas.");
      long payment = form.amount("amount"); LocalDate date = selectedDate(); String card = form.choice("card");
      JSONObject preview = Onboarding.preview(activity.state, draft); Engine.remove(preview, "installments", id);
      // The day is the chosen card's dueDay, or the picked date's day when paid off-card. The plan
      // is built by Planning.add on a preview with the old id removed, then read back by id.
      entry = Planning.find(Planning.add(preview, id, name, form.choice("category"), payment, payment, total, paidCount, Engine.month(date), card.isEmpty() ? date.getDayOfMonth() : Engine.find(preview, "cards", card).optInt("dueDay"), card, form.checked("included"), true), id);
      collection = "installments";
    }
    // Commits on a copy: upsert, preview, clear the form, swap. If the save then fails, the draft
    // is already swapped but the screen keeps showing the form.
    JSONObject next = Engine.copy(draft); Onboarding.upsert(next, collection, entry); Onboarding.preview(activity.state, next); Engine.put(next, "form", new JSONObject());
    draft = next;
    if (flush()) { hideKeyboard(); redraw(); }
  }

  void review() {
    // Forecasts the current month from a preview of the draft. A negative end balance switches the
    // card colour and the wording to "Falta" with the absolute value; an end of -15000 shows
    // "Falta" and money(15000).
    Engine.Forecast result = CashProjection.forecast(Onboarding.preview(activity.state, draft), Engine.month(activity.now), activity.now);
    LinearLayout card = activity.card(body, result.end < 0 ? 0xffffeeea : MainActivity.SOFT, 18);
    activity.addText(card, "Previsão · " + activity.mlabel(Engine.month(activity.now)), 12, MainActivity.MUTED, false);
    activity.space(card, 8);
    activity.addText(card, (result.end < 0 ? "Falta " : "Sobra ") + activity.money(Math.abs(result.end)), 29, result.end < 0 ? MainActivity.DANGER : MainActivity.FOREST, true);
    activity.space(card, 14);
    activity.valueRow(card, "wallet", "Caixa hoje", result.liquid, MainActivity.INK);
    activity.valueRow(card, "down", "Ainda vai entrar", result.expected, MainActivity.FOREST);
    // Committed outflows are negated so the row shows them as money leaving.
    activity.valueRow(card, "up", "Ainda vai sair", -result.committed, MainActivity.DANGER);
    if (result.reserve != 0) activity.addText(card, "Reserva separada · " + activity.money(result.reserve), 11, MainActivity.MUTED, false);
    if (result.overdueIncome > 0) activity.addText(card, "Há entradas com data passada. Confira se já recebeu.", 11, MainActivity.DANGER, true);
    activity.space(body, 16);
    // Links 1..6 jump back to steps 1..6 through go(), which also saves.
    for (int i = 1; i <= 6; i++) {
      int target = i;
      body.addView(activity.link((i == 1 ? "Entradas" : i == 2 ? "Renda extra" : i == 3 ? "Saldos e reservas" : i == 4 ? "Cartões" : i == 5 ? "Contas" : "Parcelamentos") + "  ›", () -> go(target)));
    }
    buttons("Tudo certo", () -> finish("manual", 0));
  }

  /**
   * Without API access only the manual finish is offered. With it, an existing bank configuration
   * can be kept; otherwise the button starts the guide at index 0. The footer here has only a back
   * button.
   */
  void connection() {
    if (!Plans.api(activity)) {
      activity.addText(body, "Seu cadastro manual está pronto", 22, MainActivity.INK, true);
      body.addView(activity.button("Entrar no Bravavio", true, () -> finish("manual", 0)));
      return;
    }
    LinearLayout manual = activity.card(body, MainActivity.SOFT, 16);
    activity.addText(manual, "Manual · pronto para usar", 17, MainActivity.INK, true);
    activity.space(manual, 6);
    activity.addText(manual, "Sua previsão já está preparada. Você confirma novas entradas e compras.", 12, MainActivity.MUTED, false);
    activity.space(manual, 12);
    manual.addView(activity.button("Entrar no Bravavio", true, () -> finish("manual", 0)));

    activity.space(body, 14);
    LinearLayout auto = activity.card(body, Color.WHITE, 16);
    activity.addText(auto, "Bancos conectados · opcional", 17, MainActivity.INK, true);
    activity.space(auto, 6);
    activity.addText(auto, "Itaú e Nubank nesta versão. Cada titular precisa da própria ativação.", 12, MainActivity.MUTED, false);
    activity.space(auto, 12);
    auto.addView(activity.bankValue("bank_config") != null ? activity.button("Manter conexão existente e entrar", true, () -> finish("connect", 0)) : activity.button("Ver passo a passo do Meu Pluggy", false, () -> { Engine.put(draft, "guide", 0); flush(); redraw(); }));
    footer.addView(activity.button("‹ Voltar", false, this::back));
  }

  /**
   * Shows guide page 0..3 from the draft. Pages 0–2 open external sites and continue to the next
   * index. Page 3 offers three finishes: pairing (action 1), importing an activation file (action
   * 2) or manual mode.
   */
  void guide() {
    int index = draft.optInt("guide");
    String[] titles = {"1. Conecte seus bancos", "2. Crie sua aplicação", "3. Separe os IDs", "4. Ative sua integração"};
    String[] help = {
      "Crie sua conta no Meu Pluggy e autorize cada banco. Esse caminho é para suas próprias contas, em uso pessoal.",
      "No Dashboard, entre com a mesma conta. Crie ou abra uma aplicação. Em Demo → Conectar Conta, escolha MeuPluggy e autorize cada banco.",
      "Na Demo da aplicação, abra cada item e copie seu itemId. Em Aplicações, guarde Client ID e Client Secret.",
      "Cadastre as chaves no seu painel privado e vincule este celular. O Bravavio recebe uma ativação de consulta; as chaves ficam no servidor."
    };
    companion(true, "Cadastro concluído! Você pode conectar seus bancos ou começar no modo manual.");
    activity.space(body, 14);
    activity.addText(body, titles[index], 23, MainActivity.INK, true);
    activity.space(body, 14);
    activity.addText(body, help[index], 14, MainActivity.INK, false);
    activity.space(body, 16);
    if (index == 0) body.addView(activity.button("Abrir Meu Pluggy", true, () -> activity.openProvider("https://meu.pluggy.ai/")));
    else if (index < 3) body.addView(activity.button("Abrir Dashboard da Pluggy", true, () -> activity.openProvider("https://dashboard.pluggy.ai/")));
    body.addView(activity.link("Consultar guia oficial  ↗", () -> activity.openProvider(GUIDE)));
    if (index == 3) {
      activity.addText(body, "O painel incluído nesta versão é privado do titular. Outros usuários precisam de uma integração própria; seu cadastro manual já está pronto.", 12, MainActivity.MUTED, false);
      activity.space(body, 14);
      body.addView(activity.button("Salvar cadastro e abrir meu painel", true, () -> finish("connect", 1)));
      activity.space(body, 10);
      body.addView(activity.button("Tenho uma ativação própria · importar", false, () -> finish("connect", 2)));
      body.addView(activity.link("Usar modo manual por enquanto  ›", () -> finish("manual", 0)));
      footer.addView(activity.button("‹ Voltar", false, this::back));
    } else buttons("Continuar", () -> { Engine.put(draft, "guide", index + 1); flush(); redraw(); });
  }

  /**
   * The draft must be saved before setup completes. completeSetup runs under a lock on
   * PurchaseStore.class. If it fails, the session is not yet stopped, so the draft survives and a
   * message is shown.
   */
  void finish(String mode, int action) {
    safe(() -> {
      if (!flush()) return;
      try { synchronized (PurchaseStore.class) { activity.state = SecureStore.completeSetup(activity, draft, mode); } }
      catch (Exception ignored) { throw new IllegalArgumentException("Não foi possível concluir. Seus dados em andamento foram preservados."); }
      // After success, saves stop, the activity forgets the wizard and navigation resets to the
      // overview for the current month before render().
      stopped = true;
      handler.removeCallbacks(saveDraft);
      activity.onboarding = null;
      activity.navigation.clear();
      activity.shownRoute = null;
      activity.tab = "overview";
      activity.selectedMonth = Engine.month(activity.now);
      hideKeyboard();
      ReminderReceiver.schedule(activity);
      activity.render();
      // Post-setup actions run after render(): action 1 pairs this device, and action 2 opens a
      // document picker with request code 103.
      if (action == 1) activity.pairDevice();
      else if (action == 2) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, 103);
      }
    });
  }

  /**
   * Uses the wizard root's window token, so it depends on screen being set.
   */
  void hideKeyboard() { ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(screen.getWindowToken(), 0); }
  /**
   * Shows any exception's message as a toast, or a generic prompt when the message is null.
   */
  void safe(Runnable action) { try { action.run(); } catch (Exception error) { activity.toast(error.getMessage() == null ? "Confira os campos desta etapa." : error.getMessage()); } }

  /**
   * Fires on every text change, including programmatic setText such as a date picked in the
   * dialog.
   */
  static TextWatcher watch(Runnable action) { return new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { action.run(); } public void afterTextChanged(Editable s) {} }; }

  /**
   * Fallback screen for when the wizard cannot open. A pending save is cancelled first. "Tentar
   * novamente" drops the session and renders again. Restarting removes the draft, through the live
   * session's discard() so it also stops, or straight from the store.
   */
  static void recovery(MainActivity activity) {
    if (activity.onboarding != null) activity.onboarding.handler.removeCallbacks(activity.onboarding.saveDraft);
    LinearLayout root = activity.col();
    root.setPadding(activity.dp(24), activity.dp(48), activity.dp(24), activity.dp(24));
    root.setBackgroundColor(AppTheme.background(MainActivity.BG));
    root.addView(new OnboardingBug(activity, false), new LinearLayout.LayoutParams(activity.dp(120), activity.dp(120)));
    activity.addText(root, "Seu cadastro foi preservado", 22, MainActivity.INK, true);
    activity.space(root, 12);
    activity.addText(root, "Não foi possível abrir as etapas em andamento. Seus dados financeiros continuam guardados.", 13, MainActivity.MUTED, false);
    activity.space(root, 20);
    root.addView(activity.button("Tentar novamente", true, () -> { activity.onboarding = null; activity.render(); }));
    activity.space(root, 10);
    root.addView(activity.button("Reiniciar somente as etapas", false, () -> new AlertDialog.Builder(activity)
      .setTitle("Recomeçar o formulário?")
      .setMessage("Só as respostas ainda não concluídas serão removidas. Seus dados financeiros salvos serão mantidos.")
      .setNegativeButton("Voltar", null)
      .setPositiveButton("Recomeçar", (d, i) -> { if (activity.onboarding != null) activity.onboarding.discard(); else SecureStore.remove(activity, SLOT); activity.onboarding = null; activity.render(); }).show()));
    activity.setContentView(root);
  }

  /**
   * Profile editing after setup is handled by AccountScreens.
   */
  static void editProfile(MainActivity activity) { AccountScreens.editProfile(activity); }
}

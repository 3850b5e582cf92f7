/*
 * Builds the Android views for the home dashboard modules and the bank consultation screen,
 * appending them to the activity's content container. Navigation works by changing fields on
 * MainActivity (tab, section, selectedMonth, hidden) and then calling render to redraw everything.
 * module picks what to draw from a string id: some ids draw views inline and the rest hand off to
 * other screen classes, some with a forecast computed up front. banks shows nothing but a
 * lock-screen prompt until the device is secured; after that it reads the stored bank config and
 * snapshot, draws one card per fixed bank and ends with the activation controls.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class CleanScreens {
  /**
   * Sets both navigation fields before render so the redraw opens the data tab directly at the
   * requested section.
   */
  static void data(MainActivity activity, String section) {
    activity.tab = "data";
    activity.section = section;
    activity.render();
  }

  /**
   * Draws the home dashboard using the layout stored in state under the "home" key.
   */
  public static void overview(MainActivity activity) {
    DashboardScreens.render(activity, "home", DashboardLayout.read(activity.state, "home"));
  }

  static void module(MainActivity activity, String id) {
    // The forecast is computed only for the ids that use it and is null for every other id, so a
    // new branch that reads forecast must also add its id to this list.
    Engine.Forecast forecast = Arrays.asList("forecast", "accounts", "insights", "goal").contains(id)
        ? FinancialCycle.reference(activity.state, activity.selectedMonth, activity.now).forecast : null;
    if (id.equals("welcome")) {
      TextView eyebrow = activity.text("SEU DINHEIRO, MAIS LEVE", 10, activity.MUTED, true);
      eyebrow.setLetterSpacing(0.16f);
      activity.content.addView(eyebrow);
      activity.space(activity.content, 9);
      // Takes the first word of the trimmed name, so "  Ana Souza " gives "Ana". An empty or
      // missing name splits to a single empty string, which selects the plain greeting.
      String name = activity.state.optString("name").trim().split("\\s+")[0];
      activity.addText(activity.content, name.isEmpty() ? "Olá." : "Olá, " + name + ".", 27, activity.INK, true);
      activity.space(activity.content, 6);
      activity.addText(activity.content, "Tudo o que importa para cuidar do seu mês.", 12, activity.MUTED, false);
      activity.space(activity.content, 16);
      LinearLayout quick = activity.row();
      // Weight 1 with zero width lets the expense button fill whatever the fixed 83dp toggle and
      // its 10dp margin leave free.
      quick.addView(activity.button("＋ Lançar gasto", true, () -> activity.edit("expense", null)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      LinearLayout.LayoutParams hiddenParams = new LinearLayout.LayoutParams(activity.dp(83), ViewGroup.LayoutParams.WRAP_CONTENT);
      hiddenParams.leftMargin = activity.dp(10);
      // Flips the hidden flag and redraws; other views read the flag, for example the card
      // progress bar drops to 0 while it is set.
      quick.addView(activity.button(activity.hidden ? "Mostrar" : "Ocultar", false,
          () -> { activity.hidden = !activity.hidden; activity.render(); }), hiddenParams);
      activity.content.addView(quick);
      activity.space(activity.content, 16);
    }
    if (id.equals("captures")) {
      String lastPurchaseMonth = activity.getSharedPreferences("capture", Context.MODE_PRIVATE).getString("last_purchase_month", "");
      // Each value is read from the private "capture" preferences. With no stored month the format
      // check fails, so no feedback card appears.
      long lastPurchaseAt = activity.getSharedPreferences("capture", Context.MODE_PRIVATE).getLong("last_purchase_time", 0);
      // Feedback is shown only for a purchase recorded within the last 24 hours.
      if (lastPurchaseMonth.matches("[0-9]{4}-[0-9]{2}") && System.currentTimeMillis() - lastPurchaseAt >= 0
          && System.currentTimeMillis() - lastPurchaseAt < 86_400_000L) {
        LinearLayout feedback = activity.card(activity.content, activity.SOFT, 13);
        // A delta of -1, the default, means no effect was recorded and hides the second line. A
        // delta of 0 reads as already counted in the balance, and a positive delta is shown as the
        // amount the month's closing dropped.
        long delta = activity.getSharedPreferences("capture", Context.MODE_PRIVATE).getLong("last_purchase_delta", -1);
        String kind = activity.getSharedPreferences("capture", Context.MODE_PRIVATE).getString("last_purchase_kind", "card");
        // Only the kind "card" is described as a card invoice; any other kind is described as
        // cash.
        activity.addText(feedback, "Compra registrada · " + (kind.equals("card") ? "fatura de " : "caixa de ") + activity.mlabel(lastPurchaseMonth), 12, activity.INK, true);
        if (delta >= 0) activity.addText(feedback, delta > 0 ? "Fechamento do mês reduzido em " + activity.money(delta) : "Já considerada no saldo", 11, activity.MUTED, false);
        // The shortcut appears only when the purchase landed in a month other than the one on
        // screen. It switches selectedMonth before redrawing.
        if (!lastPurchaseMonth.equals(activity.selectedMonth)) feedback.addView(activity.link("Ver previsão desse mês  ›", () -> { activity.selectedMonth = lastPurchaseMonth; activity.render(); }));
        activity.space(activity.content, 12);
      }
      // Summary is drawn before setup, which sets their vertical order.
      PurchaseScreens.summary(activity);
      PurchaseScreens.setup(activity);
    }
    if (id.equals("forecast")) PlanningScreens.summary(activity, forecast);
    if (id.equals("banks")) BankScreens.summary(activity);
    if (id.equals("accounts")) {
      LinearLayout sec = activity.card(activity.content, Color.WHITE, 16); activity.addText(sec, "Suas contas", 15, activity.INK, true); activity.space(sec, 6);
      // The reserve line appears only when the forecast holds a nonzero reserve.
      if (forecast.reserve != 0) activity.addText(sec, "Reserva separada · " + activity.money(forecast.reserve), 11, activity.MUTED, false);
      // Reserve accounts get the shield icon and the reserve suffix, which takes priority over the
      // connected suffix. The balance is read as a long and falls back to 0 when absent.
      for (JSONObject a : Engine.rows(activity.state, "accounts")) activity.valueRow(sec, a.optBoolean("reserve") ? "shield" : "wallet",
          a.optString("name") + (a.optBoolean("reserve") ? " · reserva" : BankIntegration.linked(activity.state, "BANK", a.optString("id")) ? " · conectado" : ""), a.optLong("balance"), activity.INK);
      sec.addView(activity.link("Gerenciar contas  ›", () -> data(activity, "accounts")));
      activity.space(activity.content, 20);
    }
    if (id.equals("cards")) {
      activity.actionRow(activity.content, "Cartões", "Gerenciar", () -> data(activity, "cards"));
      // Card tiles sit side by side in a horizontally scrolling row with the scrollbar hidden,
      // each 246dp wide with a 10dp right margin.
      HorizontalScrollView scrollView = new HorizontalScrollView(activity); scrollView.setHorizontalScrollBarEnabled(false); LinearLayout row = activity.row();
      for (JSONObject card : Engine.rows(activity.state, "cards")) {
        LinearLayout tile = activity.col(); tile.setPadding(activity.dp(17), activity.dp(17), activity.dp(17), activity.dp(12)); tile.setBackground(activity.bg(Color.WHITE, 17));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(246), ViewGroup.LayoutParams.WRAP_CONTENT); params.rightMargin = activity.dp(10); row.addView(tile, params);
        // The invoice month comes from the card and the month on screen, so the amount and due
        // date below follow the billing cycle rather than the calendar month.
        String invoiceMonth = FinancialCycle.billingMonth(card, activity.selectedMonth);
        // invoice is what is pending for that billing month, while used is the card's usage with
        // no month argument; they feed different lines.
        long invoice = Engine.pending(activity.state, card, invoiceMonth), used = Engine.used(activity.state, card);
        activity.addText(tile, card.optString("name"), 15, activity.INK, true); activity.space(tile, 12);
        activity.addText(tile, activity.money(invoice), 26, activity.INK, true);
        // The shorter "Fatura ·" label is used only when the month on screen is the current month.
        activity.addText(tile, (activity.selectedMonth.equals(Engine.month(activity.now)) ? "Fatura · " : "Fatura do mês · ") + activity.mlabel(invoiceMonth) + " · vence " + activity.dlabel(Engine.invoiceDue(activity.state, card, invoiceMonth)), 10, activity.MUTED, false);
        JSONObject automation = activity.state.optJSONObject("bankAutomation"), recordedInvoice = null;
        // Looks up a recorded invoice in bankAutomation.invoices under a key built from the card
        // id and invoice month, checking each level for null before reading it.
        if (automation != null && automation.optJSONObject("invoices") != null) recordedInvoice = automation.optJSONObject("invoices").optJSONObject(Engine.key(card.optString("id"), invoiceMonth));
        // The warning appears only for an invoice marked as estimated. The spacing call after it
        // runs for every tile.
        if (recordedInvoice != null && recordedInvoice.optBoolean("estimated")) activity.addText(tile, "Estimativa pelo extrato · confira no banco", 10, activity.DANGER, false); activity.space(tile, 12);
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setProgressTintList(ColorStateList.valueOf(activity.FOREST));
        // The bar shows used*100/limit capped at 100: a used value of 45000 against a limit of
        // 100000 gives 45, and usage above the limit gives 100. A zero limit or the hidden flag
        // shows 0.
        progress.setProgress(activity.hidden ? 0 : (int) Math.min(100, card.optLong("limit") == 0 ? 0 : used * 100 / card.optLong("limit"))); tile.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(4)));
        // The free limit is floored at zero, so a limit of 1000 with 1200 used shows 0. The
        // invoice link passes the same billing month the tile shows.
        activity.space(tile, 6); activity.addText(tile, "Limite livre hoje · " + activity.money(Math.max(0, card.optLong("limit") - used)), 11, activity.MUTED, false); tile.addView(activity.link("Conferir fatura  ›", () -> BankScreens.invoice(activity, card, invoiceMonth)));
      }
      scrollView.addView(row); activity.content.addView(scrollView);
      // The add-card link appears only when there are no cards; the empty scroll row is still
      // added above it.
      if (Engine.rows(activity.state, "cards").isEmpty()) activity.content.addView(activity.link("＋ Adicionar cartão", () -> activity.edit("card", null)));
      activity.space(activity.content, 22);
    }
    if (id.equals("bills")) OverviewBills.show(activity);
    // The agenda's disclosure key includes the month on screen, giving each month its own key.
    if (id.equals("timeline")) { LinearLayout agenda = activity.card(activity.content, Color.WHITE, 18); activity.addText(agenda, "Seu mês por data", 18, activity.INK, true); activity.addText(agenda, "Entradas e pagamentos, dia a dia.", 11, activity.MUTED, false); activity.disclosure(agenda, "overview-agenda-" + activity.selectedMonth, "Ver agenda", body -> MonthlyScreens.timeline(activity, body, false)); activity.space(activity.content, 18); }
    if (id.equals("insights")) PurchaseScreens.insights(activity, forecast);
    if (id.equals("goal")) MonthlyScreens.goal(activity, forecast);
    if (id.equals("health")) HealthScreens.health(activity);
    if (id.equals("advice")) HealthScreens.advice(activity);
  }

  static void bill(MainActivity activity, LinearLayout root, Engine.Item item) {
    // The date sits in a fixed 42dp column and turns to the danger colour when the date is before
    // now.
    LinearLayout view = activity.row(); view.addView(activity.text(activity.dlabel(item.date), 11, item.date.isBefore(activity.now) ? activity.DANGER : activity.MUTED, true), new LinearLayout.LayoutParams(activity.dp(42), ViewGroup.LayoutParams.WRAP_CONTENT));
    // Overdue items show "Em atraso" in place of their category, using the same before-now test as
    // the date.
    LinearLayout text = activity.col(); text.setPadding(activity.dp(8), 0, activity.dp(8), 0); activity.addText(text, item.name, 13, activity.INK, true); activity.addText(text, item.date.isBefore(activity.now) ? "Em atraso" : item.category, 10, item.date.isBefore(activity.now) ? activity.DANGER : activity.MUTED, false); view.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The amount and the pay link are right-aligned in a side column, and the link passes the item
    // to activity.pay.
    LinearLayout side = activity.col(); side.setGravity(Gravity.RIGHT); activity.addText(side, activity.money(item.amount), 12, activity.INK, true); side.addView(activity.link("Pagar", () -> activity.pay(item))); view.addView(side); root.addView(view); activity.space(root, 8);
  }

  static void activation(MainActivity screen, LinearLayout content, boolean connected) {
    // The second argument is true only while no config is stored, so pairing gets the emphasised
    // style before the first connection.
    content.addView(screen.button("Conectar bancos", !connected, () -> screen.pairDevice()));
    screen.space(content, 8);
    content.addView(screen.button("Configurar integração privada", false, () -> screen.openProvider("https://painel.example/integracao")));
    screen.space(content, 8);
    content.addView(screen.button("Guia do Meu Pluggy", false, () -> screen.openProvider("https://meu.pluggy.ai/api-guide")));
    screen.space(content, 8);
    content.addView(screen.button("Importar ativação protegida", false, () -> {
      // The import requires a device lock; without one it only shows a toast and returns before
      // opening the picker.
      if (!screen.deviceSecure()) {
        screen.toast("Configure um PIN ou senha de bloqueio no Android antes de ativar bancos.");
        return;
      }
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.setType("application/json");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      // The chosen JSON document comes back through the activity result with request code 103, so
      // the handler must check that same code.
      screen.startActivityForResult(intent, 103);
    }));
    screen.help(content, "bank-activation-help", "Como conectar",
        "Conecte os bancos no Meu Pluggy e configure a API no painel privado. Vincule este celular, confira o código no painel e importe a ativação protegida. As chaves ficam no servidor.");
    if (connected) content.addView(screen.link("Remover ativação", () ->
        new AlertDialog.Builder(screen).setTitle("Remover a ativação local?")
            .setMessage("O app deixará de acessar o servidor. Para revogar o compartilhamento no banco, gerencie os consentimentos no Meu Pluggy.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Remover", (dialog, which) -> {
              // Removal deletes the three stored bank entries, resets sync and redraws, so banks
              // then finds no config and shows the disconnected layout.
              SecureStore.remove(screen, "bank_config");
              SecureStore.remove(screen, "bank_snapshot");
              SecureStore.remove(screen, "bank_sync_result");
              BankSync.reset(screen);
              screen.render();
            }).show()));
  }

  public static void banks(MainActivity activity) {
    // Bank data is shown only on a secured device. Otherwise the screen offers a shortcut to the
    // system security settings and stops there.
    if (!activity.deviceSecure()) {
      activity.note(activity.content, "Ative o bloqueio de tela para consultar seus bancos.");
      activity.content.addView(activity.button("Configurar bloqueio", true,
          () -> activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS))));
      return;
    }
    JSONObject config = activity.bankValue("bank_config");
    JSONObject snapshot = activity.bankValue("bank_snapshot");
    // The connection state depends only on whether a bank config is stored, not on whether a
    // snapshot exists.
    boolean connected = config != null;
    LinearLayout sync = activity.card(activity.content, activity.SOFT, 16);
    activity.addText(sync, "Bancos", 19, activity.INK, true);
    activity.addText(sync, "Somente consulta", 11, activity.MUTED, false);
    activity.space(sync, 7);
    Switch automatic = new Switch(activity);
    automatic.setText("Atualização automática");
    automatic.setTextSize(13); automatic.setTextColor(AppTheme.foreground(activity.INK));
    automatic.setMinHeight(activity.dp(48)); automatic.setChecked(BankSync.enabled(activity));
    // Redraws while keeping the scroll position, which also refreshes the organize switch whose
    // enabled state depends on this setting.
    automatic.setOnCheckedChangeListener((button, value) -> { BankSync.enabled(activity, value); activity.renderKeepingScroll(); });
    sync.addView(automatic);
    Switch autoOrganize = new Switch(activity);
    autoOrganize.setText("Organizar contas, gastos e assinaturas");
    autoOrganize.setTextSize(12); autoOrganize.setTextColor(AppTheme.foreground(activity.INK));
    // Organizing defaults to on when the preference has never been written.
    autoOrganize.setMinHeight(activity.dp(48)); autoOrganize.setChecked(BankSync.prefs(activity).getBoolean("organize", true));
    autoOrganize.setEnabled(BankSync.enabled(activity));
    autoOrganize.setOnCheckedChangeListener((button, value) -> { BankSync.organization(activity, value); activity.renderKeepingScroll(); });
    sync.addView(autoOrganize);
    // The status line uses the danger colour when syncAttention reports a problem, and the forest
    // colour otherwise.
    activity.addText(sync, BankScreens.syncLabel(activity), 12, BankScreens.syncAttention(activity) ? activity.DANGER : activity.FOREST, true);
    if (snapshot != null) activity.addText(sync, "Consulta · " + activity.bankDate(snapshot.optString("fetchedAt")), 10, activity.MUTED, false);
    // The manual refresh link appears only when connected, and its label reflects whether a sync
    // is running at the time of drawing.
    if (connected) sync.addView(activity.link(BankSync.running() ? "Consultando…" : "Atualizar agora  ↻", () -> activity.syncBanks()));
    activity.disclosure(sync, "bank-sync-detail", "Detalhes da atualização", body -> {
      activity.addText(body, BankSync.status(activity), 12, activity.MUTED, false);
      activity.space(body, 8);
      activity.addText(body, "Consulta ao abrir, a cada 15 minutos com o app aberto e periodicamente em segundo plano. O Android pode adiar. A origem bancária pode atualizar apenas uma vez ao dia. Dados recebidos não são saldo em tempo real. A organização associa cadastros sem ambiguidade, categoriza o histórico e projeta assinaturas regulares. Faturas sem valor mensal confiável, possíveis duplicatas e parcelas ficam para revisão.", 12, activity.MUTED, false);
      activity.space(body, 12);
    });
    activity.space(activity.content, 16);
    if (snapshot != null) BankScreens.integration(activity, snapshot);
    // The two bank ids are fixed, so each gets a card even when the snapshot has no entry for it.
    for (String bank : new String[] {"itau", "nubank"}) {
      JSONObject data = null;
      // When several entries share an id, the last match in the list is used.
      if (snapshot != null) for (JSONObject item : Engine.rows(snapshot, "banks")) if (bank.equals(item.optString("id"))) data = item;
      LinearLayout card = activity.card(activity.content, Color.WHITE, 17);
      activity.addText(card, PurchaseEngine.bankName(bank), 19, activity.INK, true); activity.space(card, 5);
      // Details appear only for state "ok". Otherwise a null entry reads as waiting or not
      // connected, depending on the config, "needs_consent" asks to renew the authorization and
      // any other state reads as unavailable.
      if (data != null && data.optString("state").equals("ok")) {
        activity.addText(card, "Origem · " + (data.optString("sourceUpdatedAt").isEmpty() ? "Data não informada" : activity.bankDate(data.optString("sourceUpdatedAt"))), 10, activity.MUTED, false);
        for (JSONObject account : Engine.rows(data, "accounts")) {
          // Accounts of type CREDIT are labelled as cards; other accounts fall back to "Conta"
          // when the name is missing.
          activity.space(card, 18); boolean creditCard = account.optString("type").equals("CREDIT"); activity.addText(card, creditCard ? "Cartão · " + account.optString("name") : account.optString("name", "Conta"), 13, activity.INK, true); activity.space(card, 5);
          // The key check separates a missing balance from a real balance of zero.
          activity.addText(card, account.has("balanceCents") ? activity.money(account.optLong("balanceCents")) : "Saldo não informado", 24, activity.INK, true);
          activity.addText(card, creditCard ? "Uso total do cartão · não é a fatura" : "Saldo informado pelo banco", 10, activity.MUTED, false);
          // The key combines the bank id with the account key. It names this disclosure and
          // prefixes the nested help and transaction keys, so each account keeps its own.
          String key = "bank-" + bank + "-" + BankIntegration.accountKey(bank, account);
          activity.disclosure(card, key, "Detalhes da conta", body -> {
            JSONObject credit = account.optJSONObject("credit");
            if (credit != null) {
              if (credit.has("limitCents")) PlanningScreens.line(activity, body, "Limite total", credit.optLong("limitCents"));
              if (credit.has("availableCents")) PlanningScreens.line(activity, body, "Limite livre", credit.optLong("availableCents"));
              if (!credit.optString("dueDate").isEmpty()) activity.addText(body, "Vencimento · " + credit.optString("dueDate"), 11, activity.MUTED, false);
            }
            activity.help(body, key + "-meaning", "Sobre este valor", creditCard
                ? "É o uso total do cartão informado pelo banco e pode incluir outros meses. A fatura mensal é conferida separadamente no planejamento."
                : "Saldo na data informada pelo banco. A consulta não antecipa a atualização na origem.");
            transactions(activity, body, account, key);
          });
          BankScreens.account(activity, bank, account, data, snapshot, card);
        }
      } else activity.addText(card, data == null ? (connected ? "Aguardando consulta" : "Não conectado") : data.optString("state").equals("needs_consent") ? "Renove a autorização" : "Consulta indisponível", 12, activity.DANGER, false);
      activity.space(activity.content, 16);
    }
    // When connected, the activation controls sit inside a collapsible card and show the remove
    // option; otherwise they are drawn openly and without it.
    if (connected) activity.disclosure(activity.card(activity.content, Color.WHITE, 14), "bank-settings", "Gerenciar conexão", body -> activation(activity, body, true));
    else activation(activity, activity.content, false);
  }

  static void transactions(MainActivity activity, LinearLayout body, JSONObject account, String key) {
    // The header counts every transaction, but at most the first 15, in list order, are drawn.
    List<JSONObject> recent = Engine.rows(account, "transactions");
    activity.disclosure(body, key + "-transactions", "Movimentações · " + recent.size(), entries -> {
      for (int index = 0; index < Math.min(15, recent.size()); index++) {
        JSONObject item = recent.get(index);
        // The sign comes from the direction: OUT gives a minus, IN a plus and anything else no
        // sign, with amountCents formatted as it is.
        String signal = BankIntegration.direction(item).equals("OUT") ? "−" : BankIntegration.direction(item).equals("IN") ? "+" : "";
        activity.addText(entries, item.optString("description", "Lançamento"), 12, activity.INK, false);
        // A date that cannot be parsed shows "Data não informada" instead of a formatted day.
        activity.addText(entries, signal + activity.money(item.optLong("amountCents")) + " · " + (BankIntegration.date(item.optString("date")) == null ? "Data não informada" : activity.dlabel(BankIntegration.date(item.optString("date")))), 11, activity.MUTED, false);
        activity.space(entries, 10);
      }
      // The link to the full statement review comes after the list and appears even when there are
      // no transactions.
      entries.addView(activity.link("Abrir revisão do extrato  ›", () -> BankScreens.open(activity)));
    });
  }

}

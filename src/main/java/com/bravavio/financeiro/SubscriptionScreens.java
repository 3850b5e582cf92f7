/*
 * Lists subscription forecasts kept in the state's bankAutomation rows and lets the user add one
 * or change its amount and status. show sums only active rows into the monthly forecast and draws
 * a card per row. edit and add build forms whose save actions produce a new state through
 * BankAutomation and store it with PlanningScreens.persist. Each source is stored as a kind plus a
 * local id: CREDIT is looked up among cards and any other kind among accounts.
 */
package com.bravavio.financeiro;

import android.graphics.Color;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class SubscriptionScreens {

  /**
   * A state without bankAutomation yields an empty list, so callers need no null check.
   */
  static List<JSONObject> rows(JSONObject state) {
    JSONObject config = state.optJSONObject("bankAutomation");
    return config == null ? new ArrayList<>() : Engine.rows(config, "subscriptions");
  }

  public static void show(MainActivity app) {
    app.addText(app.content, "Assinaturas", 23, MainActivity.INK, true);
    app.space(app.content, 10);
    app.content.addView(app.button("＋ Adicionar assinatura", true, () -> add(app)));
    app.space(app.content, 12);
    List<JSONObject> subscriptions = rows(app.state);
    long monthly = 0;
    for (JSONObject row : subscriptions) {
      // Paused and unconfirmed rows count toward the list size below but not toward the monthly
      // total.
      if (row.optString("status").equals("active")) monthly += row.optLong("amount");
    }
    LinearLayout summary = app.card(app.content, MainActivity.SOFT, 16);
    app.addText(summary, "Recorrências ativas · previsão mensal", 12, MainActivity.MUTED, false);
    app.addText(summary, app.money(monthly), 28, MainActivity.FOREST, true);
    app.addText(summary, subscriptions.size() + " serviço(s) encontrado(s) ou cadastrado(s)",
        11, MainActivity.MUTED, false);
    app.help(summary, "subscription-rules", "Como contamos",
        "Cobranças de meses diferentes compõem o histórico de um serviço. Recorrência regular "
            + "em pelo menos dois meses pode gerar uma previsão. Mais de uma cobrança no mesmo mês "
            + "fica para revisão. Os próximos valores são estimados e não são novos pagamentos. "
            + "Pausar aqui só remove a previsão; não cancela a assinatura no fornecedor.");
    app.space(app.content, 15);
    if (subscriptions.isEmpty()) {
      app.note(app.content,
          "As assinaturas aparecem após a organização do extrato. Você também pode adicionar "
              + "uma previsão.");
      return;
    }
    for (JSONObject row : subscriptions) {
      String status = row.optString("status");
      LinearLayout card = app.card(app.content, Color.WHITE, 16);
      app.addText(card, row.optString("name"), 15, MainActivity.INK, true);
      app.space(card, 6);
      app.addText(card, app.money(row.optLong("amount")) + " / mês", 24, MainActivity.FOREST, true);
      // Any status other than active or paused is shown as a subscription awaiting confirmation.
      app.addText(card, status.equals("active")
              ? "Na previsão · " + (row.optBoolean("userEdited")
                  ? "confirmada por você" : "detectada automaticamente")
              : status.equals("paused") ? "Previsão pausada" : "Possível assinatura · precisa confirmar",
          11, MainActivity.MUTED, false);
      JSONObject source = Engine.find(app.state,
          row.optString("kind").equals("CREDIT") ? "cards" : "accounts", row.optString("localId"));
      // A missing card or account shows a placeholder text instead of a name.
      app.addText(card, (source == null ? "Cadastro indisponível"
          : source.optString("name")) + " · dia " + row.optInt("day"), 11, MainActivity.MUTED, false);
      app.help(card, "subscription-history-" + row.optString("id"),
          "Histórico e motivo", row.optInt("months") + " mês(es) observado(s). Última cobrança: "
              + row.optString("lastDate") + ". " + row.optString("reason"));
      // Non-active rows open the same editor, where choosing Ativa confirms or resumes the
      // forecast.
      card.addView(app.link(status.equals("active") ? "Ajustar valor ou pausar  ›"
          : "Confirmar / retomar previsão  ›", () -> edit(app, row)));
      app.space(app.content, 12);
    }
  }

  static void edit(MainActivity app, JSONObject row) {
    MainActivity.Form form = app.new Form();
    form.e("amount", "Valor mensal previsto (R$)",
        app.value(row.optLong("amount")), true);
    form.s("status", "Previsão", Arrays.asList("Ativa", "Pausada"),
        Arrays.asList("active", "paused"), "active");
    form.info("A alteração vale para valores futuros. Cobranças já importadas são preservadas. "
        + "Pausar no Bravavio não cancela a contratação no fornecedor.");
    // The amount and status change only through BankAutomation.changeSubscription, and the state
    // it returns is what gets persisted.
    form.show(row.optString("name"), "Salvar", () ->
        PlanningScreens.persist(app, BankAutomation.changeSubscription(app.state,
            row.optString("id"), form.choice("status"),
            form.amount("amount"), app.now)));
  }

  static void add(MainActivity app) {
    // A demo state sends the user to app.start instead of opening the form.
    if (app.state.optBoolean("demo")) { app.start(); return; }
    MainActivity.Form form = app.new Form();
    form.e("name", "Serviço / assinatura", "", false);
    form.e("amount", "Valor mensal (R$)", "", true);
    form.e("day", "Dia da cobrança", "10", true);
    List<String> labels = new ArrayList<>();
    List<String> values = new ArrayList<>();
    for (JSONObject card : Engine.rows(app.state, "cards")) {
      labels.add("Cartão · " + card.optString("name"));
      // Each choice encodes kind and id as "KIND:id". The save action splits it back, and CREDIT
      // matches the cards lookup in show.
      values.add("CREDIT:" + card.optString("id"));
    }
    for (JSONObject account : Engine.rows(app.state, "accounts")) {
      labels.add("Conta · " + account.optString("name"));
      values.add("BANK:" + account.optString("id"));
    }
    if (values.isEmpty()) { app.toast("Cadastre uma conta ou cartão primeiro."); return; }
    form.s("source", "Onde é cobrada?", labels, values, null);
    form.info("Cria uma previsão mensal a partir da próxima cobrança. Confira se o serviço "
        + "já está em Contas ou Assinaturas para evitar duplicação.");
    form.show("Adicionar assinatura", "Criar previsão", () -> {
      // Changes go into next, built from Engine.copy and passed through BankAutomation.upgrade
      // before any field is read or written.
      JSONObject next = Engine.copy(app.state);
      BankAutomation.upgrade(next);
      String[] source = form.choice("source").split(":");
      int day = form.day("day");
      LocalDate date = Engine.due(Engine.month(app.now), day);
      // The first charge falls in the current month only if that date is strictly after today.
      // With today the 15th and day 10, or today the 10th itself, it moves to the 10th of next
      // month.
      if (!date.isAfter(app.now)) date = Engine.due(Engine.shift(Engine.month(app.now), 1), day);
      // The id hashes a random UUID, and remoteKey hashes that id again with a "manual|" prefix.
      String id = PurchaseEngine.hash(UUID.randomUUID().toString());
      // Marked active and userEdited with months 1, so show lists it as a forecast confirmed by
      // the user.
      JSONObject manual = Engine.obj("id", id, "bank", "manual",
          "remoteKey", PurchaseEngine.hash("manual|" + id),
          "kind", source[0], "localId", source[1], "name", form.required("name"),
          "merchant", BankClassifier.merchant(form.required("name")),
          "amount", form.amount("amount"), "day", day, "nextDate", date.toString(),
          "lastDate", app.now.toString(), "months", 1, "status", "active",
          "userEdited", true, "reason", "Previsão mensal cadastrada por você.");
      Engine.arr(BankAutomation.meta(next), "subscriptions").put(manual);
      // Scheduling runs after the row is appended, so the new subscription is already part of next
      // when it runs.
      BankAutomation.schedule(next, app.now);
      PlanningScreens.persist(app, next);
    });
  }
}

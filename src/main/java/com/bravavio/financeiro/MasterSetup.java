/*
 * Runs the onboarding screen for the "master" plan, from linking a bank account through a one-time
 * review of the imported data. `required` decides whether the screen applies, and `show` picks one
 * of three stages from two stored values: connect, fetch a snapshot, or review it. `review` builds
 * a proposal from the snapshot against the current state and shows an editable card only for items
 * that differ. On confirmation it reloads the stored state under a lock and rejects the change if
 * the state has changed. It then rebuilds the proposal without the excluded remote accounts,
 * applies the user's edits, validates the result and writes it. The shared `busy` flag lets only
 * one snapshot fetch run at a time.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class MasterSetup {
  /**
   * Shared by every render of this screen. It stops a second fetch thread from starting, and the
   * fetch button's label reads it, so a re-render during a fetch shows progress.
   */
  static final AtomicBoolean busy = new AtomicBoolean(false);

  /**
   * The review counts as pending while the completion marker is absent. A failed read also counts
   * as pending, so the screen is shown again rather than skipped.
   */
  static boolean pending(Context c) {
    try {
      return SecureStore.read(c, "master_review_complete") == null;
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * All five conditions must hold. The null check on `s` comes before `optString` is called on it.
   */
  static boolean required(MainActivity activity) {
    JSONObject s = Plans.status(activity);
    return AccountGate.admin(activity)
        && Plans.owner(activity)
        && s != null
        && "master".equals(s.optString("selectedPlan"))
        && pending(activity);
  }

  static void show(MainActivity a) {
    Intent intent = a.getIntent();
    Uri link = intent == null ? null : intent.getData();
    // Only a link with the app's own scheme and the host "activate" is handled here.
    if (link != null
        && AccountGate.scheme(a).equals(link.getScheme())
        && "activate".equals(link.getHost())) {
      // Clearing the intent's data consumes the link, so later renders, which read the same
      // intent, do not process it again.
      intent.setData(null);
      try {
        a.confirmBankActivation(
            DevicePairing.open(
                a, ActivationLink.envelope(link.toString(), "activate", AccountGate.scheme(a))));
      } catch (Exception e) {
        // Any failure while decoding the envelope or opening the pairing is reported as an expired
        // link. The rest of the screen still renders below it.
        a.toast("O vínculo expirou. Comece novamente neste aplicativo Admin.");
      }
    }
    LinearLayout box =
        AccountGate.screen(
            a,
            "Master · seu laboratório",
            "Primeiro conectamos sua conta. Depois eu preparo uma revisão: você confirma, edita ou exclui sugestões antes de liberar a automação.");
    // No bank config leads to the connect stage, a config without a snapshot leads to the fetch
    // stage, and both together lead to the review.
    JSONObject bank = Plans.value(a, "bank_config");
    JSONObject found = Plans.value(a, "master_review_snapshot");
    if (bank == null) {
      box.addView(
          a.button(
              "Conectar meus bancos pelo Meu Pluggy",
              true,
              () -> new Thread(() -> {
                try {
                  JSONObject session = DevicePairing.prepare(a);
                  a.runOnUiThread(() ->
                      new AlertDialog.Builder(a)
                          .setTitle("Vincular Bravavio Admin")
                          .setMessage("Confira este código no painel privado:\n\n" + session.optString("fingerprint"))
                          .setPositiveButton("Abrir meu painel", (d, w) -> a.openProvider(session.optString("url")))
                          .setNegativeButton("Voltar", null)
                          .show());
                } catch (Exception e) {
                  a.runOnUiThread(() -> a.toast("Não foi possível preparar o vínculo."));
                }
              }).start()));
    } else if (found == null) {
      a.addText(
          box,
          "A consulta é somente de leitura. Nenhuma senha bancária é pedida pelo Bravavio. A integração atual é pessoal, com Itaú e Nubank.",
          12,
          MainActivity.MUTED,
          false);
      box.addView(
          a.button(
              busy.get() ? "Consultando…" : "Buscar dados para revisão",
              true,
              () -> {
                // `compareAndSet` turns a second tap during a running fetch into a no-op.
                if (!busy.compareAndSet(false, true)) return;
                new Thread(
                        () -> {
                          try {
                            JSONObject data = BankClient.snapshot(bank);
                            // The snapshot is validated before it is stored. A rejected snapshot
                            // is never persisted, and the screen stays in the fetch stage.
                            BankCashSync.validateSnapshot(data);
                            SecureStore.write(a, "master_review_snapshot", data.toString());
                          } catch (Exception e) {
                            a.runOnUiThread(() -> a.toast(e.getMessage()));
                          } finally {
                            busy.set(false);
                            a.runOnUiThread(a::render);
                          }
                        },
                        "bravavio-master-review")
                    .start();
              }));
    } else {
      review(a, box, found);
    }
    // This manual-registration link is added in every stage.
    box.addView(a.link("Usar o cadastro manual por enquanto", () -> AccountGate.send(a, "select-plan", Engine.obj("plan", "free"))));
  }

  static void review(MainActivity a, LinearLayout box, JSONObject found) {
    final String digest;
    final JSONObject proposal;
    final List<Row> rows = new ArrayList<>();
    final long basedAt;
    try {
      // The same timestamp is passed to the second `propose` at confirmation, so both proposals
      // share one reference time.
      basedAt = System.currentTimeMillis();
      // Digest of the state as it was when the review was shown. Confirmation compares it with the
      // freshly loaded state to detect changes made in between.
      digest = UndoEngine.digest(a.state);
      proposal =
          MasterImport.propose(a.state, Plans.status(a).getJSONObject("profile"), found, basedAt);
      a.addText(box, "Revisar os valores encontrados", 22, MainActivity.INK, true);
      a.addText(
          box,
          "Sugestões não são certezas. Confira nomes, valores, datas e a origem. Um salário passado já incluído no saldo não será somado de novo ao caixa. Cobranças futuras são estimativas.",
          12,
          MainActivity.MUTED,
          false);
      a.addText(box, "Consulta recebida: " + found.optString("fetchedAt"), 11, MainActivity.MUTED, false);
      for (String field : Arrays.asList("accounts", "cards", "incomes", "bills", "subscriptions")) {
        // Assinaturas ficam nos metadados da automação, não no estado principal.
        JSONObject holder =
            "subscriptions".equals(field) ? BankAutomation.meta(proposal) : proposal;
        for (JSONObject item : Engine.rows(holder, field)) {
          JSONObject previous = Engine.find(
              "subscriptions".equals(field)
                  ? BankAutomation.meta(a.state)
                  : a.state,
              field,
              item.optString("id"));
          // Items whose digest equals that of the existing item with the same id are skipped, so
          // only new or changed suggestions get a card and a `Row`.
          if (previous != null && UndoEngine.digest(previous).equals(UndoEngine.digest(item))) continue;
          Row row = new Row();
          row.field = field;
          row.id = item.optString("id");
          row.value = item;
          LinearLayout card = a.card(box, Color.WHITE, 15);
          row.keep = new CheckBox(a);
          row.keep.setText(
              field.equals("accounts")
                  ? "Conta bancária"
                  : field.equals("cards")
                      ? "Cartão · ciclo oficial"
                      : field.equals("incomes")
                          ? "Possível entrada recorrente"
                          : field.equals("subscriptions") ? "Possível assinatura" : "Possível conta");
          // Every suggestion starts as kept; the user opts out by unchecking it.
          row.keep.setChecked(true);
          card.addView(row.keep);
          row.name = new EditText(a);
          row.name.setText(item.optString("name"));
          row.name.setHint("Nome");
          card.addView(row.name);
          // This key mapping is repeated when the edits are written back; both places must stay in
          // sync.
          String valueKey = field.equals("accounts") ? "balance" : (field.equals("cards") ? "limit" : "amount");
          row.amount = new EditText(a);
          row.amount.setHint(field.equals("cards") ? "Limite (R$)" : "Valor (R$)");
          row.amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
          // Stored values are cents: 12345 is shown as "123.45". `Locale.US` forces a dot
          // separator, and confirmation accepts either a dot or a comma.
          row.amount.setText(String.format(Locale.US, "%.2f", item.optLong(valueKey) / 100.0));
          card.addView(row.amount);
          // A day editor exists only for items that carry a "day". Confirmation checks `r.day` for
          // null for the same reason.
          if (item.has("day")) {
            row.day = new EditText(a);
            row.day.setInputType(InputType.TYPE_CLASS_NUMBER);
            row.day.setHint("Dia do mês");
            row.day.setText(String.valueOf(item.optInt("day")));
            card.addView(row.day);
          }
          if (field.equals("cards")) {
            a.addText(
                card,
                "Fechamento: "
                    + item.optInt("closingDay")
                    + " · Vencimento: "
                    + item.optInt("dueDay")
                    + ". Revise o ciclo no cadastro do cartão após confirmar.",
                11,
                MainActivity.MUTED,
                false);
          }
          if (field.equals("subscriptions")) {
            a.addText(card, item.optString("reason"), 11, MainActivity.MUTED, false);
          }
          if (field.equals("accounts") || field.equals("cards")) {
            // The remote id comes from the bank link whose `localId` matches; if several match,
            // the last one wins. Only accounts and cards get one, so unchecking them excludes a
            // remote account instead of deleting a local item.
            for (JSONObject link : Engine.rows(proposal, "bankLinks")) {
              if (link.optString("localId").equals(row.id)) row.remote = link.optString("id");
            }
          }
          rows.add(row);
          a.space(box, 10);
        }
      }
      final CheckBox history = new CheckBox(a);
      history.setChecked(true);
      history.setText("Importar o histórico encontrado. Transferências e casos incertos continuam sujeitos à revisão bancária.");
      box.addView(history);
      a.space(box, 14);
      box.addView(
          a.button(
              "Confirmar revisão e iniciar Master",
              true,
              () -> {
                try {
                  // Loading, checking and writing the state all happen inside one lock on
                  // `PurchaseStore.class`.
                  synchronized (PurchaseStore.class) {
                    String loadedState = SecureStore.loadState(a);
                    // A missing stored state is treated as a blank one, so its digest is compared
                    // like any other.
                    JSONObject current = loadedState == null ? Engine.blank() : new JSONObject(loadedState);
                    if (!digest.equals(UndoEngine.digest(current))) {
                      throw new Exception("Seu cadastro mudou. Reabra a revisão antes de confirmar.");
                    }
                    Set<String> excluded = new HashSet<>();
                    for (Row r : rows) {
                      // Only unchecked rows with a remote id are excluded here; other unchecked
                      // rows are handled later, in the loop over the rows.
                      if (r.remote != null && !r.keep.isChecked()) excluded.add(r.remote);
                    }
                    // Contas remotas excluídas ficam registradas nas configurações.
                    JSONObject excludedVault = new JSONObject();
                    for (String id : excluded) Engine.put(excludedVault, id, true);
                    // The exclusions are written into `current`'s settings before `current` is
                    // passed to the second proposal.
                    Engine.put(Engine.map(current, "settings"), "masterExcludedAccounts", excludedVault);
                    // Refaz a proposta sem as contas remotas desmarcadas.
                    JSONObject scopedFound = MasterImport.filtered(found, excluded);
                    JSONObject result =
                        MasterImport.propose(
                            current,
                            Plans.status(a).getJSONObject("profile"),
                            scopedFound,
                            basedAt);
                    for (Row r : rows) {
                      String field = r.field;
                      boolean subscription = "subscriptions".equals(field);
                      JSONObject target = Engine.find(
                          subscription ? BankAutomation.meta(result) : result, field, r.id);
                      // An item that the rebuilt proposal no longer contains, for example one from
                      // an excluded account, is skipped.
                      if (target == null) continue;
                      // When a row is unchecked, a subscription is paused and its derived bills
                      // are dropped. A non-linked item is removed. A linked item is left alone,
                      // because the filtered snapshot already handles it.
                      if (!r.keep.isChecked()) {
                        if (subscription) {
                          // A assinatura fica pausada e as contas previstas derivadas dela são
                          // removidas: BankAutomation.schedule marca cada uma com autoSubscription.
                          Engine.put(target, "status", "paused");
                          Engine.put(target, "userEdited", true);
                          for (JSONObject bill : Engine.rows(result, "bills"))
                            if (r.id.equals(bill.optString("autoSubscription")))
                              Engine.remove(result, "bills", bill.optString("id"));
                        } else if (r.remote == null) {
                          Engine.remove(result, field, r.id);
                        }
                        continue;
                      }
                      String name = r.name.getText().toString().trim();
                      // The name must have between 1 and 200 characters after trimming.
                      if (name.isEmpty() || name.length() > 200) {
                        throw new Exception("Confira o nome de cada sugestão.");
                      }
                      // "12,5" becomes 12.5, then 1250 cents. Input with more than two decimals,
                      // such as "1.005", makes `longValueExact` throw. That error, like an empty
                      // field, ends up in the toast.
                      BigDecimal value = new BigDecimal(r.amount.getText().toString().replace(",", ".")).movePointRight(2);
                      long cents = value.longValueExact();
                      // The magnitude may be at most 100,000,000,000 cents. Negative values are
                      // allowed only for account balances.
                      if (Math.abs(cents) > 100000000000L || (!field.equals("accounts") && cents < 0)) {
                        throw new Exception("Confira os valores.");
                      }
                      Engine.put(target, "name", name);
                      Engine.put(target, field.equals("accounts") ? "balance" : (field.equals("cards") ? "limit" : "amount"), cents);
                      if (r.day != null) {
                        // An empty or non-numeric day makes `parseInt` throw, and the confirmation
                        // is aborted through the catch block.
                        int day = Integer.parseInt(r.day.getText().toString());
                        if (day < 1 || day > 31) throw new Exception("O dia precisa estar entre 1 e 31.");
                        Engine.put(target, "day", day);
                      }
                      if (subscription) Engine.put(target, "userEdited", true);
                    }
                    // With history unchecked, the proposal's expenses are replaced by those of the
                    // current state. The movements behind the dropped ones stay reviewed as
                    // ignored, as when an imported expense is removed.
                    if (!history.isChecked()) {
                      // Only expenses that are new in the proposal go through `removeExpense`;
                      // expenses already in the current state are kept by the copy below.
                      for (JSONObject expense : Engine.rows(result, "expenses"))
                        if (Engine.find(current, "expenses", expense.optString("id")) == null)
                          BankIntegration.removeExpense(result, expense);
                      Engine.put(result, "expenses", Engine.copy(current).optJSONArray("expenses"));
                    }
                    // Validation runs before any write. A failure leaves the stored state, the
                    // completion flag and the snapshot untouched.
                    if (!Engine.valid(result)) throw new Exception("Há valores ou vínculos inconsistentes. Confira a revisão.");
                    // The state is written first, then the completion marker, then the snapshot is
                    // removed. The in-memory state is replaced last.
                    SecureStore.write(a, "state", result.toString());
                    SecureStore.write(a, "master_review_complete", "1");
                    SecureStore.remove(a, "master_review_snapshot");
                    a.state = result;
                  }
                  // After the lock is released, sync is scheduled and the app leaves onboarding
                  // for the overview tab.
                  BankSync.schedule(a);
                  a.onboarding = null;
                  a.tab = "overview";
                  a.render();
                } catch (Exception e) {
                  // An exception with no message falls back to a generic prompt.
                  a.toast(e.getMessage() == null ? "Confira os dados antes de confirmar." : e.getMessage());
                }
              }));
    } catch (Exception e) {
      // Any failure while building the proposal or the cards lands here, and cards added before
      // the failure stay on screen. The retry button deletes the snapshot, which sends the screen
      // back to the fetch stage.
      a.note(box, "A origem ainda não forneceu dados suficientes: " + e.getMessage());
      box.addView(a.button("Consultar novamente", false, () -> { SecureStore.remove(a, "master_review_snapshot"); a.render(); }));
    }
  }

  /**
   * One displayed suggestion. It links the suggestion's field and id to its editors, and carries
   * the remote account id for linked accounts and cards.
   */
  static final class Row {
    String field;
    String id;
    JSONObject value;
    CheckBox keep;
    EditText name;
    EditText amount;
    EditText day;
    String remote;
  }
}

/*
 * Opens one form for adding or editing an income entry. On save it builds the entry JSON and
 * passes it, with a status and an account, to Planning.saveIncome. It writes the result through
 * SecureStore and only then replaces a.state. Demo state skips the form and calls a.start instead.
 * A null argument means add: the entry gets a new random id and extra fields for whether the money
 * has already arrived and which account receives it.
 */
package com.bravavio.financeiro;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public final class IncomeScreens {
    public static void edit(MainActivity a, JSONObject in) {
        if (a.state.optBoolean("demo")) { a.start(); return; }
        boolean add = in == null; JSONObject old = add ? new JSONObject() : in;
        String id = add ? UUID.randomUUID().toString() : old.optString("id");
        MainActivity.Form form = a.new Form();
        form.e("name", "Nome da entrada", old.optString("name"), false);
        form.s("kind", "Tipo de renda", Arrays.asList(
                        "Salário", "Renda extra · variável", "Outra entrada"),
                Arrays.asList("salary", "extra", "other"),
                old.optString("setupIncomeKind", old.optBoolean("estimated") ? "extra" : "other"));
        form.e("amount", "Valor (R$)", add ? "" : a.value(old.optLong("amount")), true);
        form.e("day", "Dia previsto de recebimento",
                String.valueOf(old.optInt("day", a.now.getDayOfMonth())), true);
        // New entries default to the month being browsed.
        form.months("month", "Mês da primeira entrada", old.optString("startMonth", a.selectedMonth));
        form.c("recurring", "Repete todos os meses", old.optBoolean("recurring", true));
        form.c("estimated", "Valor incerto · vendas, comissões ou outra estimativa",
                old.optBoolean("estimated"));
        if (add) {
            form.s("status", "Esse dinheiro já entrou?", Arrays.asList(
                            "Ainda vou receber · incluir na previsão",
                            "Já recebi · somar ao saldo da conta",
                            "Já recebi · já está no saldo cadastrado"),
                    Arrays.asList("expected", "received", "included"), "expected");
            form.accounts("account", "Conta para somar o recebimento", true);
            Spinner account = form.selects.get("account");
            // The account spinner starts disabled and dimmed because the default status is
            // expected. The listener below enables it only when the status is received.
            account.setEnabled(false); account.setAlpha(.45f);
            form.selects.get("status").setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    boolean money = form.choice("status").equals("received");
                    account.setEnabled(money); account.setAlpha(money ? 1 : .45f);
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            form.info("A receber atualiza a sobra prevista do mês. Já recebi soma uma vez à conta escolhida. Se você já informou esse dinheiro no saldo da conta, escolha a terceira opção para não duplicar.");
        } else {
            form.info("Editar o valor muda a previsão dos recebimentos pendentes. Recebimentos já confirmados e saldos das contas são preservados. Para registrar dinheiro que acabou de entrar, use Confirmar recebimento na lista.");
        }
        form.info("Com bancos conectados, o salário identificado no extrato é a referência. Renda extra continua variável.");
        form.info("Desmarque a repetição para cadastrar uma entrada pontual. Entradas com a data passada continuam na previsão, sinalizadas para conferência; entram na sobra prevista, com um aviso separado para conferir o recebimento.");
        form.show(add ? "Adicionar entrada" : "Editar entrada", "Salvar entrada", () -> {
            String month = form.choice("month");
            // Edits always pass expected and an empty account, whatever receipts the entry already
            // has.
            String status = add ? form.choice("status") : "expected";
            // estimated is true for the extra kind even when the checkbox is unchecked, and
            // setupExtra mirrors the kind.
            JSONObject item = Engine.obj("id", id, "name", form.required("name"),
                    "amount", form.amount("amount"), "day", form.day("day"), "startMonth", month,
                    "recurring", form.checked("recurring"),
                    "estimated", form.choice("kind").equals("extra") || form.checked("estimated"),
                    "setupIncomeKind", form.choice("kind"),
                    "setupExtra", form.choice("kind").equals("extra"));
            // A bank salary reference survives an edit only while the kind stays salary. Switching
            // kind drops it, and the kept value is a copy of the old one.
            if (old.optJSONObject("bankSalaryReference") != null
                    && form.choice("kind").equals("salary")) Engine.put(item, "bankSalaryReference",
                    Engine.copy(old.optJSONObject("bankSalaryReference")));
            JSONObject next = Planning.saveIncome(a.state, item, status, month,
                    add ? form.choice("account") : "");
            // Storage is written before a.state changes, so a failed write leaves the previous
            // state in memory and reports the failure through the thrown message.
            try { SecureStore.write(a, "state", next.toString()); }
            catch (Exception e) { throw new IllegalArgumentException(
                    "Não foi possível salvar. A entrada anterior foi preservada."); }
            a.state = next;
            // If the saved entry does not occur in the month being browsed, such as a one-off set
            // for a later month, the view moves to its start month.
            if (!Planning.incomeOccurs(item, a.selectedMonth)) a.selectedMonth = month;
            a.tab = "data"; a.section = "incomes";
            // Reminders are rescheduled only after a.state holds the new entry.
            ReminderReceiver.schedule(a);
            a.render();
            // The expected message names a.selectedMonth, which may have just moved to the entry's
            // start month.
            a.toast(status.equals("received") ? "Recebimento somado à conta e previsão atualizada."
                    : status.equals("included") ? "Recebimento registrado sem duplicar o saldo."
                    : "Entrada salva na previsão de " + a.mlabel(a.selectedMonth) + ".");
        });
    }
}

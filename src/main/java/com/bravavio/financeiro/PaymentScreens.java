/*
 * Builds the payment history screen and the dialog that turns a paid bill back into a pending one.
 * openHistory switches the activity to the payments section of the data tab and re-renders; list
 * then draws one card per entry from PaymentEngine.history, and each card's button calls correct.
 * correct reloads state and fetches the item again, then shows a form whose balance choice enables
 * or disables the refund fields. On confirm it reads the stored state fresh, applies
 * PaymentEngine.reopen and writes the result back, and only after that replaces activity.state,
 * reschedules reminders and re-renders.
 */
package com.bravavio.financeiro;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class PaymentScreens {
    /**
     * Only sets navigation fields; render has to come after both assignments so the new section is
     * the one drawn.
     */
    public static void openHistory(MainActivity activity) {
        activity.tab = "data";
        activity.section = "payments";
        activity.render();
    }

    public static void list(MainActivity activity) {
        activity.addText(activity.content, "Pagamentos registrados", 21, MainActivity.INK, true);
        activity.space(activity.content, 9);
        activity.note(activity.content,
            "Todos os meses. Se marcou como pago por engano, use Corrigir pagamento. A conta volta a ficar pendente e a previsão é recalculada, sem mexer nos outros lançamentos.");
        List<Engine.Item> history = PaymentEngine.history(activity.state);
        // Each card's button captures its own item from this snapshot; correct looks that item up
        // again before acting on it.
        for (Engine.Item item : history) {
            LinearLayout card = activity.card(activity.content, Color.WHITE, 18);
            activity.addText(card, item.name, 16, MainActivity.INK, true);
            activity.space(card, 9);
            activity.addText(card, activity.money(item.amount), 24, MainActivity.INK, false);
            activity.space(card, 7);
            activity.addText(card, activity.mlabel(item.month) + " · " + item.category, 11, MainActivity.MUTED, false);
            activity.space(card, 12);
            card.addView(activity.button("Corrigir pagamento", false, () -> correct(activity, item)));
            activity.space(activity.content, 13);
        }
        // The empty-state note comes after the loop, so an empty history still shows the heading
        // and the explanatory note above it.
        if (history.isEmpty()) {
            activity.note(activity.content, "Nenhum pagamento registrado para corrigir. As contas pendentes continuam na Visão geral.");
        }
    }

    public static void correct(MainActivity activity, Engine.Item item) {
        // Reloads first so a card that is out of date is checked against current data; if the app
        // is locked or storage failed, the method returns without feedback.
        activity.reloadState();
        if (!activity.unlocked || activity.storageFailure) return;
        Engine.Item current;
        try {
            // The item is fetched again by type, id and month; any exception is shown as a toast
            // with its message and nothing else happens.
            current = PaymentEngine.item(activity.state, item.type, item.id, item.month);
        } catch (Exception error) {
            activity.toast(error.getMessage());
            return;
        }
        // If the item is already pending, the screen is re-rendered from the reloaded state
        // instead of opening the form.
        if (!current.paid) {
            activity.toast("Esta conta já está pendente.");
            activity.render();
            return;
        }
        MainActivity.Form form = activity.new Form();
        form.info(current.name + " · " + activity.mlabel(current.month) + " · " + activity.money(current.amount));
        form.s("balance", "Como o saldo deve ficar?",
            Arrays.asList("Manter o saldo atual da conta", "Devolver um valor descontado pelo app"),
            Arrays.asList("keep", "refund"), "keep");
        form.accounts("account", "Conta que teve o desconto no app", true);
        EditText refundField = form.e("refund",
            "Valor para devolver ao saldo (R$)", activity.value(current.amount), true);
        // The account selector and refund field start disabled and dimmed because "keep" is the
        // default balance choice.
        Spinner account = form.selects.get("account");
        account.setEnabled(false);
        account.setAlpha(0.45f);
        refundField.setEnabled(false);
        refundField.setAlpha(0.45f);
        form.selects.get("balance").setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the choice by its stored value ("keep" or "refund"), not by position, and
                // switches both controls together.
                boolean refund = form.choice("balance").equals("refund");
                account.setEnabled(refund);
                account.setAlpha(refund ? 1f : 0.45f);
                refundField.setEnabled(refund);
                refundField.setAlpha(refund ? 1f : 0.45f);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        form.info("Devolva somente se o app descontou esse valor por engano e você ainda não atualizou o saldo depois. Se o saldo já corresponde ao banco, mantenha o saldo atual. A conta voltará a ficar pendente nas duas opções.");
        form.show("Corrigir pagamento", "Marcar como pendente", () -> {
            // The refund amount is read only when "refund" is chosen; otherwise 0 is passed to
            // reopen. Choosing refund with an amount of 0 is rejected before anything is saved.
            long refund = form.choice("balance").equals("refund") ? form.amount("refund") : 0L;
            if (form.choice("balance").equals("refund") && refund == 0L)
                throw new IllegalArgumentException("Informe o valor que o app descontou.");
            JSONObject next;
            try {
                // Starts from the persisted state rather than activity.state; a null load falls
                // into the generic save-error branch below.
                String saved = SecureStore.loadState(activity);
                if (saved == null) throw new Exception();
                next = PaymentEngine.reopen(new JSONObject(saved), current.type,
                    current.id, current.month, refund, form.choice("account"));
                SecureStore.write(activity, "state", next.toString());
            } catch (IllegalArgumentException error) {
                throw error;
            } catch (Exception error) {
                throw new IllegalArgumentException("Não foi possível salvar a correção. Tente novamente.");
            }
            // In-memory state is replaced only after the write succeeded, so a failed save leaves
            // the screen on the old data; the view then opens the overview on the item's month.
            activity.state = next;
            activity.tab = "overview";
            activity.selectedMonth = current.month;
            ReminderReceiver.schedule(activity);
            activity.render();
            activity.toast(refund > 0
                ? "Conta pendente e valor devolvido ao saldo do app."
                : "Conta pendente. Saldo atual preservado.");
        });
    }
}

/*
 * Walks each section of Meus dados through the real UI. at() finishes onboarding with the given
 * accounts and an optional card, then opens one section. Each test adds, edits or corrects entries
 * there and checks both the rendered rows and the amounts in a.state. Row checks look for a name,
 * Editar and an amount joined by bars in the text that screen() returns. Amounts are typed in
 * reais and asserted in cents, so 1000.00 reads back as 100000.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.ListView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeusDadosTest {
    /** A finished wizard with these accounts (and a card, if asked), open at this section of Meus dados. */
    static MainActivity at(String section, boolean card, JSONObject... accounts) throws Exception {
        ActivityController<MainActivity> app = User.start();
        JSONObject entries = Engine.obj("accounts", new JSONArray(java.util.Arrays.asList(accounts)));
        // The card's base month is the current month and its base amount is 0, so it starts with
        // no accumulated invoice.
        if (card) Engine.put(entries, "cards", new JSONArray().put(Engine.obj("id", "c1", "name", "Visa", "last4", "1234",
                "limit", 500000, "baseAmount", 0, "baseMonth", Engine.month(Engine.today()), "closingDay", 25, "dueDay", 5)));
        User.onboarded(app, entries);
        MainActivity a = app.get();
        Host.tap(a, "Meus dados");
        Host.tap(a, section);
        return a;
    }

    static JSONObject account(String id, String name, long balance) {
        return Engine.obj("id", id, "name", name, "balance", balance, "reserve", false);
    }

    static String screen(MainActivity a) {
        return OverviewTest.screen(a);
    }

    /**
     * Fails with the missing name instead of returning 0, so a lost account cannot pass a balance
     * check by accident.
     */
    static long balance(MainActivity a, String name) {
        for (JSONObject account : Engine.rows(a.state, "accounts")) if (account.optString("name").equals(name)) return account.optLong("balance");
        throw new AssertionError("Conta ausente: " + name);
    }

    @Test public void accountsAddTransferAndKeepOneWithABalance() throws Exception {
        MainActivity a = at("Contas", false);
        for (String[] account : new String[][] {{"Corrente", "1000.00"}, {"Poupança", "200.00"}}) {
            Host.tap(a, "＋ Adicionar cadastro");
            User.fill(a, "Nome da conta", account[0]);
            User.fill(a, "Saldo atual (R$)", account[1]);
            Host.tap(a, "Salvar");
        }
        Host.tap(a, "Transferir entre minhas contas");
        // 1000.01 is one cent above the 1000.00 origin balance, so the transfer is refused and
        // nothing moves.
        User.fill(a, "Valor (R$)", "1000.01");
        Host.tap(a, "Registrar");
        assertEquals("Informe um valor dentro do saldo de origem.", ShadowToast.getTextOfLatestToast());
        User.fill(a, "Valor (R$)", "300.00");
        Host.tap(a, "Registrar");
        // Moving 30000 cents leaves 100000 − 30000 = 70000 at the origin and 20000 + 30000 = 50000
        // at the destination.
        assertEquals(70000, balance(a, "Corrente"));
        assertEquals(50000, balance(a, "Poupança"));
        // Deletion is refused while the balance is not zero, so both accounts remain.
        Host.tap(a, "Excluir cadastro");
        assertEquals("Transfira ou concilie o saldo para zero antes de excluir.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Engine.rows(a.state, "accounts").size());
    }

    @Test public void cardInvoiceCorrectionNeedsTheConfirmationBox() throws Exception {
        MainActivity a = at("Cartões", false, account("a1", "Corrente", 100000));
        Host.tap(a, "＋ Adicionar cadastro");
        User.fill(a, "Nome do cartão", "Visa");
        User.fill(a, "Limite total (R$)", "5000.00");
        User.fill(a, "Fatura já acumulada (R$)", "800.00");
        // The accumulated invoice is placed in the month after the current one.
        User.choose(a, "Mês do vencimento dessa fatura", a.mlabel(Engine.shift(Engine.month(a.now), 1)));
        Host.tap(a, "Salvar");
        assertTrue(screen(a), screen(a).contains("Visa|Editar|R$ 800,00"));
        Host.tap(a, "Conferir / corrigir fatura");
        Host.tap(a, "Corrigir valor da fatura");
        User.fill(a, "Quanto ainda falta pagar na fatura do banco? (R$)", "650.00");
        Host.tap(a, "Ver resultado");
        // The first attempt, made without ticking the confirmation box, is refused; the corrected
        // value is only shown after the box is ticked.
        assertEquals("Confira o mês e o valor no banco e marque a confirmação.", ShadowToast.getTextOfLatestToast());
        Host.tap(a, "Conferi no banco o mês e o valor restante desta fatura");
        Host.tap(a, "Ver resultado");
        Host.tap(a, "Aplicar");
        // The remaining 650.00 replaces the 800.00 as the invoice shown.
        assertTrue(screen(a), screen(a).contains("Visa|Editar|R$ 650,00"));
    }

    @Test public void billsAddMonthlyAndOneOffEditAndDelete() throws Exception {
        MainActivity a = at("Compromissos", false, account("a1", "Corrente", 100000));
        for (String bill : new String[] {"Academia", "IPVA"}) {
            Host.tap(a, "＋ Adicionar cadastro");
            User.fill(a, "Qual é a conta?", bill);
            User.fill(a, "Valor (R$)", "90.00");
            // New bills start as monthly; tapping the toggle for IPVA turns it into a one-off for
            // the current month.
            if (bill.equals("IPVA")) Host.tap(a, "Repete todos os meses");
            Host.tap(a, "Salvar");
        }
        String month = a.mlabel(Engine.month(a.now));
        // Both bills fall on day 10 under Outros, since neither form was given a day or a
        // category.
        assertTrue(screen(a), screen(a).contains("Academia|Editar|R$ 90,00|Dia 10 · Outros · Mensal")
                && screen(a).contains("IPVA|Editar|R$ 90,00|Dia 10 · Outros · Somente " + month));
        // The first Editar on screen belongs to the Academia row.
        Host.tap(a, "Editar");
        User.fill(a, "Valor (R$)", "95.00");
        Host.tap(a, "Salvar");
        assertTrue(screen(a), screen(a).contains("Academia|Editar|R$ 95,00"));
        Host.tap(a, "Excluir cadastro");
        Host.tap(a, "Excluir");
        // Deletion goes through a second confirmation; only IPVA remains afterwards.
        assertEquals(1, Engine.rows(a.state, "bills").size());
        assertTrue(screen(a), !Host.shows(a, "Academia") && Host.shows(a, "IPVA"));
    }

    @Test public void incomeConfirmedIntoAnAccountRaisesItsBalance() throws Exception {
        MainActivity a = at("Entradas", false, account("a1", "Corrente", 100000));
        Host.tap(a, "＋ Adicionar cadastro");
        User.fill(a, "Nome da entrada", "Freela");
        User.fill(a, "Valor (R$)", "800.00");
        Host.tap(a, "Salvar entrada");
        assertTrue(screen(a), screen(a).contains("Freela|Editar|R$ 800,00"));
        Host.tap(a, "Confirmar recebimento");
        Host.tap(a, "Confirmar");
        // Confirming receipt adds the 80000 cents of income: 100000 + 80000 = 180000.
        assertEquals(180000, balance(a, "Corrente"));
        assertTrue(screen(a), screen(a).contains("Recebido"));
    }

    static void purchase(MainActivity a, String amount, String payment, String category) {
        Host.tap(a, "＋ Adicionar gasto");
        User.fill(a, "Valor total (R$)", amount);
        Host.type(a, "Ex.: almoço, mercado…", "Compra");
        User.choose(a, "Conta ou cartão usado no pagamento", payment);
        if (category != null) User.choose(a, "Categoria da compra", category);
    }

    @Test public void expensesDebitSplitAndNeedACategory() throws Exception {
        MainActivity a = at("Gastos", true, account("a1", "Corrente", 100000));
        purchase(a, "50.00", "Débito / Pix · Corrente", null);
        Host.tap(a, "Confirmar compra");
        // Without a category the purchase is refused and the form stays open.
        assertTrue(screen(a), Host.shows(a, "Escolha a categoria da compra."));
        User.choose(a, "Categoria da compra", "Alimentação");
        Host.tap(a, "Confirmar compra");
        // The debit takes 5000 cents: 100000 − 5000 = 95000.
        assertEquals(95000, balance(a, "Corrente"));
        Host.tap(a, "Gastos");
        purchase(a, "300.00", "Crédito · Visa", "Alimentação");
        Host.tap(a, "Parcelar");
        User.fill(a, "Quantidade de parcelas", "3");
        Host.tap(a, "Confirmar compra");
        JSONObject plan = Planning.plans(a.state).get(0);
        // A 30000-cent credit purchase split in three gives installments of 10000 cents each.
        assertEquals(10000, plan.optLong("amount"));
        assertEquals(3, plan.optInt("totalCount"));
        // A credit purchase leaves the account balance unchanged at 95000.
        assertEquals(95000, balance(a, "Corrente"));
    }

    @Test public void installmentPlanShowsWhatIsStillPending() throws Exception {
        MainActivity a = at("Parcelamentos", false, account("a1", "Corrente", 100000));
        Host.tap(a, "＋ Compra já parcelada");
        User.fill(a, "O que foi comprado?", "Geladeira");
        User.fill(a, "Valor de cada parcela (R$)", "250.00");
        User.fill(a, "Total de parcelas da compra", "10");
        User.fill(a, "Parcelas já pagas antes deste cadastro", "4");
        Host.tap(a, "Salvar parcelas");
        // 10 total minus 4 already paid leaves 6 pending installments; 6 × 25000 = 150000, shown
        // as R$ 1.500,00.
        assertTrue(screen(a), screen(a).contains("Geladeira|6 parcela(s) pendente(s) · R$ 1.500,00"));
    }

    @Test public void pausedSubscriptionLeavesTheMonthlyTotal() throws Exception {
        MainActivity a = at("Assinaturas", false, account("a1", "Corrente", 100000));
        Host.tap(a, "＋ Adicionar assinatura");
        User.fill(a, "Serviço / assinatura", "Streaming");
        User.fill(a, "Valor mensal (R$)", "39.90");
        Host.tap(a, "Criar previsão");
        assertTrue(screen(a), screen(a).contains("Recorrências ativas · previsão mensal|R$ 39,90"));
        Host.tap(a, "Ajustar valor ou pausar  ›");
        User.choose(a, "Previsão", "Pausada");
        Host.tap(a, "Salvar");
        // Pausing removes the 39,90 from the active monthly total, which drops to 0,00.
        assertTrue(screen(a), screen(a).contains("Recorrências ativas · previsão mensal|R$ 0,00") && Host.shows(a, "Previsão pausada"));
    }

    @Test public void paymentIsListedAndReopeningWithARefundGivesItBack() throws Exception {
        MainActivity a = OverviewTest.month();
        OverviewTest.pay(a, "Aluguel", "Corrente");
        Host.tap(a, "Meus dados");
        Host.tap(a, "Pagamentos");
        assertTrue(screen(a), screen(a).contains("Aluguel|R$ 1.500,00"));
        Host.tap(a, "Corrigir pagamento");
        // Choosing to give the balance back returns the 150000 cents of the rent payment to the
        // account it was taken from.
        User.choose(a, "Como o saldo deve ficar?", "Devolver");
        User.choose(a, "Conta que teve o desconto no app", "Corrente");
        Host.tap(a, "Marcar como pendente");
        assertEquals(300000, balance(a, "Corrente"));
        // The rent then shows as unpaid again on the overview.
        assertTrue(screen(a), OverviewTest.unpaid(a, "Aluguel"));
    }

    @Test public void spendingGoalAndAForecastDatePickedInTheCalendar() throws Exception {
        MainActivity a = at("Preferências", false, account("a1", "Corrente", 100000));
        Host.tap(a, "Editar preferências");
        Host.tap(a, "Ativar uma meta pessoal de gastos · opcional");
        User.fill(a, "Valor da meta (R$) · pode deixar em branco", "2000.00");
        Host.tap(a, "Salvar");
        assertTrue(screen(a), screen(a).contains("Meta manual de gastos · opcional|R$ 2.000,00"));
        Host.tap(a, "Data da previsão");
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second option in the date menu is the one that opens the calendar.
        options.performItemClick(options.getChildAt(1), 1, 1);
        LocalDate day = a.now.plusDays(3);
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, hence the minus one.
        calendar.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        Host.tap(a, "OK");
        Host.tap(a, "Visão geral");
        // The overview's forecast line now ends at the date picked, three days after today.
        assertTrue(screen(a), screen(a).contains("Até " + a.dlabel(day) + " · Alterar data  ›"));
    }
}

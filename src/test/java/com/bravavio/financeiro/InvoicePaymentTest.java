/*
 * Checks that a card invoice is paid at the amount shown even when an expected card subscription
 * falls inside the same cycle. The first test builds the state by hand and goes through
 * FinancialCycle and PaymentEngine directly. The second repeats the case in a running activity,
 * through the subscription form and the alerts tab. In both, the account loses exactly the
 * invoice's base amount.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InvoicePaymentTest {
    @Test
    public void overviewInvoiceWithExpectedSubscriptionIsPaidAsShown() {
        LocalDate today = LocalDate.of(2025, 3, 10);
        JSONObject state = Engine.blank();
        Engine.arr(state, "accounts").put(Engine.obj("id", "acc", "name", "Conta", "balance", 500000, "reserve", false));
        Engine.arr(state, "cards").put(Engine.obj("id", "card", "name", "Cartão", "last4", "1234", "limit", 600000,
                "baseAmount", 148000, "baseMonth", "2025-04", "closingDay", 25, "dueDay", 5));
        // Same steps as SubscriptionScreens.add: a card subscription charged on March 20.
        BankAutomation.upgrade(state);
        // upgrade has already run, so the subscriptions list read from meta here is the one
        // schedule works on next.
        Engine.arr(BankAutomation.meta(state), "subscriptions").put(Engine.obj("id", PurchaseEngine.hash("sub"),
                "bank", "manual", "remoteKey", PurchaseEngine.hash("manual|sub"), "kind", "CREDIT", "localId", "card",
                "name", "Streaming", "merchant", BankClassifier.merchant("Streaming"), "amount", 2190, "day", 20,
                "nextDate", "2025-03-20", "lastDate", today.toString(), "months", 1, "status", "active",
                "userEdited", true, "reason", "Previsão mensal cadastrada por você."));
        // Scheduling for today places the subscription's expected charge of 2190 cents into the
        // card's cycle.
        BankAutomation.schedule(state, today);

        Engine.Item invoice = null;
        for (FinancialCycle.Entry entry : FinancialCycle.report(state, "2025-03", today).own)
            if (entry.item.type.equals("invoice")) invoice = entry.item;
        // The invoice keeps its base of 148000 cents; the 2190-cent expected charge is not added
        // to the amount shown.
        assertEquals(148000, invoice.amount);

        // Paying from the account returns a new state, and that state is the one checked below.
        JSONObject paid = PaymentEngine.record(state, invoice, "acc", false, today);
        // The account is charged exactly the shown amount: 500000 − 148000 = 352000.
        assertEquals(500000 - 148000, Engine.find(paid, "accounts", "acc").optLong("balance"));
        for (FinancialCycle.Entry entry : FinancialCycle.report(paid, "2025-03", today).own)
            if (entry.item.type.equals("invoice")) assertEquals("paid", entry.status);
    }

    @Test
    public void alertsTabShowsAndPaysTheInvoiceAsTheOverviewDoes() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, new JSONObject()
                .put("accounts", new JSONArray().put(Engine.obj("id", "acc", "name", "Itaú", "balance", 450000, "reserve", false)))
                .put("cards", new JSONArray().put(Engine.obj("id", "card", "name", "Cartão Nubank", "last4", "1234",
                        "limit", 600000, "baseAmount", 120000, "baseMonth", "2026-12", "closingDay", 18, "dueDay", 22))));
        MainActivity a = app.get();
        // Today 15/12: the Streaming charge on 17/12 is expected in the invoice due 22/12.
        a.now = LocalDate.of(2026, 12, 15);
        a.selectedMonth = "2026-12";
        SubscriptionScreens.add(a);
        assertTrue(Host.until(app, () -> Host.shows(a, "Criar previsão"), 5000));
        User.fill(a, "Serviço / assinatura", "Streaming");
        User.fill(a, "Valor mensal (R$)", "39,90");
        User.fill(a, "Dia da cobrança", "17");
        Host.tap(a, "Criar previsão");
        a.go("alerts");
        // The alert shows 1.200,00, which is the card's base of 120000 cents without the 39,90
        // streaming charge.
        assertTrue(Host.shows(a, "Vence em 22/12 · R$\u00a01.200,00"));
        Host.tap(a, "Registrar pagamento");
        assertTrue(Host.until(app, () -> Host.shows(a, "Confirmar"), 5000));
        Host.tap(a, "Confirmar");
        // The payment takes the shown 120000 cents: 450000 − 120000 = 330000.
        assertEquals(450000 - 120000, Engine.find(a.state, "accounts", "acc").optLong("balance"));
        assertTrue(Host.shows(a, "Nenhum vencimento pendente nos próximos 7 dias. Tudo no radar."));
    }
}

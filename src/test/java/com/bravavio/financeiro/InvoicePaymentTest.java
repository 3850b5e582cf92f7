package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Engine.arr(BankAutomation.meta(state), "subscriptions").put(Engine.obj("id", PurchaseEngine.hash("sub"),
                "bank", "manual", "remoteKey", PurchaseEngine.hash("manual|sub"), "kind", "CREDIT", "localId", "card",
                "name", "Streaming", "merchant", BankClassifier.merchant("Streaming"), "amount", 2190, "day", 20,
                "nextDate", "2025-03-20", "lastDate", today.toString(), "months", 1, "status", "active",
                "userEdited", true, "reason", "Previsão mensal cadastrada por você."));
        BankAutomation.schedule(state, today);

        Engine.Item invoice = null;
        for (FinancialCycle.Entry entry : FinancialCycle.report(state, "2025-03", today).own)
            if (entry.item.type.equals("invoice")) invoice = entry.item;
        assertEquals(148000, invoice.amount);

        JSONObject paid = PaymentEngine.record(state, invoice, "acc", false, today);
        assertEquals(500000 - 148000, Engine.find(paid, "accounts", "acc").optLong("balance"));
        for (FinancialCycle.Entry entry : FinancialCycle.report(paid, "2025-03", today).own)
            if (entry.item.type.equals("invoice")) assertEquals("paid", entry.status);
    }
}

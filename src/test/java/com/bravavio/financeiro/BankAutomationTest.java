/*
 * Checks that a sync's automatic organization turns a long run of identical monthly debits into an
 * active subscription. The snapshot and the state are built by hand, and associate runs before
 * organize because organize works on the state that association returns. The single local account
 * is what the snapshot account can be associated with.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankAutomationTest {
    /** A sync's automatic organization of an account whose history holds a monthly charge in 13 months. */
    @Test public void aChargeSeenInThirteenMonthsIsOrganizedAsASubscription() throws Exception {
        long now = Instant.parse("2026-12-16T15:00:00Z").toEpochMilli();
        JSONArray charges = new JSONArray();
        // Thirteen posted debits with the same description and amount, one per month, stepping
        // back from the 10th.
        for (int i = 0; i < 13; i++) charges.put(Engine.obj("id", "tx" + i, "date", LocalDate.of(2026, 12, 10).minusMonths(i).toString(),
                "description", "ACADEMIA MENSALIDADE", "amountCents", 11990, "type", "DEBIT", "status", "POSTED"));
        JSONObject snapshot = Engine.obj("banks", new JSONArray().put(Engine.obj("id", "nubank", "sourceUpdatedAt", Instant.ofEpochMilli(now).toString(),
                "accounts", new JSONArray().put(Engine.obj("id", "nubank-checking-1", "type", "BANK", "subtype", "CHECKING_ACCOUNT",
                        "currency", "BRL", "balanceCents", 100000, "transactions", charges)))));
        JSONObject state = Engine.blank();
        Engine.arr(state, "accounts").put(Engine.obj("id", "acc", "name", "Nubank", "balance", 100000, "reserve", false));
        JSONObject organized = BankAutomation.organize(BankAutomation.associate(state, snapshot, now).state, snapshot, now).state;
        JSONObject subscription = Engine.rows(BankAutomation.meta(organized), "subscriptions").get(0);
        assertEquals("active", subscription.getString("status"));
        // The months value expected here is 12, one less than the thirteen charges supplied.
        assertEquals(12, subscription.getInt("months"));
    }
}

/*
 * Checks that the charts tab's category tip opens the details of the category it names. After
 * onboarding, a plus entitlement is posted and refreshed, because the tip is only reached once
 * Plans reports plus. The onboarding data holds one discretionary Compras installment on a card,
 * starting next month and left out of the card's base amount.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HealthTipTest {
    @Test
    public void categoryTipOpensTheNamedCategoryDetails() throws Exception {
        ActivityController<MainActivity> app = User.start();
        // A card that bills the previous month's spending: the first installment, due next month,
        // is this month's spending by competence.
        User.onboarded(app, new JSONObject()
                .put("accounts", new JSONArray().put(Engine.obj("id", "acc", "name", "Itaú", "balance", 450000, "reserve", false)))
                .put("cards", new JSONArray().put(Engine.obj("id", "card", "name", "Cartão Nubank", "last4", "1234",
                        "limit", 1500000, "baseAmount", 0, "baseMonth", Engine.month(Engine.today()), "closingDay", 28, "dueDay", 5)))
                .put("installments", new JSONArray().put(Engine.obj("id", "nb", "name", "Notebook", "category", "Compras",
                        "amount", 200000, "lastAmount", 200000, "totalCount", 6, "paidCount", 0, "cardId", "card", "day", 5,
                        "startMonth", Engine.shift(Engine.month(Engine.today()), 1), "discretionary", true, "baseIncluded", false))));
        MainActivity a = app.get();
        User.post("https://billing.example/test/entitle", "{\"account\": \"cliente@service.example\", \"plan\": \"plus\"}");
        // The refresh is forced so the new entitlement is fetched, and the test then waits up to
        // 20 seconds for it to take effect.
        Plans.refresh(a, true);
        assertTrue(Host.until(app, () -> Plans.plus(a), 20000));
        Host.tap(a, "Gráficos");
        Host.tap(a, "Ver categoria  ›");
        List<String> details = Host.texts(Host.screen(a));
        // The single installment is the only entry, so the details show one merchant and one
        // entry.
        assertTrue(details.contains("Compras") && details.contains("1 empresa · 1 lançamentos"));
    }
}

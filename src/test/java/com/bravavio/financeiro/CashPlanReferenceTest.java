/*
 * Checks that a fixed day-10 forecast reference, on a state that has a card, gives the same cycle
 * end in three places: FinancialCycle, a dashboard chart's period label and the cash plan screen.
 * The activity's state, date, month and content are replaced by hand before CashPlanScreens.show.
 * This makes the screen render this state rather than whatever startup loaded.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashPlanReferenceTest {
    @Test
    public void cashPlanShowsTheActiveCycleEnd() {
        LocalDate today = LocalDate.of(2025, 3, 5);
        JSONObject state = Engine.blank();
        Engine.arr(state, "accounts").put(Engine.obj("id", "acc", "name", "Conta", "balance", 100000, "reserve", false));
        Engine.arr(state, "cards").put(Engine.obj("id", "card", "name", "Cartão", "last4", "1234", "limit", 600000,
                "baseAmount", 30000, "baseMonth", "2025-03", "closingDay", 25, "dueDay", 8));
        // "day 10" with a card: the February cycle ends on March 10, so February is still active.
        Engine.put(Engine.map(state, "settings"), "forecastReference", Engine.obj("mode", "day", "day", 10));
        // On the 5th, the previous month's cycle has not yet ended on the 10th, so it is still the
        // active month.
        String month = FinancialCycle.activeMonth(state, today);
        assertEquals(LocalDate.of(2025, 3, 10), FinancialCycle.end(state, month));

        DashboardData.Result chart = DashboardData.calculate(state, ChartCatalog.find("g065"), month, today);
        assertEquals("Até 10/03 · 2025", chart.period);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.state = state;
        activity.now = today;
        activity.selectedMonth = month;
        // A fresh empty layout, so the texts read below come from what show builds.
        activity.content = new LinearLayout(activity);
        CashPlanScreens.show(activity);
        assertTrue(String.join("\n", Host.texts(activity.content)).contains("Saldo em 10/03"));
    }
}

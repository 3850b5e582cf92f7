/*
 * Tests the balance widget both as rendered views and as a way into the app. render builds the
 * widget's views from a WidgetSnapshot of a state and applies them to a FrameLayout, so text and
 * visibility can be read like any view.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.ZonedDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BalanceWidgetTest {
    static View render(Context context, JSONObject state) {
        WidgetSnapshot snapshot = WidgetSnapshot.from(state, Engine.today(), false);
        // The views are inflated into a throwaway FrameLayout parent so that IDs and texts can be
        // looked up directly.
        return BalanceWidget.views(context, snapshot, true, ZonedDateTime.now(Engine.ZONE))
                .apply(context, new FrameLayout(context));
    }

    @Test public void widgetShowsTheMonthForecast() {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject state = Engine.blank();
        Engine.arr(state, "accounts").put(Engine.obj("id", "itau", "name", "Itaú", "balance", 123456, "reserve", false));
        View widget = render(context, state);
        String amount = ((TextView) widget.findViewById(R.id.widget_amount)).getText().toString();
        // The balance of 123456 cents must appear as "1.234,56".
        assertTrue(amount, amount.contains("1.234,56"));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_refresh).getVisibility());
    }

    @Test public void tappingTheWidgetOpensTheOverviewAtTheActiveMonth() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, null);
        MainActivity a = app.get();
        a.tab = "data";
        // The tab and month are moved away from the overview first, so the test can only pass if
        // the widget's intent brings both back.
        a.selectedMonth = Engine.shift(a.selectedMonth, -1);
        a.render();
        render(a, a.state).findViewById(R.id.widget_root).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("from_widget", false));
        // The started intent is handed back to the running activity, as when the app is opened
        // again from the widget.
        app.newIntent(open);
        assertTrue(Host.until(app, () -> a.tab.equals("overview"), 5000));
        assertEquals(FinancialCycle.activeMonth(a.state, Engine.today()), a.selectedMonth);
        assertTrue(Host.shows(a, "Visão geral"));
        // The widget intent must not be mistaken for an activation link, which would show this
        // error toast.
        assertNotEquals("Não foi possível abrir a ativação. Gere um novo vínculo pelo app.",
                ShadowToast.getTextOfLatestToast());
    }
}

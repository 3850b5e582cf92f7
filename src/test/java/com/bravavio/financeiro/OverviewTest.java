/*
 * Checks the overview against a fixed month built by month(): forecast totals and agenda lines,
 * paying a bill from a chosen account, the month arrows, and undo after a payment. screen() joins
 * every visible text with '|' so whole rows of labels and amounts can be matched in order. pay()
 * drives the payment dialog, and unpaid() detects that dialog's entry point through the bill's
 * accessibility description.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.time.LocalDate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
    /** Two accounts, a salary and two bills, all on the last day of this month, as the wizard gives them. */
    static MainActivity month() throws Exception {
        ActivityController<MainActivity> app = User.start();
        // The last day of the current month keeps every entry inside this month, whatever day the
        // test runs.
        LocalDate due = Engine.today().withDayOfMonth(Engine.today().lengthOfMonth());
        // Amounts are in cents, so 300000 shows as R$ 3.000,00. Cash is 3.000 + 500 = 3.500,
        // income is 5.000, and bills are 1.500 + 100 = 1.600.
        User.onboarded(app, Engine.obj("accounts", new JSONArray()
                        .put(Engine.obj("id", "a1", "name", "Corrente", "balance", 300000, "reserve", false))
                        .put(Engine.obj("id", "a2", "name", "Poupança", "balance", 50000, "reserve", false)),
                "incomes", new JSONArray().put(Onboarding.income("i1", "Salário", 500000, due, true, false, false, false)),
                "bills", new JSONArray().put(Onboarding.bill("b1", "Aluguel", 150000, due, "Moradia", true, false))
                        .put(Onboarding.bill("b2", "Internet", 10000, due, "Casa", true, false))));
        return app.get();
    }

    static String screen(MainActivity a) {
        // Non-breaking spaces become plain spaces, so expected strings can be written with
        // ordinary spaces.
        return String.join("|", Host.texts(Host.screen(a))).replace('\u00a0', ' ');
    }

    /** The bill's round check offers to register its payment, whatever its due date. */
    static boolean unpaid(MainActivity a, String bill) {
        ArrayList<View> found = new ArrayList<>();
        Host.screen(a).findViewsWithText(found, "Registrar pagamento de " + bill, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !found.isEmpty();
    }

    static void pay(MainActivity a, String bill, String account) {
        User.tapDescribed(a, "Registrar pagamento de " + bill);
        // Lets the dialog the tap opens finish showing before its account list is read.
        ShadowLooper.idleMainLooper();
        User.choose(a, "De qual conta saiu?", account);
        Host.tap(a, "Confirmar");
    }

    @Test public void forecastAndTimelineMatchTheEntries() throws Exception {
        MainActivity a = month();
        // Sobra is cash plus income minus bills: 3.500 + 5.000 − 1.600 = 6.900.
        assertTrue(screen(a), screen(a).contains("Caixa hoje|R$ 3.500,00|A receber|R$ 5.000,00|A pagar|R$ 1.600,00|Sobra|R$ 6.900,00"));
        Host.tap(a, "Ver agenda  ＋");
        String agenda = screen(a);
        assertTrue(agenda, agenda.contains("＋ Salário · R$ 5.000,00") && agenda.contains("− Aluguel · R$ 1.500,00")
                && agenda.contains("− Internet · R$ 100,00"));
    }

    @Test public void payingABillDebitsTheChosenAccountAndRefusesMoreThanItHolds() throws Exception {
        MainActivity a = month();
        // Poupança holds 500,00 against a 1.500,00 bill, so the payment is refused with a toast
        // and the dialog stays open for another choice.
        pay(a, "Aluguel", "Poupança");
        assertEquals("Confira a conta e o saldo disponível.", ShadowToast.getTextOfLatestToast());
        User.choose(a, "De qual conta saiu?", "Corrente");
        Host.tap(a, "Confirmar");
        // Only Corrente is debited: 300000 − 150000 = 150000 cents.
        assertEquals(150000, Engine.find(a.state, "accounts", "a1").optLong("balance"));
        assertEquals(50000, Engine.find(a.state, "accounts", "a2").optLong("balance"));
        assertTrue(screen(a), screen(a).contains("Aluguel|Pago") && !unpaid(a, "Aluguel"));
    }

    @Test public void arrowsShowNextMonthsForecastAndLastMonthsHistory() throws Exception {
        MainActivity a = month();
        String now = Engine.month(a.now);
        Host.tap(a, "›");
        // Next month's expected figures count two months of entries: 5.000 × 2 received, 1.600 × 2
        // paid, and 3.500 + 10.000 − 3.200 = 10.300.
        assertTrue(screen(a), Host.shows(a, a.mlabel(Engine.shift(now, 1)).toUpperCase(new java.util.Locale("pt", "BR")))
                && screen(a).contains("A receber|R$ 10.000,00|A pagar|R$ 3.200,00|Sobra|R$ 10.300,00"));
        // Two taps back from next month land on last month, which shows history instead of a
        // forecast.
        Host.tap(a, "‹");
        Host.tap(a, "‹");
        assertTrue(screen(a), Host.shows(a, "Histórico · " + a.mlabel(Engine.shift(now, -1))) && Host.shows(a, "Gastos registrados no mês"));
    }

    @Test public void undoAfterAPaymentRestoresTheAccountAndTheBill() throws Exception {
        MainActivity a = month();
        pay(a, "Aluguel", "Corrente");
        // The first tap opens a confirmation and the second tap confirms it. Each is followed by
        // idling the looper so the dialog shows and the restore is applied.
        Host.tap(a, "↶ Desfazer");
        ShadowLooper.idleMainLooper();
        Host.tap(a, "Desfazer");
        ShadowLooper.idleMainLooper();
        assertEquals(300000, Engine.find(a.state, "accounts", "a1").optLong("balance"));
        assertTrue(screen(a), unpaid(a, "Aluguel"));
    }
}

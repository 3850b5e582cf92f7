/*
 * Tests analysis screens for a signed-up user, checking the forecast, payment comparison,
 * simulator, charts and health score. start onboards with one account and an optional bill, and
 * Plus is enabled through User.plus where a screen needs it. await and starting read the visible
 * texts, so each check depends on the exact wording and the money format used by MainActivity.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The analysis jobs as a signed-up user with R$ 5.000,00 in one account runs them. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    ActivityController<MainActivity> app;
    MainActivity a;

    void start(JSONObject bill) throws Exception {
        JSONObject entries = Engine.obj("accounts", new JSONArray().put(
                Engine.obj("id", "acc", "name", "Nubank", "balance", 500000, "reserve", false)));
        if (bill != null) Engine.put(entries, "bills", new JSONArray().put(bill));
        app = User.start();
        User.onboarded(app, entries);
        a = app.get();
    }

    JSONObject rent() {
        // The rent bill is R$ 1.500,00 (150000 cents), due today.
        return Onboarding.bill("rent", "Aluguel", 150000, Engine.today(), "Moradia", true, false);
    }

    void await(String text) throws Exception {
        // The failure message includes the current texts and the latest toast, to show what was on
        // screen instead.
        assertTrue(text + " em " + Host.texts(Host.screen(a)) + ShadowToast.getTextOfLatestToast(), Host.until(app, () -> Host.shows(a, text), 10000));
    }

    List<String> starting(String prefix) {
        List<String> found = new ArrayList<>();
        // Only the activity window is read, so texts in a dialog are not included.
        for (String text : Host.texts(a.getWindow().getDecorView())) if (text.startsWith(prefix)) found.add(text);
        return found;
    }

    @Test public void planningOffersPlusThenFollowsAnInstallmentPlanToItsEnd() throws Exception {
        start(null);
        Host.tap(a, "Planejar");
        await("Conhecer o Plus");
        Host.tap(a, "Cadastrar parcelamento existente");
        User.fill(a, "O que foi comprado?", "TV");
        User.fill(a, "Valor de cada parcela (R$)", "100");
        User.fill(a, "Total de parcelas da compra", "3");
        Host.tap(a, "Salvar parcelas");
        User.plus(app);
        await("Quanto vai sobrar?");
        List<String> ends = new ArrayList<>();
        // For three installments of R$ 100,00, the first five forecast months end at R$ 5.000,00,
        // then fall by 10000 cents in each of the next three months, then stay at R$ 4.700,00 once
        // the plan has ended.
        for (long end : new long[]{500000, 490000, 480000, 470000, 470000}) ends.add("Saldo final previsto: " + a.money(end));
        assertEquals(ends, starting("Saldo final previsto").subList(0, 5));
    }

    @Test public void cashPlanComparesAQuotedOfferForABill() throws Exception {
        start(rent());
        User.plus(app);
        Host.tap(a, "Organizar pagamentos  ›");
        Host.tap(a, "Comparar pagamento");
        User.fill(a, "Quanto seria pago / financiado (R$)", "1500");
        assertTrue(User.choose(Host.screen(a), "Oferta cotada · parcelamento mensal"));
        Host.tap(a, "Ver condições");
        await("Condições reais do cenário");
        LocalDate today = Engine.today();
        User.fill(a, "Quando o pagamento compensa?", today.format(CashPlanScreens.DATE));
        User.fill(a, "Nome da oferta / instituição", "Banco");
        User.fill(a, "Primeiro vencimento da oferta", today.plusMonths(1).format(CashPlanScreens.DATE));
        User.fill(a, "Quantidade de parcelas mensais cotadas", "3");
        // Three installments of R$ 550,00 come to R$ 1.650,00 against R$ 1.500,00 paid, so the
        // extra cost shown must be R$ 150,00, or 15000 cents.
        User.fill(a, "Valor de cada parcela (R$)", "550");
        Host.tap(a, "Conferi os custos, os prazos e a disponibilidade da operação");
        Host.tap(a, "Calcular");
        await("Custo adicional cotado");
        assertTrue(Host.shows(a, a.money(15000)));
    }

    @Test public void simulatorShowsTheMonthThenReadsAQuestionWithPlus() throws Exception {
        start(null);
        Host.tap(a, "Simulador");
        Host.tap(a, "Simular compra à vista");
        User.fill(a, "Valor da compra (R$)", "200");
        Host.tap(a, "Simular");
        // A R$ 200,00 cash purchase leaves 500000 − 20000 = 480000 cents.
        await("Sobrariam " + a.money(480000));
        Host.tap(a, "Entendi");
        User.plus(app);
        String question = "Ex.: R$ 1.200 em 6x, dia 15 do mês que vem, no cartão Nubank";
        Host.type(a, question, "posso comprar um celular de 2400 em 12x?");
        Host.tap(a, "Enviar pergunta  →");
        Host.tap(a, "Conferir dados e calcular  ›");
        // "2400 em 12x" is read as a total of 2400.00 in 12 installments.
        assertEquals("2400.00", ((TextView) User.field(a, "Valor TOTAL da compra (R$)")).getText().toString());
        assertEquals("12", ((TextView) User.field(a, "Quantas vezes? · 1 para à vista")).getText().toString());
        Host.tap(a, "Cancelar");
        Host.type(a, question, "celular em 10 parcelas mensais de 120");
        Host.tap(a, "Enviar pergunta  →");
        Host.tap(a, "Conferir dados e calcular  ›");
        // When only the installment is given, the total is derived: 10 × 120 = 1200.00.
        assertEquals("1200.00", ((TextView) User.field(a, "Valor TOTAL da compra (R$)")).getText().toString());
        assertEquals("10", ((TextView) User.field(a, "Quantas vezes? · 1 para à vista")).getText().toString());
        Host.tap(a, "Cancelar");
        // A blank question is refused with a toast and does not reach the form.
        Host.type(a, question, " ");
        Host.tap(a, "Enviar pergunta  →");
        assertEquals("Escreva a compra que quer simular.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void chartsListACategorysEntriesAndShowAnAddedChart() throws Exception {
        start(rent());
        User.plus(app);
        Host.tap(a, "Gráficos");
        await("Categorias");
        Host.tap(a, "Ver lançamentos desta categoria");
        await("Aluguel");
        // "×" closes the category's list of entries before the screen is customized.
        Host.tap(a, "×");
        Host.tap(a, "Personalizar esta tela  ⚙");
        Host.tap(a, "＋ Adicionar bloco ou gráfico");
        Host.type(a, "Buscar: semana, cartão, parcelas…", "Próximos vencimentos");
        Host.tap(a, "＋ Adicionar");
        Host.tap(a, "Salvar");
        // After saving the layout, the app stays on the charts tab.
        assertEquals("charts", a.tab);
        await("Próximos vencimentos");
    }

    @Test public void healthScoreShowsWithPlusAndFollowsTheSavedProfile() throws Exception {
        start(null);
        User.plus(app);
        Host.tap(a, "Gráficos");
        await("Saúde financeira");
        // The score is read as the first "NN%" text, so that the score after saving the profile
        // can be compared with it.
        String score = percent();
        Host.tap(a, "Como o BUG chegou à nota  ＋");
        Host.tap(a, "Completar meu perfil  ›");
        assertTrue(User.choose(Host.screen(a), "Sim"));
        User.fill(a, "Valor já investido neste mês (R$)", "300");
        Host.tap(a, "Salvar perfil");
        assertEquals("yes", FinancialHealth.profile(a.state).optString("investment"));
        // Saying that something was invested must change the score. An equal percentage means the
        // profile was not used.
        assertNotEquals(score, percent());
    }

    String percent() {
        // Only a text made entirely of digits and a percent sign counts, and the first one in
        // drawing order is taken.
        for (String text : Host.texts(a.getWindow().getDecorView())) if (text.matches("\\d+%")) return text;
        throw new AssertionError("Sem nota em " + Host.texts(a.getWindow().getDecorView()));
    }
}

/*
 * Drives the setup wizard and the lesson screens with real taps. The first test fills incomes, a
 * balance and part of a card, then destroys the activity mid-form. It checks that a newly built
 * activity resumes on the card step with the unsaved name, then finishes the wizard and compares
 * the review's leftover with the overview. The second test waits for the lesson screens, dismisses
 * each one, and replays them from the plan settings.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Arguments after the button come in label/value pairs. For a Spinner the value is the
     * position to select, so "1" picks the second option; any other control has the value typed
     * in. The form must offer "Salvar e voltar" to get back to the wizard step.
     */
    static void add(MainActivity a, String button, String... labelsAndValues) {
        Host.tap(a, button);
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            if (User.field(a, labelsAndValues[i]) instanceof Spinner) {
                ((Spinner) User.field(a, labelsAndValues[i])).setSelection(Integer.parseInt(labelsAndValues[i + 1]));
            } else User.fill(a, labelsAndValues[i], labelsAndValues[i + 1]);
        }
        Host.tap(a, "Salvar e voltar");
    }

    @Test public void theWizardByTapsKeepsItsDraftAcrossARestartAndFinishesWithTheReviewedForecast() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.signUp(app);
        MainActivity a = app.get();
        add(a, "＋ Adicionar entrada", "Nome", "Salário", "Valor líquido (R$)", "4000", "Esse valor já entrou?", "1");
        add(a, "＋ Adicionar entrada", "Nome", "Aluguel recebido", "Valor líquido (R$)", "800", "Esse valor já entrou?", "1");
        Host.tap(a, "Continuar");
        Host.tap(a, "Não tenho · continuar");
        add(a, "＋ Adicionar saldo / reserva", "Banco, carteira ou reserva", "Itaú", "Saldo atual (R$)", "1200");
        Host.tap(a, "Continuar");
        Host.tap(a, "＋ Adicionar cartão");
        User.fill(a, "Nome", "Nubank");

        app.pause().stop().destroy();
        // A new controller over the same device storage acts as a relaunch: the draft, including
        // the card name that was typed but never saved, must come back from storage alone.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity b = again.get();
        assertTrue(Host.until(again, () -> Host.shows(b, "Seu cartão"), 10000));
        assertTrue(Host.shows(b, "Etapa 5 de 8"));
        assertEquals("Nubank", ((EditText) User.field(b, "Nome")).getText().toString());
        User.fill(b, "Limite total (R$)", "3000");
        User.fill(b, "Fatura que ainda falta pagar (R$)", "450");
        User.fill(b, "Dia do fechamento (1 a 31)", "3");
        Host.tap(b, "Salvar e voltar");
        Host.tap(b, "Continuar");
        add(b, "＋ Adicionar conta", "Nome", "Luz", "Valor (R$)", "150", "Essa conta já foi paga neste vencimento?", "1");
        Host.tap(b, "Continuar");
        Host.tap(b, "Não tenho · continuar");
        assertTrue(Host.shows(b, "Seu mês está no radar"));
        // Keeps the review's "Sobra …" line; substring(6) drops the six characters of "Sobra " so
        // the bare amount can be looked for on the overview.
        String reviewed = Host.texts(b.getWindow().getDecorView()).stream().filter(t -> t.startsWith("Sobra ")).findFirst().get();
        Host.tap(b, "Tudo certo");
        assertTrue(Host.until(again, () -> Host.shows(b, "Visão geral"), 10000));
        assertEquals(2, Engine.rows(b.state, "incomes").size());
        assertTrue(Host.texts(b.getWindow().getDecorView()).toString(), Host.shows(b, reviewed.substring(6)));
    }

    @Test public void bugLessonsShowAfterOnboardingAndReplayFromThePlan() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, null);
        MainActivity a = app.get();
        app.windowFocusChanged(true);
        String first = "Seu dinheiro, mais fácil de entender";
        assertTrue(Host.until(app, () -> Host.shows(a, first), 5000));
        skip(app);
        User.tapDescribed(a, "Abrir configurações");
        skip(app);
        Host.tap(a, "Assinatura");
        skip(app);
        Host.tap(a, "Rever aulas do BUG");
        assertTrue(Host.until(app, () -> Host.shows(a, first), 5000));
        skip(app);
    }

    /**
     * Keeps tapping skip for as long as Host.until, given 300, reports it on screen, so a run of
     * several lesson pages is dismissed; the loop ends once none shows.
     */
    static void skip(ActivityController<MainActivity> app) throws Exception {
        while (Host.until(app, () -> Host.shows(app.get(), "Pular esta apresentação"), 300)) {
            Host.tap(app.get(), "Pular esta apresentação");
        }
    }
}

package com.bravavio.financeiro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before public void host() throws Exception {
        Host.device(RuntimeEnvironment.getApplication());
        Host.service();
    }

    @Test public void newUserSignsInFillsProfileChoosesBasicAndReachesOnboarding() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = app.get();
        Host.tap(a, "Já tenho conta");
        assertTrue(Host.until(app, () -> Host.shows(a, "Como posso te chamar?"), 20000));
        assertNotNull(Plans.account(a));
        Host.type(a, "Seu nome", "Ana Souza");
        Host.type(a, "Celular com DDD", "11987654321");
        Host.tap(a, "Escolher meu plano");
        assertTrue(Host.until(app, () -> Host.shows(a, "Começar no Basic"), 20000));
        Host.tap(a, "Começar no Basic");
        assertTrue(Host.until(app, () -> a.onboarding != null, 20000));
        assertTrue(AccountGate.ready(a));
    }
}

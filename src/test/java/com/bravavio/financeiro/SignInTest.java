package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test public void newUserSignsInFillsProfileChoosesBasicAndReachesOnboarding() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.signUp(app);
        assertEquals("cliente@service.example", Plans.account(app.get()).optString("email"));
        assertTrue(AccountGate.ready(app.get()));
        assertTrue(Host.shows(app.get(), "O que você recebe?"));
    }
}

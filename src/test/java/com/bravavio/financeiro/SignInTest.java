/*
 * Walks the sign-in screens twice. A new account that picks Basic reaches the wizard's first
 * question, with its email stored and AccountGate ready. An account that picks Plus goes to the
 * store, where the purchase ends cancelled and the plan stays free.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test public void newUserSignsInFillsProfileChoosesBasicAndReachesOnboarding() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.signUp(app);
        assertEquals("cliente@service.example", Plans.account(app.get()).optString("email"));
        assertTrue(AccountGate.ready(app.get()));
        assertTrue(Host.shows(app.get(), "O que você recebe?"));
    }

    @Test public void choosingPlusGoesThroughTheStoreWhichEndsCancelledAndThePlanStaysBasic() throws Exception {
        ActivityController<MainActivity> app = User.start();
        MainActivity a = app.get();
        Host.tap(a, "Já tenho conta");
        User.profile(app);
        Host.tap(a, "Escolher Plus");
        // The store step and the cancelled-purchase toast do not show at once, so both are awaited
        // through Host.until instead of being checked straight away.
        assertTrue(Host.until(app, () -> Host.shows(a, "Continuar na Google Play"), 10000));
        Host.tap(a, "Continuar na Google Play");
        assertTrue(Host.until(app, () -> "Compra cancelada.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(Plans.plus(a));
        assertEquals("free", Plans.status(a).optString("plan"));
    }
}

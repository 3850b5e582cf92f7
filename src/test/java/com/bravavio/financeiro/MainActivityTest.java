/*
 * Checks that a first start, with only the device prepared, opens on the sign-in screen offering
 * both sign-in for an existing account and sign-up.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void device() {
        Host.device(RuntimeEnvironment.getApplication());
    }

    @Test public void firstStartShowsTheSignInScreen() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.shows(app.get(), "Já tenho conta"));
        assertTrue(Host.shows(app.get(), "Cadastrar"));
    }
}

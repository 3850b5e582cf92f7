/*
 * Tests locking, sign-in and settings flows end to end on a MainActivity driven through User and
 * Host. background simulates time away by advancing the clock, while reboot changes the boot count
 * and resets Plans.checked so the plan status is fetched again. Each test waits with Host.until
 * for the screen text that proves the flow finished.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricPrompt;
import android.provider.Settings;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    static JSONObject oneAccount() {
        // Balances are in cents, so 250000 is R$ 2.500,00. The account's name is what the tests
        // look for after signing back in.
        return Engine.obj("accounts", new JSONArray().put(Engine.obj("id", "itau", "name", "Itaú", "balance", 250000, "reserve", false)));
    }

    /** The app left in the background past its lock time, then brought back. */
    static void background(ActivityController<MainActivity> app) {
        app.pause().stop();
        // 31 seconds passes the lock only if the app's lock time is below that. A shorter advance
        // would show no lock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        app.restart().resume();
    }

    /** A reboot: a new boot count and a new process (whose plan check has not run yet). */
    static ActivityController<MainActivity> reboot(ActivityController<MainActivity> app, int boot) {
        app.pause().stop().destroy();
        Settings.Global.putInt(app.get().getContentResolver(), Settings.Global.BOOT_COUNT, boot);
        // Clearing this makes the new activity check the plan as a new process would.
        Plans.checked = 0;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test public void aSecureDeviceUnlocksOnAuthenticationAndClosesOnAnError() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, null);
        MainActivity a = app.get();
        // The device becomes secure only after onboarding, so the lock appears only on the next
        // return from background.
        shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        background(app);
        assertTrue(Host.shows(a, "Desbloquear"));
        assertFalse(Host.shows(a, "Visão geral"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(Host.until(app, () -> Host.shows(a, "Visão geral"), 5000));
        background(app);
        // Cancelling authentication does not keep the app open on the lock screen; the activity
        // finishes.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
        Host.until(app, a::isFinishing, 5000);
        assertTrue(a.isFinishing());
    }

    @Test public void aRebootFetchesTheStatusAgainAndALostSessionSignsBackInKeepingTheData() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, oneAccount());
        ActivityController<MainActivity> rebooted = reboot(app, 2);
        assertTrue(Host.until(rebooted, () -> Host.shows(rebooted.get(), "Visão geral"), 20000));
        // Resetting the billing service drops the session on the server, so the next boot finds it
        // lost and asks the user to connect again.
        User.post("https://billing.example/test/reset", "{}");
        ActivityController<MainActivity> lost = reboot(rebooted, 3);
        MainActivity a = lost.get();
        assertTrue(Host.until(lost, () -> Host.shows(a, "Conecte sua conta novamente."), 20000));
        Host.tap(a, "Entrar novamente");
        User.profile(lost);
        Host.tap(a, "Começar no Basic");
        assertTrue(Host.until(lost, () -> Host.shows(a, "Visão geral"), 20000));
        // After signing in again, the saved accounts are still there.
        assertEquals("Itaú", Engine.rows(a.state, "accounts").get(0).optString("name"));
    }

    @Test public void signingOutReturnsToSignInAndSigningInAgainKeepsTheData() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, oneAccount());
        MainActivity a = app.get();
        User.tapDescribed(a, "Abrir configurações");
        Host.tap(a, "Desconectar conta do plano");
        Host.tap(a, "Desconectar");
        assertTrue(Host.until(app, () -> Host.shows(a, "Já tenho conta"), 20000));
        Host.tap(a, "Já tenho conta");
        assertTrue(Host.until(app, () -> Host.shows(a, "Visão geral"), 20000));
        assertEquals("Itaú", Engine.rows(a.state, "accounts").get(0).optString("name"));
    }

    @Test public void feedbackAsksForEightCharactersThenIsSentAndThanked() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, null);
        MainActivity a = app.get();
        User.tapDescribed(a, "Abrir configurações");
        Host.tap(a, "Fale com o Bravavio");
        ShadowLooper.idleMainLooper();
        String hint = "Como podemos melhorar? Não envie dados bancários ou senhas.";
        // "Ótimo" has 5 characters, under the 8 required, so sending shows a field error instead
        // of sending.
        Host.type(a, hint, "Ótimo");
        Host.tap(a, "Enviar");
        assertEquals("Escreva pelo menos 8 caracteres.", String.valueOf(((EditText) Host.find(Host.screen(a), hint)).getError()));
        Host.type(a, hint, "A previsão do mês me ajudou muito.");
        Host.tap(a, "Enviar");
        assertTrue(Host.until(app, () -> "Mensagem recebida. Obrigado pelo feedback!".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test public void theProfileRefusesAnEmptyPhoneAndSavesAndShowsANewName() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, null);
        MainActivity a = app.get();
        User.tapDescribed(a, "Abrir configurações");
        Host.tap(a, "Perfil e contato");
        ShadowLooper.idleMainLooper();
        User.fill(a, "Seu nome", "Ana Lima");
        // An empty phone must be refused, so the dialog stays open and the name saved earlier,
        // "Ana Souza", is kept.
        User.fill(a, "Celular com DDD", "");
        Host.tap(a, "Salvar");
        assertTrue(Host.shows(a, "Meu perfil"));
        assertEquals("Ana Souza", a.state.optString("name"));
        User.fill(a, "Celular com DDD", "11987654321");
        Host.tap(a, "Salvar");
        // The saved name is checked both on screen and in the decrypted saved state, so the change
        // has to be written to storage.
        Host.until(app, () -> false, 200);
        assertTrue(Host.shows(a, "Ana Lima"));
        assertEquals("Ana Lima", new JSONObject(SecureStore.loadState(a)).optString("name"));
    }
}

/*
 * Drives the admin bank flow end to end through a live MainActivity. The setup signs a fresh owner
 * in and opens the Master trial. pair() walks the connect step through its two confirmation
 * dialogs, and review() fetches the snapshot and confirms it. Tests chain these helpers in that
 * order, because the review button only appears once pairing is stored, and then read what landed
 * in SecureStore and Plans. settle() waits out background work, because BankSync and Plans keep
 * static state that would otherwise carry into the next test.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.view.ViewGroup;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The admin app's bank jobs (run in the admin build, see pom.xml), for an owner on Master. */
@RunWith(RobolectricTestRunner.class)
public class BankAdminTest {
    /**
     * Set once in masterOwner and shared by every helper; Host.until is always handed this
     * controller while it polls.
     */
    ActivityController<MainActivity> app;
    MainActivity a;

    /** A new user with an owner entitlement, on a secured device, signs in and chooses Master. */
    @Before public void masterOwner() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Host.device(context);
        Host.service();
        // Static busy flags are cleared first so that each test starts from false, whatever an
        // earlier test in the same run left behind.
        Plans.busy.set(false);
        MasterSetup.busy.set(false);
        // The billing service is reset before the owner entitlement is posted, so that entitlement
        // is the only one this test relies on.
        User.post("https://billing.example/test/reset", "{}");
        User.post("https://billing.example/test/entitle", "{\"account\": \"cliente@service.example\", \"owner\": true}");
        // The device must report itself secure before the activity is built, since the biometric
        // prompt answered below is the path the setup expects.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        a = app.get();
        app.windowFocusChanged(true);
        // Answering the current biometric session successfully is what lets the sign-in screen
        // appear; focus is given first.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(Host.until(app, () -> Host.shows(a, "Já tenho conta"), 5000));
        Host.tap(a, "Já tenho conta");
        await(() -> Host.shows(a, "Como posso te chamar?"));
        Host.type(a, "Seu nome", "Ana Souza");
        Host.type(a, "Celular com DDD", "11987654321");
        Host.tap(a, "Escolher meu plano");
        await(() -> Host.shows(a, "Testar Master na minha conta"));
        Host.tap(a, "Testar Master na minha conta");
        await(() -> Host.shows(a, "Master · seu laboratório"));
    }

    /**
     * Waits up to 20 seconds; on timeout, the failure message lists every text on screen so the
     * stuck screen can be seen in the report.
     */
    void await(BooleanSupplier done) throws Exception {
        if (!Host.until(app, done, 20000)) fail("Tela: " + Host.texts(a.getWindow().getDecorView()));
    }

    /** The app's own threads end before the next test (BankSync and Plans keep static state). */
    @After public void settle() throws Exception {
        // The result is ignored: this only waits, up to 20 seconds, for the sync and plan threads
        // to go idle.
        Host.until(app, () -> !BankSync.running() && !Plans.busy.get(), 20000);
    }

    /** Taps the positive button of the dialog with this title once it shows. */
    void confirm(String title) throws Exception {
        // The title is matched as well as visibility because pair() opens two dialogs in a row;
        // matching visibility alone could click the first dialog a second time.
        assertTrue(Host.until(app, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Master's connect step: the stand-in's activation link comes back and is confirmed. */
    void pair() throws Exception {
        Host.tap(a, "Conectar meus bancos pelo Meu Pluggy");
        confirm("Vincular Bravavio Admin");
        confirm("Ativar consulta dos meus bancos?");
        // The review button showing is the signal that the activation was stored and the connect
        // step has finished.
        await(() -> Host.shows(a, "Buscar dados para revisão"));
    }

    /** The Master review: fetch the snapshot, then confirm the suggestions as shown. */
    void review() throws Exception {
        Host.tap(a, "Buscar dados para revisão");
        await(() -> Host.shows(a, "Confirmar revisão e iniciar Master"));
        Host.tap(a, "Confirmar revisão e iniciar Master");
    }

    @Test public void pairingStoresTheActivationFromTheService() throws Exception {
        pair();
        JSONObject config = new JSONObject(SecureStore.read(a, "bank_config"));
        assertEquals("https://service.example", config.getString("server"));
        // Once the activation is stored, the pending-pairing marker must be cleared.
        assertNull(SecureStore.read(a, "pairing_pending"));
    }

    @Test public void masterReviewConfirmsIntoAState() throws Exception {
        pair();
        review();
        await(() -> Host.shows(a, "Suas contas"));
        assertEquals("1", SecureStore.read(a, "master_review_complete"));
        JSONObject state = new JSONObject(SecureStore.loadState(a));
        assertTrue(Onboarding.complete(state));
        List<JSONObject> accounts = Engine.rows(state, "accounts");
        // Both fetched accounts are created by a full review, and each must be linked under the
        // BANK kind.
        assertEquals(2, accounts.size());
        for (JSONObject account : accounts) assertTrue(BankIntegration.linked(state, "BANK", account.getString("id")));
    }

    /** What the review leaves unchecked stays out: a whole bank, a subscription's bills, the history. */
    @Test public void masterReviewLeavesOutWhatIsUnchecked() throws Exception {
        pair();
        Host.tap(a, "Buscar dados para revisão");
        await(() -> Host.shows(a, "Confirmar revisão e iniciar Master"));
        // A row's first child is its checkbox, so clicking it for both rows of one bank drops that
        // bank, leaving one account and one card.
        for (String itau : new String[] {"Itaú · Conta corrente", "Itaú · Cartao de credito"})
            ((ViewGroup) Host.find(a.getWindow().getDecorView(), itau).getParent()).getChildAt(0).performClick();
        Host.tap(a, "Possível assinatura");
        Host.tap(a, "Importar o histórico encontrado. Transferências e casos incertos continuam sujeitos à revisão bancária.");
        Host.tap(a, "Confirmar revisão e iniciar Master");
        // Read before the automatic sync that follows is applied on the main thread.
        assertEquals("1", SecureStore.read(a, "master_review_complete"));
        JSONObject state = new JSONObject(SecureStore.loadState(a));
        assertEquals(1, Engine.rows(state, "accounts").size());
        assertEquals(1, Engine.rows(state, "cards").size());
        // The unchecked possible subscription is kept but paused, and none of its bills carry the
        // auto-subscription mark.
        assertEquals("paused", Engine.rows(BankAutomation.meta(state), "subscriptions").get(0).getString("status"));
        for (JSONObject bill : Engine.rows(state, "bills")) assertFalse(bill.has("autoSubscription"));
        assertTrue(Engine.rows(state, "expenses").isEmpty());
        // With history import unchecked, no expense is created and no bank decision records one.
        assertFalse(state.getJSONObject("bankDecisions").toString().contains("\"expense\""));
    }

    @Test public void updateNowFetchesTheSnapshotAndAppliesIt() throws Exception {
        pair();
        review();
        // Opening the app after the review runs one automatic fetch; the tap must fetch anew.
        await(() -> Host.shows(a, "Ver bancos  ›") && !BankSync.running());
        // The fetchedAt of the automatic fetch is kept so that the fetch triggered by the tap can
        // be told apart from it.
        String opened = Plans.value(a, "bank_snapshot").getString("fetchedAt");
        Host.tap(a, "Ver bancos  ›");
        Host.tap(a, "Atualizar agora  ↻");
        // Both conditions are needed: an idle sync alone could be observed before the tap's fetch
        // even starts.
        await(() -> !BankSync.running() && !opened.equals(Plans.value(a, "bank_snapshot").optString("fetchedAt")));
        String fetched = Plans.value(a, "bank_snapshot").getString("fetchedAt");
        JSONObject result = Plans.value(a, "bank_sync_result");
        assertFalse(result.getBoolean("deferred"));
        // Two updates match the two linked accounts created by the review.
        assertEquals(2, result.getInt("updated"));
        JSONObject state = new JSONObject(SecureStore.loadState(a));
        for (JSONObject link : BankIntegration.links(state)) {
            // Every BANK link is stamped with the fetchedAt of the new snapshot, not the one from
            // the automatic fetch.
            if (link.getString("kind").equals("BANK")) assertEquals(fetched, link.getString("fetchedAt"));
        }
    }
}

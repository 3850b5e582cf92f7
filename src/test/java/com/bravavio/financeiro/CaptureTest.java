/*
 * Exercises purchase capture from bank notifications for a signed-up user whose only account holds
 * 500000 cents. The setup grants notification permission and opens the purchase-alert settings.
 * One test feeds notices straight into BankNotificationService and follows them through the review
 * inbox. The other runs the test alert and then the persistent quick-entry shortcut. notice()
 * builds notifications as the system delivers them, and alerts() counts the purchase questions
 * that were posted.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Purchase capture for a signed-up user with R$ 5.000,00 at Nubank who allows notifications. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * The first category with its icon prefix, as the category chooser lists it.
     */
    static final String FOOD = "🍽  " + PurchaseEngine.CATEGORIES[0];
    ActivityController<MainActivity> app;
    MainActivity a;
    NotificationManager notices;

    @Before public void user() throws Exception {
        app = User.start();
        User.onboarded(app, Engine.obj("accounts", new JSONArray().put(
                Engine.obj("id", "acc", "name", "Nubank", "balance", 500000, "reserve", false))));
        a = app.get();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notices = a.getSystemService(NotificationManager.class);
        AccountScreens.open(a);
        Host.tap(a, "Avisos de compra");
    }

    /** A notice the Nubank app posts, as the system hands it to the listener. */
    StatusBarNotification notice(int id, String title, String text) {
        long now = System.currentTimeMillis();
        Notification n = new Notification.Builder(a, "bank").setWhen(now).setContentTitle(title).setContentText(text).build();
        // The same sender package is passed as both package and op package, since the service
        // judges a notice by its sender.
        return new StatusBarNotification("com.nu.production", "com.nu.production", id, null, 10123, 0, n,
                Process.myUserHandle(), null, now);
    }

    int alerts() {
        int count = 0;
        for (Notification n : shadowOf(notices).getAllNotifications())
            if ("O que foi essa compra?".equals(n.extras.getString(Notification.EXTRA_TITLE))) count++;
        return count;
    }

    @Test public void bankNoticesAreQueuedAlertedThenSavedOrIgnoredFromTheInbox() throws Exception {
        Host.tap(a, "Ativar captura de compras");
        Host.tap(a, "Abrir permissão do Android");
        BankNotificationService service = Robolectric.setupService(BankNotificationService.class);
        service.onNotificationPosted(notice(1, "Nubank", "Compra no débito de R$ 45,90 em PADARIA aprovada"));
        service.onNotificationPosted(notice(2, "Nubank", "Seu código de verificação é 123456"));
        service.onNotificationPosted(notice(3, "Nubank", "Compra no débito de R$ 30,00 em MERCADO aprovada"));
        // The verification-code notice is not a purchase, so only notices 1 and 3 are queued and
        // alerted.
        assertEquals(2, Engine.arr(PurchaseStore.queue(a), "pending").length());
        assertEquals(2, alerts());
        Host.tap(a, "Visão geral");
        Host.tap(a, "Revisar compras");
        Host.tap(a, "O que foi essa compra?");
        assertTrue(User.choose(Host.screen(a), FOOD));
        Host.type(a, "Ex.: almoço, mercado…", "Padaria");
        Host.tap(a, "Confirmar compra");
        // Confirming the first purchase as a debit lowers the balance by 4590 cents, from 500000
        // to 495410.
        assertEquals(500000 - 4590, Engine.find(a.state, "accounts", "acc").optLong("balance"));
        // The second pending purchase is dismissed instead of saved, which leaves the inbox empty.
        Host.tap(a, "Ignorar · não é uma nova compra");
        assertTrue(Host.shows(a, "Nenhuma compra pendente."));
    }

    @Test public void testAlertSavesNothingAndTheQuickEntryOpensThePurchaseForm() throws Exception {
        // The state is captured before the test alert so it can be compared with what is stored
        // afterwards.
        String before = a.state.toString();
        Host.tap(a, "Testar alerta · tela + som");
        assertTrue(User.choose(Host.screen(a), FOOD));
        Host.tap(a, "Concluir teste");
        assertEquals("Teste concluído. Nenhum gasto foi salvo.", ShadowToast.getTextOfLatestToast());
        // The stored state must match the snapshot exactly: completing the test alert writes
        // nothing.
        assertEquals(before, SecureStore.loadState(a));
        Host.tap(a, "Avisos de compra");
        Host.tap(a, "Manter atalho de compra nas notificações");
        Host.tap(a, "Concluir");
        // The activity is reopened with the intent held by the shortcut notification, as a tap on
        // it would deliver.
        app.newIntent(shadowOf(shadowOf(notices).getNotification(802).contentIntent).getSavedIntent());
        assertTrue(Host.until(app, () -> Host.shows(a, "Confirmar compra"), 5000));
    }
}

/*
 * Exercises app settings through the screens. The theme chooser changes the status bar color and
 * back, and the screenshot switch sets and clears FLAG_SECURE. A protected backup goes out through
 * the document picker and comes back in only with its password. open() idles the looper after a
 * tap, and pick() answers the last activity started for a result with the given document.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static void appSettings(MainActivity a) {
        User.tapDescribed(a, "Abrir configurações");
        Host.tap(a, "Preferências do app");
    }

    /** Taps a button that opens a form, and lets the form attach its buttons as it shows. */
    static void open(MainActivity a, String button) {
        Host.tap(a, button);
        ShadowLooper.idleMainLooper();
    }

    /** The document picker hands back this document. */
    static Intent pick(MainActivity a, Uri document) {
        // Takes the intent the app started for a result and delivers RESULT_OK with the document
        // in its data, which triggers the app's result handling.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(document));
        return asked;
    }

    @Test public void themeGoesDarkAndLightAndScreenshotsAreBlockedAndAllowed() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, null);
        MainActivity a = app.get();
        int light = a.getWindow().getStatusBarColor();
        User.tapDescribed(a, "Abrir configurações");
        Host.tap(a, "Aparência");
        // Item 1 of the appearance dialog is the dark theme and item 0 the light one, as the
        // labels checked after each click show.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(Host.shows(a, "Escuro · verde neon"));
        assertNotEquals(light, a.getWindow().getStatusBarColor());
        Host.tap(a, "Aparência");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(Host.shows(a, "Claro"));
        assertEquals(light, a.getWindow().getStatusBarColor());

        Host.tap(a, "Preferências do app");
        Host.tap(a, "Bloquear prints");
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        Host.tap(a, "Permitir prints");
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test public void aProtectedBackupIsExportedAndImportedOnlyWithItsPassword() throws Exception {
        ActivityController<MainActivity> app = User.start();
        User.onboarded(app, AccessTest.oneAccount());
        MainActivity a = app.get();
        appSettings(a);
        open(a, "Exportar backup protegido");
        // Both fields take the same 16-character password, above the 12 the label asks for.
        User.fill(a, "Senha do backup · mínimo de 12 caracteres", "senha-longa-2026");
        User.fill(a, "Repita a senha", "senha-longa-2026");
        Host.tap(a, "Escolher destino");
        Uri document = Uri.parse("content://documentos/orbitra.json");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The content resolver hands the app this buffer for the document, so the exported bytes
        // stay in memory for the import below.
        shadowOf(a.getContentResolver()).registerOutputStream(document, file);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(a, document).getAction());
        assertEquals("Backup exportado.", ShadowToast.getTextOfLatestToast());

        Host.tap(a, "Meus dados");
        open(a, "＋ Adicionar cadastro");
        User.fill(a, "Nome da conta", "Nubank");
        User.fill(a, "Saldo atual (R$)", "300");
        // Adding a second account after the export makes the import visible: the import must bring
        // the count back from 2 to 1.
        Host.tap(a, "Salvar");
        assertEquals(2, Engine.rows(a.state, "accounts").size());

        appSettings(a);
        // The input stream is registered before the picker result, since the app reads the
        // document once the result is delivered.
        shadowOf(a.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(file.toByteArray()));
        Host.tap(a, "Importar backup");
        pick(a, document);
        ShadowLooper.idleMainLooper();
        User.fill(a, "Senha usada no backup", "senha-errada-2026");
        Host.tap(a, "Desbloquear");
        // A wrong password leaves the unlock dialog up and the accounts untouched.
        assertTrue(Host.shows(a, "Abrir backup protegido"));
        assertEquals(2, Engine.rows(a.state, "accounts").size());
        User.fill(a, "Senha usada no backup", "senha-longa-2026");
        Host.tap(a, "Desbloquear");
        Host.tap(a, "Importar");
        ShadowLooper.idleMainLooper();
        assertEquals(1, Engine.rows(a.state, "accounts").size());
        assertEquals("Backup importado.", ShadowToast.getTextOfLatestToast());
    }
}

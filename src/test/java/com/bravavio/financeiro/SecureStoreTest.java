/*
 * Tests SecureStore on the Robolectric files directory. A value written under a key lands as one
 * file under secure that does not hold the plain text. A changed byte makes the app open its
 * storage failure screen, a state write can be undone once, and completeSetup stores a complete
 * state and removes the draft. device() prepares the device before each test.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    Context context;

    @Before public void device() {
        context = RuntimeEnvironment.getApplication();
        Host.device(RuntimeEnvironment.getApplication());
    }

    @Test public void valuesAreEncryptedAtRestAndReadBackFromStorage() throws Exception {
        SecureStore.write(context, "purchase_queue", "[\"Mercado da esquina\"]");
        File[] files = new File(context.getFilesDir(), "secure").listFiles();
        // One key gives exactly one file, so the file checked below is the one just written.
        assertEquals(1, files.length);
        assertFalse(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("Mercado"));
        assertEquals("[\"Mercado da esquina\"]", SecureStore.read(context, "purchase_queue"));
        SecureStore.remove(context, "purchase_queue");
        assertNull(SecureStore.read(context, "purchase_queue"));
    }

    @Test public void aTamperedStoreOpensTheStorageFailureScreen() throws Exception {
        SecureStore.write(context, "state", Engine.blank().toString());
        File stored = new File(new File(context.getFilesDir(), "secure"), "state");
        // The file holds Base64 text, so it is decoded to flip the lowest bit of the last sealed
        // byte, then encoded back. Only the content is damaged, not the format.
        byte[] sealed = Base64.getDecoder().decode(Files.readAllBytes(stored.toPath()));
        sealed[sealed.length - 1] ^= 1;
        Files.write(stored.toPath(), Base64.getEncoder().encode(sealed));
        // Building the activity loads the stored state, which must now fail to open and set
        // storageFailure.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(app.storageFailure);
        assertTrue(Host.shows(app, "Seus dados foram preservados"));
        assertTrue(Host.shows(app, "Fechar"));
    }

    @Test public void undoRestoresThePreviousStateOnce() throws Exception {
        JSONObject before = Engine.blank();
        SecureStore.write(context, "state", before.toString());
        JSONObject after = Engine.copy(before);
        Engine.arr(after, "accounts").put(Engine.obj("id", "itau", "name", "Itaú", "balance", 120000, "reserve", false));
        SecureStore.write(context, "state", after.toString());
        JSONObject info = SecureStore.undoInfo(context, after);
        assertEquals("Saldo ou conta", info.optString("label"));
        // undo takes the after value from undoInfo and returns the state as it was before the last
        // write; loadState below shows that this state is also saved.
        JSONObject restored = SecureStore.undo(context, info.optString("after"));
        assertEquals(UndoEngine.digest(before), UndoEngine.digest(restored));
        assertEquals(UndoEngine.digest(before), UndoEngine.digest(new JSONObject(SecureStore.loadState(context))));
        // After one undo nothing is left to undo, so a second step back is not offered.
        assertNull(SecureStore.undoInfo(context, restored));
    }

    @Test public void completeSetupStoresACompleteStateAndDropsTheDraft() throws Exception {
        // A leftover draft is stored first so that its removal by completeSetup can be seen.
        SecureStore.write(context, "setup_draft", "{}");
        JSONObject draft = Onboarding.blankDraft(Engine.blank());
        Engine.put(draft, "name", "Ana Souza");
        Engine.put(draft, "email", "ana@example.com");
        Engine.put(draft, "phone", "11987654321");
        JSONObject state = SecureStore.completeSetup(context, draft, "manual");
        assertTrue(Onboarding.complete(state));
        assertTrue(Onboarding.complete(new JSONObject(SecureStore.loadState(context))));
        assertNull(SecureStore.read(context, "setup_draft"));
    }
}

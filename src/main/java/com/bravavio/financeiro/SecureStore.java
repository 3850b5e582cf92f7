/*
 * Stores each value as its own file, sealed with AES-GCM under one Keystore key, and keeps three
 * records in step around the main "state": an undo history, per-account edit marks and a flag that
 * pauses bank organization. Saving "state" through write, undoing and applying a bank snapshot all
 * read the previous state, update history and marks, and then store. Every public method locks the
 * class, so one call's read-modify-write of these files cannot interleave with another's in the
 * same process. Private helpers run inside that lock and never lock on their own.
 */
package com.bravavio.financeiro;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Cadastro protegido: cada valor fica cifrado em AES-GCM com uma chave guardada no Android
 * Keystore, num arquivo por chave. Gravar "state" registra o estado anterior no histórico do
 * desfazer e atualiza as marcas de edição por conta que a consulta bancária compara.
 */
public final class SecureStore {
    static final String ALIAS = "bravavio_secure_store";
    static final String HISTORY = "undo_history";
    static final String MARKS = "bank_edit_marks";
    static final String PAUSED = "bank_automation_paused";

    private SecureStore() {
    }

    public static synchronized String loadState(Context c) throws Exception {
        return read(c, "state");
    }

    public static synchronized String read(Context c, String key) throws Exception {
        File file = file(c, key);
        if (!file.exists()) return null;
        // The file is Base64 of the IV followed by ciphertext and tag. The first 12 bytes are
        // taken as the IV, so this depends on store writing a 12-byte IV first.
        byte[] sealed = Base64.getDecoder().decode(Files.readAllBytes(file.toPath()));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, sealed, 0, 12));
        // The key name is the associated data, so a file renamed or copied under another key fails
        // tag verification and throws instead of decrypting.
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
    }

    public static synchronized void write(Context c, String key, String value) throws Exception {
        if (key.equals("state")) {
            // The previous state comes from disk, not from the caller, so marks and undo history
            // compare against what was actually saved last.
            JSONObject before = json(read(c, "state"));
            JSONObject after = new JSONObject(value);
            JSONObject history = history(c);
            long now = System.currentTimeMillis();
            JSONObject marks = json(read(c, MARKS));
            // Marks are seeded from the old state and history only when a saved state exists. On
            // the very first save, only the changes are marked.
            if (before != null) marks = BankCashSync.seedTimes(before, history, marks, now);
            marks = BankCashSync.markChanges(before, after, marks, now);
            // An undo entry needs a previous state and both sides passing Engine.valid. Otherwise
            // the history file is left as it was, and the marks below are still written.
            if (before != null && Engine.valid(before) && Engine.valid(after)) {
                store(c, HISTORY, UndoEngine.record(history, before, after, now).toString());
            }
            store(c, MARKS, marks.toString());
        }
        // For "state", the history and marks are stored before the new state itself. Every other
        // key is stored directly.
        store(c, key, value);
    }

    public static synchronized void remove(Context c, String key) {
        // The result of delete is ignored, so removing a key with no file does nothing.
        file(c, key).delete();
    }

    public static synchronized JSONObject undoInfo(Context c, JSONObject state) throws Exception {
        return UndoEngine.info(history(c), state);
    }

    /** Restaura o estado anterior sem registrar uma nova entrada e pausa a organização bancária. */
    public static synchronized JSONObject undo(Context c, String after) throws Exception {
        // With nothing saved yet, the restore works against a blank state.
        JSONObject current = json(loadState(c));
        JSONObject restored = UndoEngine.restore(history(c), current == null ? Engine.blank() : current, after);
        JSONObject state = restored.getJSONObject("state");
        long now = System.currentTimeMillis();
        // Marks are updated here but no undo entry is recorded, so undoing does not itself become
        // something to undo.
        JSONObject marks = BankCashSync.markChanges(current, state, json(read(c, MARKS)), now);
        store(c, "state", state.toString());
        store(c, HISTORY, restored.getJSONObject("history").toString());
        store(c, MARKS, marks.toString());
        JSONObject snapshot = json(read(c, "bank_snapshot"));
        // Pauses organization by storing the current snapshot's fetchedAt, or an empty string when
        // there is no snapshot. bankSnapshot lifts the pause only when a snapshot with a different
        // fetchedAt arrives.
        store(c, PAUSED, snapshot == null ? "" : snapshot.optString("fetchedAt"));
        return state;
    }

    public static synchronized JSONObject completeSetup(Context c, JSONObject draft, String mode) throws Exception {
        JSONObject stored = json(loadState(c));
        // The finished state goes through write, not store, so the setup itself is recorded in the
        // history and marks. The draft is deleted only after that write succeeds.
        JSONObject state = Onboarding.finish(stored == null ? Engine.blank() : stored, draft, mode);
        write(c, "state", state.toString());
        remove(c, "setup_draft");
        return state;
    }

    /**
     * Guarda a consulta e o resultado; aplica ao cadastro somente quando automática e não adiada,
     * na ordem: associar contas, saldos e, com a organização ligada e não pausada, organizar.
     */
    public static synchronized BankCashSync.Result bankSnapshot(Context c, JSONObject snapshot,
            boolean automatic, boolean deferred, long now) throws Exception {
        JSONObject current = json(loadState(c));
        // Bank data is applied only to an existing record. Without a saved state, the call throws
        // before anything is stored.
        if (current == null) throw new IllegalArgumentException("Abra seu cadastro antes de atualizar os bancos.");
        String paused = read(c, PAUSED);
        // The pause survives only while the same snapshot is re-applied. For example, pausing at
        // fetchedAt "A", then receiving "A" again, stays paused, while "B" deletes the pause. A
        // stored empty string matches a snapshot without fetchedAt, since optString gives ""
        // there.
        if (paused != null && !paused.equals(snapshot.optString("fetchedAt"))) {
            remove(c, PAUSED);
            paused = null;
        }
        // Organizing needs the "organize" preference, which defaults to on, and no active pause.
        boolean organizing = c.getSharedPreferences("bank_auto", Context.MODE_PRIVATE)
                .getBoolean("organize", true) && paused == null;
        // The snapshot is stored on every path, even when the state is not changed.
        store(c, "bank_snapshot", snapshot.toString());
        JSONObject marks = BankCashSync.seedTimes(current, history(c), json(read(c, MARKS)), now);
        BankCashSync.Result result;
        BankAutomation.Result associated = null, organized = null;
        if (automatic && !deferred) {
            // The steps are chained: the balances are applied to the state with accounts already
            // associated, and organizing works on the result of the balances.
            associated = BankAutomation.associate(current, snapshot, now);
            result = BankCashSync.apply(associated.state, snapshot, marks, now);
            if (organizing) {
                organized = BankAutomation.organize(result.state, snapshot, now);
                result.state = organized.state;
            }
            // Change is judged by comparing digests of the old and new state. Only a real
            // difference records an undo entry and saves the state, so a snapshot that changes
            // nothing leaves history untouched.
            result.changed = !UndoEngine.digest(result.state).equals(UndoEngine.digest(current));
            if (result.changed) {
                // Here the history is written with store directly, not through write, so the state
                // save on the next line does not add a second entry or re-mark changes.
                store(c, HISTORY, UndoEngine.record(history(c), current, result.state, now).toString());
                store(c, "state", result.state.toString());
            }
        } else {
            // A manual or deferred update only checks the snapshot and reports the current state
            // unchanged.
            BankCashSync.validateSnapshot(snapshot);
            result = new BankCashSync.Result(current);
        }
        store(c, MARKS, marks.toString());
        JSONObject info = result.info(now);
        Engine.put(info, "automatic", automatic);
        Engine.put(info, "deferred", deferred);
        Engine.put(info, "organizationPaused", paused != null);
        if (organized != null) {
            JSONObject organization = organized.info();
            // The reported count adds the accounts matched in the association step to those
            // matched while organizing.
            Engine.put(organization, "associated", associated.associated + organized.associated);
            Engine.put(info, "organization", organization);
        }
        // The summary is saved under its own key, including the automatic, deferred and pause
        // flags.
        store(c, "bank_sync_result", info.toString());
        return result;
    }

    private static JSONObject history(Context c) throws Exception {
        JSONObject history = json(read(c, HISTORY));
        // With no history file, a fresh blank history is used.
        return history == null ? UndoEngine.blank() : history;
    }

    private static JSONObject json(String raw) throws Exception {
        // An absent or empty stored string reads as no object, which is why the pause can be
        // stored as "" and the state still be absent.
        return raw == null || raw.isEmpty() ? null : new JSONObject(raw);
    }

    private static void store(Context c, String key, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher produces a fresh one on each encryption. It is read back
        // and saved at the front of the file.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, sealed, 0, iv.length);
        System.arraycopy(body, 0, sealed, iv.length, body.length);
        File target = file(c, key);
        target.getParentFile().mkdirs();
        // The data is written to a sibling ".tmp" file and then moved over the target in one
        // atomic step. A reader never sees a half-written file, and a failed write leaves the
        // previous value in place.
        File temporary = new File(target.getPath() + ".tmp");
        Files.write(temporary.toPath(), Base64.getEncoder().encode(sealed));
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static File file(Context c, String key) {
        // Every key maps to a file of the same name under the app's "secure" folder, so a key must
        // be usable as a file name.
        return new File(new File(c.getFilesDir(), "secure"), key);
    }

    private static SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // The AES-256 GCM key is created on first use under ALIAS and reused afterwards. Deleting
        // it makes every stored file unreadable.
        if (keys.containsAlias(ALIAS)) return (SecretKey) keys.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}

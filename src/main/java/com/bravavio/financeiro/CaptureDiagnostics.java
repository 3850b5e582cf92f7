/*
 * Keeps the latest outcome of notification capture and of the purchase pop-up in the private
 * "capture" preferences, and turns those outcome codes into messages for the user. seen and
 * overlay drop any code outside their fixed lists. Each list matches the specific cases of reason
 * or popup, so every stored code has its own message. Each accepted call replaces the previous
 * record and stamps it with the current wall-clock time.
 */
package com.bravavio.financeiro;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public final class CaptureDiagnostics {
    /**
     * Both the bank key and the result must be in the lists below. Any other value, null included,
     * leaves the stored record unchanged. apply() commits the write asynchronously.
     */
    public static void seen(
            Context context,
            String bank,
            String result) {
        List<String> banks =
                Arrays.asList("itau", "nubank");
        List<String> results =
                Arrays.asList("captured", "duplicate",
                        "disabled_bank", "old", "group",
                        "empty", "not_outgoing", "invoice",
                        "not_purchase", "too_long",
                        "storage_error");

        if (!banks.contains(bank)
                || !results.contains(result)) return;

        context.getSharedPreferences("capture",
                Context.MODE_PRIVATE).edit()
                .putLong("last_seen",
                        System.currentTimeMillis())
                .putString("last_seen_bank", bank)
                .putString("last_result", result)
                .apply();
    }

    /**
     * Shares the "capture" file with seen but uses separate keys, so the two records never
     * overwrite each other.
     */
    public static void overlay(
            Context context,
            String result) {
        List<String> results =
                Arrays.asList("shown", "disabled",
                        "permission", "foreground",
                        "locked", "busy", "window_error");

        if (!results.contains(result)) return;

        context.getSharedPreferences("capture",
                Context.MODE_PRIVATE).edit()
                .putString("last_overlay", result)
                .putLong("last_overlay_at",
                        System.currentTimeMillis())
                .apply();
    }

    /**
     * Maps last_result codes to messages. Any other code falls to the default, which says no bank
     * notice has been seen since activation. A null argument throws NullPointerException from the
     * string switch.
     */
    public static String reason(String result) {
        switch (result) {
            case "captured":
                return "Compra reconhecida e guardada na lista de compras.";
            case "duplicate":
                return "Aviso repetido: já estava na lista ou já foi revisado.";
            case "disabled_bank":
                return "Os avisos desse banco estão desmarcados no Bravavio.";
            case "old":
                return "O aviso é anterior à ativação da captura.";
            case "group":
                return "Resumo de notificações ou serviço permanente; não foi tratado como compra.";
            case "empty":
                return "O banco não disponibilizou texto para leitura.";
            case "not_outgoing":
                return "Texto de entrada, estorno, recusa, oferta ou autenticação; não foi tratado como compra.";
            case "invoice":
                return "Pagamento de fatura não é uma nova compra.";
            case "not_purchase":
                return "O texto não correspondeu a um aviso de compra reconhecido. Confira o extrato ou registre manualmente.";
            case "too_long":
                return "O texto ultrapassou o limite de captura.";
            case "storage_error":
                return "Não foi possível guardar o aviso no cofre local.";
            default:
                return "Ainda não foi observado um aviso de banco desde a ativação.";
        }
    }

    /**
     * Same pattern for last_overlay codes, with a default saying no pop-up attempt has happened
     * yet. A null argument also throws here.
     */
    public static String popup(String result) {
        switch (result) {
            case "shown":
                return "Última tentativa de pop-up: janela exibida.";
            case "disabled":
                return "Pop-up desativado no Bravavio.";
            case "foreground":
                return "O Bravavio estava aberto: a compra fica disponível dentro do app.";
            case "locked":
                return "A compra aguarda o desbloqueio para abrir o pop-up.";
            case "permission":
                return "Falta permitir sobreposição sobre outros apps no Android.";
            case "busy":
                return "Já havia um pop-up aberto. A próxima compra ficou pendente.";
            case "window_error":
                return "O Android não permitiu abrir a janela. Use a lista de compras.";
            default:
                return "Ainda não houve tentativa de pop-up.";
        }
    }
}

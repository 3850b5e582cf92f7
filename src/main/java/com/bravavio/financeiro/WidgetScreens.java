/*
 * Builds the settings card for the home-screen balance widget. The card has a button to pin the
 * widget, a button that toggles hiding its values, a button that requests a refresh, and a help
 * note. Each button runs its action through the callbacks on `MainActivity`.
 */
package com.bravavio.financeiro;

import android.graphics.Color;
import android.widget.LinearLayout;

public final class WidgetScreens {
    public static void settings(MainActivity activity) {
        LinearLayout panel = activity.card(activity.content, Color.WHITE, 18);
        activity.addText(panel, "Saldo na tela inicial", 18, MainActivity.INK, true);
        activity.space(panel, 9);
        activity.addText(panel, "A previsão do mês sem abrir o app.",
                12, MainActivity.MUTED, false);
        activity.space(panel, 14);
        panel.addView(activity.button("Adicionar widget à tela inicial", true,
                () -> BalanceWidget.pin(activity)));
        activity.space(panel, 9);
        // The label is chosen from the preference at render time, so the screen has to be rendered
        // again to flip it.
        panel.addView(activity.button(BalanceWidget.hidden(activity) ? "Mostrar valores no widget"
                : "Ocultar valores no widget", false, () -> {
            // The flag is read again when the button is clicked instead of reusing the render-time
            // value, so the toggle follows the stored preference.
            boolean nextHidden = !BalanceWidget.hidden(activity);
            BalanceWidget.setHidden(activity, nextHidden);
            // Rebuilds the screen so the button text matches the new setting.
            activity.render();
            activity.toast(nextHidden ? "Valores ocultos no widget."
                    : "Valores visíveis no widget.");
        }));
        activity.space(panel, 9);
        panel.addView(activity.button("Atualizar widget agora", false, () -> {
            BalanceWidget.refresh(activity);
            activity.toast("Atualização do widget solicitada.");
        }));
        activity.space(panel, 11);
        activity.help(panel, "widget-help", "Como usar o widget",
                "Segure um espaço vazio da tela inicial → Widgets → Bravavio Finanças. O widget mostra caixa + entradas previstas − pagamentos pendentes. Reservas ficam fora. Toque no olho para ocultar ou mostrar valores e no saldo para abrir o app. O Android pode adiar atualizações.");
        // Adds the gap after the card in the parent content, not inside the panel.
        activity.space(activity.content, 18);
    }
}

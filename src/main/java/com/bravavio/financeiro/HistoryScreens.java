/*
 * Supports browsing earlier months with a month picker dialog, a banner naming the month being
 * viewed, and a summary screen for a.selectedMonth. Every way back to the present goes through
 * current, which resets selectedMonth to the month of a.now before switching tab. The picker
 * changes only selectedMonth and re-renders, leaving the tab as it is.
 */
package com.bravavio.financeiro;

import android.view.ViewGroup;
import android.widget.LinearLayout;

final class HistoryScreens {
    /**
     * True when MonthHistory judges the selected month to be in the past relative to a.now.
     */
    static boolean past(MainActivity a) {
        return MonthHistory.past(a.selectedMonth, a.now);
    }

    private static void current(MainActivity a, String tab) {
        a.selectedMonth = Engine.month(a.now);
        a.go(tab);
    }

    static void choose(MainActivity a) {
        String current = Engine.month(a.now), first = MonthHistory.first(a.state, a.now);
        java.util.List<String> months = new java.util.ArrayList<>(), labels = new java.util.ArrayList<>();
        // Lists months newest first, from twelve after the current month down to the first month
        // with history. The loop relies on compareTo ordering month keys, and the list is empty if
        // the first month comes after the start.
        for (String m = Engine.shift(current, 12); m.compareTo(first) >= 0; m = Engine.shift(m, -1)) {
            months.add(m);
            labels.add(a.mlabel(m) + (m.equals(current) ? " · mês atual" : ""));
        }
        new android.app.AlertDialog.Builder(a).setTitle("Escolher mês")
                .setSingleChoiceItems(labels.toArray(new String[0]), months.indexOf(a.selectedMonth), (dialog, index) -> {
                    dialog.dismiss();
                    a.selectedMonth = months.get(index);
                    a.render();
                }).setNeutralButton("Mês atual", (dialog, index) -> current(a, a.tab))
                .setNegativeButton("Cancelar", null).show();
    }

    static void banner(MainActivity a) {
        LinearLayout row = a.row();
        row.addView(a.text("Histórico · " + a.mlabel(a.selectedMonth), 12, MainActivity.INK, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(a.link("Mês atual  ›", () -> current(a, a.tab)));
        a.content.addView(row);
        a.space(a.content, 12);
    }

    /**
     * Summarises the selected month from FinancialCycle.report, then appends the bills list and
     * the navigation buttons.
     */
    static void show(MainActivity a) {
        FinancialCycle.Report r = FinancialCycle.report(a.state, a.selectedMonth, a.now);
        LinearLayout card = a.card(a.content, MainActivity.SOFT, 18);
        a.addText(card, "Gastos registrados no mês", 13, MainActivity.INK, true);
        a.addText(card, a.money(r.spending), 30, MainActivity.FOREST, true);
        a.space(card, 10);
        a.valueRow(card, "down", "Entradas confirmadas", r.received, MainActivity.INK);
        a.valueRow(card, "down", "Entradas a confirmar", r.unconfirmed, MainActivity.INK);
        a.valueRow(card, "calendar", "Contas e faturas pendentes", r.committed(), MainActivity.INK);
        a.addText(card, "Compras pela data. Parcelas e faturas pelo ciclo do cartão.",
                11, MainActivity.MUTED, false);
        // Flipping hidden re-renders the whole screen so every amount picks up the new flag.
        card.addView(a.link(a.hidden ? "Mostrar valores" : "Ocultar valores", () -> {
            a.hidden = !a.hidden;
            a.render();
        }));
        a.space(card, 8);
        // This link always leads to the current month's overview, not to the month being browsed.
        card.addView(a.link("Ver vencimentos de " + a.mlabel(Engine.month(a.now)) + "  ›",
                () -> current(a, "overview")));
        a.space(a.content, 16);
        OverviewBills.show(a);
        a.content.addView(a.button("Ver gastos por categoria", false, () -> a.go("charts")));
        a.space(a.content, 8);
        a.content.addView(a.button("Ver entradas do mês", false,
                () -> CleanScreens.data(a, "incomes")));
    }
}

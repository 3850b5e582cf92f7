/*
 * Draws the monthly screen's optional spending-goal card and the date-by-date timeline into
 * MainActivity layouts, both reading app.state. The goal card shows the forecast's remaining
 * amount against the configured budget, and its button switches to the settings section and
 * re-renders. The timeline draws one card per projected day from FinancialCycle.reference for the
 * selected month, listing receipts, then items, then the closing balance.
 */
package com.bravavio.financeiro;

import android.graphics.Color;
import android.widget.LinearLayout;

public final class MonthlyScreens {
    public static void goal(MainActivity app, Engine.Forecast forecast) {
        // Nothing is drawn unless a goal is enabled with a positive budget.
        if (!Monthly.goal(app.state)) return;
        LinearLayout goal = app.card(app.content, Color.WHITE, 20);
        app.addText(goal, "Meta opcional de gastos", 17, MainActivity.INK, true);
        app.space(goal, 8);
        // A negative remaining amount, meaning the goal is exceeded, is drawn in the danger
        // colour.
        app.addText(goal, app.money(forecast.remaining), 29,
                forecast.remaining < 0 ? MainActivity.DANGER : MainActivity.INK, true);
        app.addText(goal, "restantes da meta de " + app.money(Engine.map(app.state, "settings")
                .optLong("monthlyBudget")), 11, MainActivity.MUTED, false);
        app.space(goal, 12);
        goal.addView(app.button("Ajustar ou desativar meta", false, () -> {
            // Tab and section are set before render so the redraw opens the settings section.
            app.tab = "data";
            app.section = "settings";
            app.render();
        }));
        app.help(goal, "monthly-goal-help", "Sobre a meta",
                "Seu limite pessoal para gastos variáveis. É separado da previsão do mês e não altera o saldo disponível.");
        app.space(app.content, 18);
    }

    /**
     * The shorter overloads default to the main content area and to showing the title.
     */
    public static void timeline(MainActivity app) {
        timeline(app, app.content);
    }

    public static void timeline(MainActivity app, LinearLayout parent) {
        timeline(app, parent, true);
    }

    public static void timeline(MainActivity app, LinearLayout parent, boolean title) {
        if (title) {
            app.addText(parent, "Seu mês por data", 20, MainActivity.INK, true);
            app.space(parent, 8);
        }
        app.space(parent, 14);
        CashPlan.Report projection = FinancialCycle.reference(app.state, app.selectedMonth, app.now).plan;
        for (CashPlan.Day day : projection.days) {
            LinearLayout card = app.card(parent, Color.WHITE, 17);
            app.addText(card, app.dlabel(day.date), 15, MainActivity.INK, true);
            app.space(card, 9);
            for (FinancialCycle.Receipt receipt : day.receipts) {
                // A receipt whose competence month differs from the selected month gets that
                // month's label appended, so a payment belonging to another month is marked as
                // such.
                String payback = receipt.competenceMonth.equals(app.selectedMonth)
                        ? "" : " · " + app.mlabel(receipt.competenceMonth);
                app.addText(card, "＋ " + receipt.name + payback + " · "
                        + app.money(receipt.remainingAmount), 12, MainActivity.INK, false);
                app.space(card, 7);
            }
            for (Engine.Item item : day.items) {
                app.addText(card, "− " + item.name + " · " + app.money(item.amount), 12, MainActivity.INK, false);
                // Items dated before now still appear on their projected day, with a second line
                // giving the original due date as overdue.
                if (item.date.isBefore(app.now)) app.addText(card,
                        "Vencimento original: " + app.dlabel(item.date) + " · em atraso", 10, MainActivity.DANGER, false);
                app.space(card, 7);
            }
            // The day's closing balance is drawn in the danger colour when negative.
            app.addText(card, "Saldo previsto · " + app.money(day.closing), 14,
                    day.closing < 0 ? MainActivity.DANGER : MainActivity.FOREST, true);
            app.space(parent, 12);
        }
        // Shown only when the projection has no days, in which case the loop above draws nothing.
        if (projection.days.isEmpty()) app.note(parent, "Nenhuma entrada ou pagamento pendente até o fechamento selecionado.");
        app.space(parent, 12);
    }
}

/*
 * Builds the spending-by-category screen from a Spending.Report for the selected month. show
 * renders the saved "charts" dashboard layout through DashboardScreens, while module adds one
 * block to app.content per module id, working from the month's report. The pie variant keeps the
 * selected category in a local array shared by the SpendingPie callback, the text labels and the
 * details button. Every category entry point ends in SpendingDetails.open. Whether amounts show is
 * decided by app.hidden, which the intro's toggle flips before re-rendering.
 */
package com.bravavio.financeiro;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public final class SpendingScreens {

  /**
   * Uses the Brazilian locale, so a share of 37.24 prints as "37,2%". Hidden mode masks the
   * figure.
   */
  static String percent(MainActivity app, Spending.Report report,
      Spending.Category category) {
    if (app.hidden) return "•••%";
    return String.format(new Locale("pt", "BR"), "%.1f%%", report.share(category));
  }

  static String explanation(MainActivity app, Spending.Report report) {
    if (app.hidden) {
      return "Mostre os valores para ver quais categorias concentram seus gastos.";
    }
    if (report.categories.isEmpty()) {
      return "Os gastos aparecem aqui depois que você cadastrar compras, contas ou parcelas.";
    }
    // Treats the first category as the one with the most spending, so it relies on the report
    // listing categories from the largest amount down.
    Spending.Category first = report.categories.get(0);
    if (first.name.equals(Spending.UNCLASSIFIED)) {
      return "O maior valor ainda está em Sem categoria: " + app.money(first.amount)
          + " (" + percent(app, report, first) + "). Confira os lançamentos; esse valor "
          + "ainda não tem uma categoria de gasto identificada.";
    }
    // Only the top two amounts are compared; if they are equal, the wording changes to "among the
    // categories".
    boolean tied = report.categories.size() > 1
        && first.amount == report.categories.get(1).amount;
    String lead = first.name + (tied ? " está entre as categorias em que você mais gasta: "
        : " concentra a maior fatia do seu mês: ");
    return lead + app.money(first.amount) + ", equivalente a "
        + percent(app, report, first) + " do total. Toque numa categoria para conferir os"
        + " lançamentos.";
  }

  public static void show(MainActivity app) {
    DashboardScreens.render(app, "charts",
        DashboardLayout.read(app.state, "charts"));
  }

  static void module(MainActivity app, String moduleId, String visualization) {
    // Past months skip the health and advice modules entirely.
    if (HistoryScreens.past(app)
        && (moduleId.equals("health") || moduleId.equals("advice"))) return;
    // The report is built for every module, including the health and advice ones that don't use
    // it.
    Spending.Report report = Spending.competenceMonth(app.state, app.selectedMonth);
    if (moduleId.equals("health")) {
      HealthScreens.health(app);
    }
    else if (moduleId.equals("advice")) {
      HealthScreens.advice(app);
    }
    else if (moduleId.equals("chart_rules")) {
      rules(app, report);
    }
    else if (moduleId.equals("chart_intro")) {
      app.heading("ENTENDA SEUS GASTOS", "Para onde vai?",
          "Distribuição por categoria · " + app.mlabel(app.selectedMonth) + ".");
      LinearLayout controls = app.row();
      controls.addView(app.button("＋ Lançar gasto", true, () ->
          app.edit("expense", null)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      LinearLayout.LayoutParams hideGap = new LinearLayout.LayoutParams(app.dp(86), ViewGroup.LayoutParams.WRAP_CONTENT);
      hideGap.leftMargin = app.dp(10);
      controls.addView(app.button(app.hidden ? "Mostrar" : "Ocultar", false, () -> {
        // Flips the shared hidden flag and re-renders the whole screen, so every module picks up
        // the new state.
        app.hidden = !app.hidden; app.render();
      }), hideGap);
      app.content.addView(controls);
      app.space(app.content, 16);
      HealthScreens.companion(app, app.content, app.hidden
          ? "Seus valores estão protegidos."
          : "Minha lupa está nos seus gastos. Toque numa categoria para investigar.", 80);
      app.space(app.content, 10);
    }
    else if (moduleId.equals("chart_total")) {
      LinearLayout total = app.card(app.content, MainActivity.SOFT, 20);
      app.addText(total, "Gastos registrados no mês", 13, MainActivity.MUTED, true);
      app.space(total, 7);
      app.addText(total, app.money(report.total), 33, MainActivity.FOREST, true);
      app.space(total, 8);
      app.addText(total, "Compras por data · contas e parcelas por vencimento",
          11, MainActivity.MUTED, false);
      app.space(app.content, 14);
      // The help note appears only when values are visible and there is a positive amount of
      // invoices without detailed purchases.
      if (!app.hidden && report.unassignedInvoice > 0) {
        app.help(app.content, "chart-undetailed", "Faturas sem detalhes",
            app.money(report.unassignedInvoice) + " em faturas desse mês ainda não têm compras "
                + "e datas identificadas. Esse valor fica fora da pizza e continua no planejamento e "
                + "na previsão de caixa.");
      }
    }
    else if (app.hidden) {
      // This branch and the zero-total one come after the intro and total modules, so those two
      // still render while the chart and list modules are replaced by a single note.
      app.note(app.content, "Valores e proporções ocultos.");
    }
    else if (report.total == 0) {
      app.note(app.content, "Ainda não há gastos registrados neste mês.");
    }
    else if (moduleId.equals("category_chart")) {
      LinearLayout chartCard = app.card(app.content, Color.WHITE, 18);
      app.addText(chartCard, "Por categoria", 18, MainActivity.INK, true);
      if (visualization.equals("pie")) {
        // A one-element array lets the lambdas change the selection. Index 0 matches SpendingPie's
        // initial selection.
        final int[] selected = {0};
        TextView title = app.text("", 15, MainActivity.INK, true);
        TextView detail = app.text("", 13, MainActivity.MUTED, false);
        Runnable update = () -> {
          Spending.Category category = report.categories.get(selected[0]);
          title.setText(category.name);
          detail.setText(app.money(category.amount) + " · "
              + percent(app, report, category));
        };
        // Passes false for hidden because the hidden case never reaches this branch.
        chartCard.addView(new SpendingPie(app, report, false, index -> {
          selected[0] = index; update.run();
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, app.dp(248)));
        chartCard.addView(title);
        chartCard.addView(detail);
        // Fills the labels for the first category before any tap. This branch only runs with a
        // positive total, so it assumes categories is not empty.
        update.run();
        chartCard.addView(app.button("Ver lançamentos desta categoria", false,
            () -> details(app, report, report.categories.get(selected[0]))));
      }
      else {
        // Other visualizations copy the categories into a DashboardData.Result. "list" skips the
        // chart but, like the charts, still gets one link per category.
        DashboardData.Result result = new DashboardData.Result();
        result.total = report.total;
        for (Spending.Category category : report.categories) {
          result.points.add(new DashboardData.Point(category.name, category.amount));
        }
        if (!visualization.equals("list"))
          chartCard.addView(new DashboardChart(app, result, visualization),
              new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, app.dp(248)));
        for (Spending.Category category : report.categories) {
          chartCard.addView(app.link(category.name + " · " + app.money(category.amount)
              + "  ›", () -> details(app, report, category)));
        }
      }
      app.space(app.content, 14);
    }
    else if (moduleId.equals("category_list")) {
      app.addText(app.content, "Categorias", 17, MainActivity.INK, true);
      app.space(app.content, 12);
      for (Spending.Category category : report.categories) {
        LinearLayout item = app.card(app.content, Color.WHITE, 14);
        LinearLayout labelRow = app.row();
        // Uses the same colour function as the pie, so the bullet matches the slice.
        labelRow.addView(app.text("●", 17, SpendingPie.color(category.name), true),
            new LinearLayout.LayoutParams(app.dp(25), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView categoryName = app.text(category.name, 13, MainActivity.INK, true);
        categoryName.setPadding(0, 0, app.dp(8), 0);
        labelRow.addView(categoryName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout values = app.col();
        values.setGravity(Gravity.RIGHT);
        app.addText(values, app.money(category.amount), 13, MainActivity.INK, true);
        app.addText(values, percent(app, report, category), 11, MainActivity.MUTED, false);
        labelRow.addView(values);
        item.addView(labelRow);
        app.space(item, 5);
        app.addText(item, category.entries.size() + " lançamento(s)  ›",
            10, MainActivity.MUTED, false);
        // The card is focusable and has a spoken description, so it can be reached and activated
        // without relying on the visual layout.
        item.setFocusable(true);
        item.setContentDescription(category.name + ". " + app.money(category.amount)
            + ". Ver lançamentos.");
        item.setOnClickListener(view -> details(app, report, category));
        app.space(app.content, 8);
      }
      app.space(app.content, 12);
    }
  }

  static void rules(MainActivity app, Spending.Report report) {
    // The second paragraph, about invoices left out of the pie, is added only when the report has
    // such invoices.
    String message = report.unassignedInvoice > 0
        ? "Compras à vista e no cartão aparecem no mês da data da compra registrada. "
            + "O mês da fatura não muda essa data. Contas e parcelas aparecem "
            + "no vencimento, mesmo pendentes. Assinaturas automáticas ainda previstas "
            + "ficam apenas no planejamento até haver cobrança registrada. Pagamentos "
            + "de fatura, entradas e transferências não viram novas compras.\n\n"
            + "Faturas sem compras detalhadas não entram na pizza porque não têm data "
            + "de compra identificada. Elas continuam na previsão financeira."
        : "Compras à vista e no cartão aparecem no mês da data da compra registrada. "
            + "O mês da fatura não muda essa data. Contas e parcelas aparecem "
            + "no vencimento, mesmo pendentes. Assinaturas automáticas ainda previstas "
            + "ficam apenas no planejamento até haver cobrança registrada. Pagamentos "
            + "de fatura, entradas e transferências não viram novas compras.";
    app.help(app.content, "chart-rules", "Como separamos os meses", message);
  }

  /**
   * Single entry point for the category drill-down used by the pie button, the chart links and the
   * list cards.
   */
  static void details(MainActivity app, Spending.Report report,
      Spending.Category category) {
    SpendingDetails.open(app, report, category);
  }
}

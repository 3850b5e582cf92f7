/*
 * Builds the overview card of the selected month's obligations. It takes every own entry from the
 * `FinancialCycle` report plus arrears that still have an amount remaining, and sorts them by
 * date. When `overviewPendingOnly` is set, paid items are filtered out. Six rows show inline and
 * the rest sit behind a disclosure. The footer link flips the filter and re-renders, so `show`
 * runs again with the new value. `row` draws one line with a date tile, name, status, category and
 * amount. It ends with a check button that either records a payment or opens a correction.
 */
package com.bravavio.financeiro;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class OverviewBills {
    public static void show(MainActivity activity) {
        List<Engine.Item> items = new ArrayList<>();
        List<Engine.Item> shown = new ArrayList<>();
        FinancialCycle.Report financial = FinancialCycle.report(activity.state, activity.selectedMonth, activity.now);
        for (FinancialCycle.Entry entry : financial.own) items.add(entry.item);
        // Arrears whose remaining amount has reached zero drop out. Settled own entries stay in
        // the list and are shown as paid.
        for (FinancialCycle.Entry entry : financial.arrears) if (entry.remainingAmount > 0) items.add(entry.item);
        // `List.sort` is stable, so items due on the same date keep their insertion order, with
        // own entries before arrears.
        items.sort(Comparator.comparing(item -> item.date));
        for (Engine.Item item : items) if (!activity.overviewPendingOnly || !item.paid) shown.add(item);
        LinearLayout card = activity.card(activity.content, Color.WHITE, 16);
        LinearLayout top = activity.row();
        LinearLayout title = activity.row();
        activity.addText(title, "Contas do mês", 17, MainActivity.INK, true);
        // The badge counts all collected items before filtering, so with the pending filter on it
        // can exceed the rows shown. `%02d` pads the count, turning 3 into "03".
        TextView badge = activity.text(String.format(Locale.ROOT, "%02d", items.size()), 10, MainActivity.MUTED, false);
        badge.setGravity(Gravity.CENTER); badge.setBackground(activity.bg(0xfff0f4e9, 6));
        LinearLayout.LayoutParams badgeSize = new LinearLayout.LayoutParams(activity.dp(29), activity.dp(26));
        badgeSize.leftMargin = activity.dp(7); title.addView(badge, badgeSize);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(activity.link("＋ Nova", () -> activity.edit("bill", null)));
        card.addView(top); activity.space(card, 7);
        // With 9 shown items, 6 rows are added here and the disclosure reads "Mais 3 contas". With
        // 4 items, `first` is 4 and no disclosure appears.
        int first = Math.min(6, shown.size());
        for (int i = 0; i < first; i++) row(activity, card, shown.get(i));
        if (shown.isEmpty()) {
            activity.space(card, 12);
            activity.addText(card, activity.overviewPendingOnly
                    ? "Nenhum pagamento pendente." : "Nenhuma conta neste mês.", 12, MainActivity.MUTED, false);
            activity.space(card, 12);
        }
        if (shown.size() > first) {
            // The key combines the month and the filter flag, so each combination gets its own
            // key. The lambda captures `first` and `shown` and appends the remaining rows to the
            // list container it receives.
            activity.disclosure(card, "overview-more-" + activity.selectedMonth + "-"
                    + activity.overviewPendingOnly, "Mais " + (shown.size() - first) + " contas",
                    list -> { for (int i = first; i < shown.size(); i++) row(activity, list, shown.get(i));
            });
        }
        activity.space(card, 7);
        LinearLayout footer = activity.row();
        footer.addView(activity.text(activity.overviewPendingOnly ? "Somente pendentes"
                : "Todas as contas", 10, MainActivity.MUTED, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        footer.addView(activity.link(activity.overviewPendingOnly
                ? "Ver todas  ›" : "Ver pendentes  ›", () -> { activity.overviewPendingOnly = !activity.overviewPendingOnly; activity.renderKeepingScroll(); }));
        card.addView(footer);
        card.addView(activity.link("Pagamentos e correções  ›", () -> PaymentScreens.openHistory(activity)));
        activity.space(activity.content, 18);
    }

    /**
     * Each row begins with a divider, so even the first row under the header gets one above it.
     */
    static void row(MainActivity activity, LinearLayout parent, Engine.Item item) {
        PlanningScreens.divider(activity, parent, 0xfff0f2ed);
        LinearLayout line = activity.row(); line.setPadding(0, activity.dp(10), 0, activity.dp(10));
        line.setMinimumHeight(activity.dp(72));
        int color = item.paid ? 0xff879180 : MainActivity.INK;
        // An item is late only if it is unpaid and strictly before `now`. An unpaid item due on
        // `now` shows "Vence hoje" instead.
        boolean late = !item.paid && item.date.isBefore(activity.now);
        LinearLayout date = activity.col(); date.setGravity(Gravity.CENTER);
        date.setBackground(activity.bg(item.paid ? 0xfff7f8f4 : 0xfff0f4e9, 9));
        TextView day = activity.text(String.format(Locale.ROOT, "%02d", item.date.getDayOfMonth()), 15,
                late ? MainActivity.DANGER : color, true);
        day.setGravity(Gravity.CENTER); day.setIncludeFontPadding(false); date.addView(day);
        // The month abbreviation uses the pt-BR locale, with any period removed and the text
        // upper-cased in that locale.
        TextView month = activity.text(item.date.format(DateTimeFormatter.ofPattern("MMM", new Locale("pt", "BR")))
                .replace(".", "").toUpperCase(new Locale("pt", "BR")), 8, MainActivity.MUTED, true);
        month.setGravity(Gravity.CENTER); date.addView(month);
        line.addView(date, new LinearLayout.LayoutParams(activity.dp(36), activity.dp(44)));
        LinearLayout info = activity.col(); info.setPadding(activity.dp(10), 0, activity.dp(3), 0);
        TextView name = activity.text(item.name, 12, color, true); name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END); info.addView(name); activity.space(info, 3);
        LinearLayout bottom = activity.row();
        LinearLayout status = activity.col(); activity.addText(status,
                item.paid ? "Pago" : late ? "Em atraso" : item.date.equals(activity.now) ? "Vence hoje" : "A pagar",
                10, late ? MainActivity.DANGER : MainActivity.MUTED, false);
        TextView category = activity.text(item.category, 9, MainActivity.MUTED, false);
        category.setMaxLines(1); category.setEllipsize(TextUtils.TruncateAt.END);
        status.addView(category); bottom.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView amount = activity.text(activity.money(item.amount), 12, color, true);
        amount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); amount.setMaxLines(1);
        amount.setHorizontallyScrolling(false);
        // Inside the fixed 90×32 dp box, long amounts shrink from 12 sp down to 9 sp in 1 sp steps
        // instead of wrapping.
        amount.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        bottom.addView(amount, new LinearLayout.LayoutParams(activity.dp(90), activity.dp(32)));
        info.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        line.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout check = new FrameLayout(activity);
        // An unpaid item shows an empty circle, so screen readers rely on the content description
        // set below.
        TextView mark = activity.text(item.paid ? "✓" : "", 14, 0xff94aa7f, true);
        mark.setGravity(Gravity.CENTER); GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL); circle.setColor(AppTheme.paint(item.paid ? 0xfff0f5e9 : 0xffffffff));
        circle.setStroke(activity.dp(1), AppTheme.palette.dark ? MainActivity.LINE : item.paid ? 0xffe3ebda : 0xffd9e2d1);
        mark.setBackground(circle); check.addView(mark, new FrameLayout.LayoutParams(activity.dp(25), activity.dp(25), Gravity.CENTER));
        // The description names the action (record or correct), the item, its date label and its
        // amount.
        check.setFocusable(true); check.setContentDescription((item.paid ? "Corrigir pagamento de "
                : "Registrar pagamento de ") + item.name + ", " + activity.dlabel(item.date)
                + ", " + activity.money(item.amount));
        // A paid item opens the correction flow and an unpaid one starts a payment.
        check.setOnClickListener(view -> { if (item.paid) PaymentScreens.correct(activity, item); else activity.pay(item); });
        // The 48 dp touch area surrounds the 25 dp circle.
        line.addView(check, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        parent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}

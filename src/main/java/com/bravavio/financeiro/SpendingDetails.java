/*
 * Shows a dialog that drills into one category of a Spending.Report on three levels: merchant
 * groups from MerchantPresentation.groups, the entries of one group, and the fields of a single
 * entry. The fields group, entry and original hold the current level. Each navigation changes them
 * and calls render, which rebuilds all content and ends with size to fit the window. back climbs
 * one level and dismisses the dialog at the top. The dialog is stored in activity.openDialog and
 * cleared there on dismiss only while it is still the stored one.
 */
package com.bravavio.financeiro;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SpendingDetails {
    final MainActivity activity; final Spending.Report report; final Spending.Category category;
    final List<MerchantPresentation.Group> groups;
    /**
     * icons caches decoded logos per brand for the dialog's lifetime, so re-renders do not decode
     * them again.
     */
    final Dialog dialog; final LinearLayout root; final Map<String, Bitmap> icons = new HashMap<>();
    /**
     * group null means the category level; a non-null entry means the single-entry level; original
     * toggles the card with the raw statement name.
     */
    MerchantPresentation.Group group; Spending.Entry entry; boolean original;

    SpendingDetails(MainActivity activity, Spending.Report report, Spending.Category category) {
        this.activity = activity; this.report = report; this.category = category;
        groups = MerchantPresentation.groups(category);
        dialog = new Dialog(activity);
        root = activity.col(); root.setPadding(activity.dp(18), activity.dp(14), activity.dp(18), activity.dp(12));
        root.setBackground(activity.bg(Color.WHITE, 26)); root.setClipToOutline(true);
        dialog.setContentView(root); dialog.getWindow().setBackgroundDrawable(new ColorDrawable(AppTheme.background(Color.TRANSPARENT)));
        dialog.setOnDismissListener(d -> { if (activity.openDialog == dialog) activity.openDialog = null; });
        // Content is rendered before show, and size runs again once the dialog is showing.
        activity.openDialog = dialog; ScreenPrivacy.apply(activity, dialog.getWindow()); render(); dialog.show(); size();
        // From API 33 the dispatcher callback is used; older versions catch KEYCODE_BACK on
        // ACTION_UP and return true, so the dialog's default back handling does not run.
        if (Build.VERSION.SDK_INT >= 33) dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        else dialog.setOnKeyListener((di,k,e) -> { if (k == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) { back(); return true; } return false; });
    }
    static void open(MainActivity activity, Spending.Report report, Spending.Category category) {
        // If Plans.require returns false, no dialog is built.
        if (!Plans.require(activity, "Detalhes por lançamento")) return; new SpendingDetails(activity, report, category);
    }
    /**
     * A group with a single entry is opened straight to that entry by the click listener, so
     * leaving the entry also clears group and returns to the category list.
     */
    void back() { if (entry != null) { entry = null; original = false; if (group.entries.size() == 1) group = null; render(); } else if (group != null) { group = null; render(); } else dialog.dismiss(); }
    void size() {
        // The list levels count at least one row, so an empty list still gets room.
        int rows = entry != null ? 3 : Math.max(1, (group == null ? groups : group.entries).size());
        // Heights are in dp: 410 for an entry, 560 with the statement name open, else 76 per row
        // for up to six rows plus 190; for example, 3 groups give 418. Both sides are then clamped
        // in pixels to 76% of screen height and to the smaller of screen width minus 28dp or
        // 440dp.
        int height = entry != null ? (original ? 560 : 410) : Math.min(6, rows) * 76 + 190;
        dialog.getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(28), activity.dp(440)),
                Math.min(activity.getResources().getDisplayMetrics().heightPixels * 76 / 100, activity.dp(height)));
    }
    TextView label(String value, int sp, int color, boolean strong) { return activity.text(value, sp, color, strong); }
    /**
     * Large centered tappable glyph whose content description gives screen readers a readable
     * name.
     */
    TextView control(String value, String description, Runnable action) {
        TextView view = label(value, 23, MainActivity.INK, true); view.setGravity(Gravity.CENTER); view.setBackground(activity.bg(Color.WHITE, 14));
        view.setContentDescription(description); view.setFocusable(true); view.setOnClickListener(item -> action.run()); return view;
    }
    View badge(MerchantPresentation.Info info) {
        FrameLayout frame = new FrameLayout(activity); frame.setBackground(activity.bg(MainActivity.SOFT, 14));
        Bitmap logo = icons.get(info.brand);
        // An empty brand skips the lookup; a brand with no "merchant_" drawable finds id 0, is not
        // cached and falls back to the emoji.
        if (logo == null && !info.brand.isEmpty()) {
            int id = activity.getResources().getIdentifier("merchant_" + info.brand, "drawable", activity.getPackageName());
            if (id != 0) { logo = BitmapFactory.decodeResource(activity.getResources(), id); icons.put(info.brand, logo); }
        }
        if (logo != null) { ImageView image = new ImageView(activity); image.setImageBitmap(logo); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8)); frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); }
        else { TextView emoji = label(info.emoji, 21, MainActivity.FOREST, false); emoji.setGravity(Gravity.CENTER); frame.addView(emoji, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); }
        // Hidden from accessibility because the enclosing row or header text already describes it.
        frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return frame;
    }
    void render() {
        // Every render clears root and rebuilds the whole tree from the current state.
        root.removeAllViews(); boolean categoryView = group == null;
        // At category level a synthetic Info is built from the category name and its category
        // icon.
        MerchantPresentation.Info info = categoryView ? new MerchantPresentation.Info(category.name, "", MerchantPresentation.categoryIcon(category.name)) : group.info;
        LinearLayout header = activity.row(); header.setGravity(Gravity.CENTER_VERTICAL);
        // The back arrow appears only below the category level; the close button is always added.
        if (!categoryView) header.addView(control("‹", "Voltar", this::back), new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)));
        header.addView(badge(info), new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        LinearLayout text = activity.col(); text.setPadding(activity.dp(10), 0, activity.dp(4), 0);
        TextView title = label(info.name, 17, MainActivity.INK, true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
        // At category level the subtitle is the month label, using activity.selectedMonth when
        // report.month is null; deeper levels show the category name.
        text.addView(label(categoryView ? activity.mlabel(report.month == null ? activity.selectedMonth : report.month) : category.name, 10, MainActivity.MUTED, false));
        header.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(control("×", "Fechar detalhes", () -> dialog.dismiss()), new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)));
        root.addView(header); activity.space(root, 14);
        LinearLayout amount = activity.row(); amount.setGravity(Gravity.CENTER_VERTICAL);
        TextView value = label(activity.money(entry != null ? entry.amount : (categoryView ? category.amount : group.amount)), 28, MainActivity.FOREST, true); value.setSingleLine(true);
        // The amount shrinks from 28sp down to 18sp in 1sp steps to stay on one line.
        value.setAutoSizeTextTypeUniformWithConfiguration(18, 28, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        amount.addView(value, new LinearLayout.LayoutParams(0, activity.dp(40), 1));
        if (categoryView) {
            TextView share = label(SpendingScreens.percent(activity, report, category), 12, MainActivity.FOREST, true); share.setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(6)); share.setBackground(activity.bg(MainActivity.SOFT, 12)); amount.addView(share);
        }
        root.addView(amount); activity.space(root, 5);
        // Category level shows group and entry counts, group level shows the entry count, and an
        // entry gets a fixed label.
        String summary = entry != null ? "Lançamento individual" : categoryView ? groups.size() + (groups.size() == 1 ? " empresa" : " empresas")+" · "+category.entries.size()+" lançamentos" : group.entries.size() + (group.entries.size() == 1 ? " lançamento" : " lançamentos");
        root.addView(label(summary, 11, MainActivity.MUTED, false)); activity.space(root, 13);
        if (entry != null) record(); else {
            ListView list = new ListView(activity); list.setDivider(new ColorDrawable(AppTheme.background(Color.TRANSPARENT))); list.setDividerHeight(activity.dp(9));
            list.setVerticalScrollBarEnabled(false); list.setClipToPadding(false);
            list.setPadding(0, 0, 0, activity.dp(5)); list.setAdapter(new BaseAdapter() {
                // A new adapter is made on every render and reads categoryView as it was then;
                // getView ignores convert and builds a fresh row each time.
                @Override public int getCount() { return (categoryView ? groups : group.entries).size(); }
                @Override public Object getItem(int position) { return (categoryView ? groups : group.entries).get(position); }
                @Override public long getItemId(int position) { return position; }
                @Override public View getView(int position, View convert, ViewGroup parent) {
                    if (categoryView) {
                        MerchantPresentation.Group item = groups.get(position);
                        String subtitle = item.entries.size() == 1 ? date(item.entries.get(0))+" · "+MerchantPresentation.kind(item.entries.get(0)) : item.entries.size()+" lançamentos";
                        return row(item.info, item.info.name, subtitle, item.amount);
                    }
                    Spending.Entry item = group.entries.get(position);
                    // Entries whose kind text contains "Parcela" get the calendar icon, all others
                    // the receipt icon.
                    return row(new MerchantPresentation.Info("", "", MerchantPresentation.kind(item).contains("Parcela") ? "🗓" : "🧾"),
                            MerchantPresentation.kind(item), date(item), item.amount);
                }
            });
            list.setOnItemClickListener((parent, view, index, id) -> {
                if (categoryView) {
                    group = groups.get(index);
                    // Opening a single-entry group jumps straight to that entry while keeping
                    // group set, which back relies on.
                    if (group.entries.size() == 1) entry = group.entries.get(0);
                } else entry = group.entries.get(index);
                // original is reset so an opened statement name never carries over to another
                // entry.
                original = false; render();
            });
            // Zero height with weight 1 lets the list fill whatever space the header leaves.
            root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        size();
    }
    /**
     * Shows day and month of the date from MerchantPresentation.bought.
     */
    String date(Spending.Entry item) { return MerchantPresentation.bought(item).format(DateTimeFormatter.ofPattern("dd/MM")); }
    View row(MerchantPresentation.Info info, String name, String detail, long amount) {
        LinearLayout item = activity.row(); item.setGravity(Gravity.CENTER_VERTICAL); item.setPadding(activity.dp(10), activity.dp(12), activity.dp(10), activity.dp(12));
        item.setBackground(activity.bg(Color.WHITE, 16)); item.setMinimumHeight(activity.dp(72));
        item.addView(badge(info), new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
        LinearLayout text = activity.col(); text.setPadding(activity.dp(10), 0, activity.dp(6), 0);
        TextView title = label(name, 13, MainActivity.INK, true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
        activity.space(text, 4); TextView subtitle = label(detail, 10, MainActivity.MUTED, false); subtitle.setSingleLine(true); subtitle.setEllipsize(TextUtils.TruncateAt.END); text.addView(subtitle);
        item.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout details = activity.col(); details.setGravity(Gravity.RIGHT); TextView total = label(activity.money(amount), 13, MainActivity.INK, true); total.setSingleLine(true); details.addView(total); activity.space(details, 4); details.addView(label("Ver  ›", 10, MainActivity.MUTED, false)); item.addView(details);
        // One description covers the whole row, giving screen readers the name, amount and detail
        // together.
        item.setContentDescription(name + ". " + activity.money(amount) + ". " + detail + ". Ver detalhes.");
        return item;
    }
    void field(LinearLayout root, String name, String value) {
        LinearLayout row = activity.row(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12)); row.setBackground(activity.bg(Color.WHITE, 12));
        // Name and value take equal halves of the row, with the value right-aligned and wrapped to
        // two lines.
        row.addView(label(name, 12, MainActivity.MUTED, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView data = label(value, 12, MainActivity.INK, true); data.setMaxLines(2); data.setGravity(Gravity.RIGHT); row.addView(data, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(row); activity.space(root, 7);
    }
    void record() {
        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); LinearLayout content = activity.col();
        String kind = MerchantPresentation.kind(entry); field(content, "Tipo", kind);
        // Bill, invoice, expected and installment kinds label the date as a due date; everything
        // else labels it as the purchase date.
        field(content, kind.equals("Paga") || kind.equals("A pagar") || kind.equals("Fatura") || kind.equals("Prevista") || kind.startsWith("Parcela") ? "Vencimento" : "Compra", MerchantPresentation.bought(entry).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        // For card purchases entry.date holds the card due date set by Spending, shown beside the
        // purchase date.
        if (kind.equals("Cartão")) field(content, "Fatura", entry.date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        // Toggling re-renders, which also resizes the dialog between 410 and 560 dp.
        content.addView(activity.button(original ? "Ocultar nome do extrato  ⌃" : "Ver nome no extrato  ⌄", false, () -> { original = !original; render(); }));
        // The expanded card shows the raw entry name and the detail text built in Spending.
        if (original) { activity.space(content, 10); LinearLayout card = activity.card(content, MainActivity.SOFT, 14); activity.addText(card, entry.name, 13, MainActivity.INK, false); activity.space(card, 8); activity.addText(card, entry.detail, 11, MainActivity.MUTED, false); }
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }
}

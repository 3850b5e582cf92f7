/*
 * Runs the dashboard layout editor and draws saved or draft layouts as live screens. A layout is a
 * JSONArray of item objects with "id", "type", "span" and "visible" keys. open() stores a Session
 * on activity.layoutEditor and routes to the account page "layout_" plus the scope. show() then
 * draws one of three modes from that session: tile editing, a preview that reuses render(), or the
 * chart catalog. Each edit changes the session's draft in place and calls activity.render() or
 * renderKeepingScroll() to rebuild the screen from it. Only "Salvar" writes the draft, through
 * PurchaseStore.saveLayout.
 */
package com.bravavio.financeiro;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ClipData;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DashboardScreens {
    /**
     * TYPE_IDS and TYPE_LABELS are parallel arrays: the label at index i names the id at index i.
     * Both must keep the same length and order.
     */
    static final String[] TYPE_IDS = {"default", "pie", "donut", "bar", "line", "number", "list"};
    static final String[] TYPE_LABELS = {"Padrão", "Pizza", "Rosca", "Barras", "Linha", "Número", "Lista"};

    /**
     * Holds the editor state between re-renders. draft is the working copy that every edit
     * changes. catalog and preview pick which mode show() draws. query and group keep the
     * catalog's search text and group filter while the screen is rebuilt.
     */
    public static final class Session {
        String scope;
        JSONArray draft;
        boolean catalog = false;
        boolean preview = false;
        String query = "";
        String group = "Todos";

        Session(String scope, JSONArray draft) {
            this.scope = scope;
            this.draft = draft;
        }
    }

    /**
     * indexOf returns -1 for an id not in TYPE_IDS, and Math.max clamps that to 0, so an unknown
     * id shows "Padrão". For example, "bar" is at index 3 and gives "Barras".
     */
    static String typeName(String id) {
        return TYPE_LABELS[Math.max(0, Arrays.asList(TYPE_IDS).indexOf(id))];
    }

    /**
     * The draft is read before navigating, so show() finds a session whose scope already matches
     * and does not read the stored layout again.
     */
    static void open(MainActivity activity, String scope) {
        activity.layoutEditor = new Session(scope, DashboardLayout.read(activity.state, scope));
        AccountScreens.open(activity, "layout_" + scope);
    }

    /**
     * True while a layout page is open under the account tab. render() checks this to leave out
     * the "Personalizar" link, which matters while the preview reuses render().
     */
    static boolean editing(MainActivity activity) {
        return activity.tab.equals("account") && activity.accountPage.startsWith("layout_");
    }

    /**
     * Drops the session and its unsaved draft, then returns to the account home page.
     */
    static void leave(MainActivity activity) {
        activity.layoutEditor = null;
        activity.accountPage = "home";
        activity.render();
    }

    /**
     * Back works in two steps. From the catalog or the preview it first returns to tile editing,
     * and only a back press from tile editing leaves the editor.
     */
    static void back(MainActivity activity) {
        Session editing = activity.layoutEditor;
        if (editing != null && (editing.catalog || editing.preview)) {
            editing.catalog = false;
            editing.preview = false;
            activity.render();
            return;
        }
        leave(activity);
    }

    static void show(MainActivity activity) {
        // The scope comes from the page name: "layout_home" gives "home" and any other layout page
        // gives "charts". A session for the other scope is replaced, which discards its unsaved
        // draft.
        String scope = activity.accountPage.endsWith("home") ? "home" : "charts";
        if (activity.layoutEditor == null || !activity.layoutEditor.scope.equals(scope))
            activity.layoutEditor = new Session(scope, DashboardLayout.read(activity.state, scope));
        Session editor = activity.layoutEditor;
        if (editor.catalog) {
            catalog(activity, editor);
            return;
        }
        activity.heading("DO SEU JEITO", scope.equals("home") ? "Tela inicial" : "Seus gráficos",
                editor.preview ? "Prévia · alterações ainda não salvas" : "Segure a alça para mover. Toque em ⋯ para ajustar.");
        LinearLayout actions = activity.row();
        actions.addView(activity.button("Salvar", true, () -> {
            try {
                // State is reloaded before saving so the layout is written onto the latest stored
                // data. If the app is locked or storage has failed, the method returns quietly and
                // the editor stays open.
                activity.reloadState();
                if (!activity.unlocked || activity.storageFailure) return;
                // saveLayout returns the new state. The user then lands on the tab that shows the
                // scope just edited.
                activity.state = PurchaseStore.saveLayout(activity, editor.scope, editor.draft);
                activity.layoutEditor = null;
                activity.accountPage = "home";
                activity.tab = editor.scope.equals("home") ? "overview" : "charts";
                activity.render();
                activity.toast("Organização salva.");
            } catch (Exception ignored) {
                activity.toast("Não foi possível salvar. Sua edição continua aberta.");
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView preview = activity.button(editor.preview ? "Editar" : "Prévia", false, () -> {
            editor.preview = !editor.preview;
            activity.render();
        });
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        previewParams.leftMargin = activity.dp(8);
        actions.addView(preview, previewParams);
        activity.content.addView(actions);
        activity.space(activity.content, 12);

        // The preview draws the draft through the same render() used for the live screens, so it
        // shows what saving would produce.
        if (editor.preview) {
            render(activity, editor.scope, editor.draft);
            activity.content.addView(activity.link("Voltar à edição", () -> {
                editor.preview = false;
                activity.render();
            }));
            return;
        }
        HealthScreens.companion(activity, activity.content,
                "Escolha o que quer acompanhar. Eu organizo com você.", 90);
        activity.space(activity.content, 12);
        activity.content.addView(activity.button("＋ Adicionar bloco ou gráfico", false, () -> {
            editor.catalog = true;
            activity.render();
        }));
        activity.space(activity.content, 16);

        // pairRow is a half-width row that still holds only one tile. null means the next
        // half-width tile starts a new row.
        LinearLayout pairRow = null;
        LinearLayout column = activity.col();
        activity.content.addView(column);
        // Scrolls the page while a tile is dragged near the top or bottom edge.
        column.setOnDragListener((view, event) -> {
            // Only drags whose local state is an Integer are handled; that Integer is the tile
            // index set by startDragAndDrop in editorTile. Returning false turns down any other
            // drag.
            if (!(event.getLocalState() instanceof Integer)) return false;
            if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION &&
                    activity.content.getParent() instanceof ScrollView) {
                ScrollView scroll = (ScrollView) activity.content.getParent();
                int[] columnPosition = new int[2];
                int[] scrollPosition = new int[2];
                column.getLocationOnScreen(columnPosition);
                scroll.getLocationOnScreen(scrollPosition);
                // This gives the pointer's y inside the visible scroll area: the column's top on
                // screen, plus the event y within the column, minus the scroll view's top. For
                // example, 50 + 80 - 100 = 30, which is under 70dp at density 1, so the page
                // scrolls up 48dp.
                float screenY = columnPosition[1] + event.getY() - scrollPosition[1];
                if (screenY < activity.dp(70)) scroll.smoothScrollBy(0, -activity.dp(48));
                else if (screenY > scroll.getHeight() - activity.dp(70)) scroll.smoothScrollBy(0, activity.dp(48));
            }
            // Returning true keeps this column getting location events for the rest of the drag.
            return true;
        });
        int visibleCount = 0;
        // The index passed to editorTile is the position in the full draft, hidden items included,
        // so moves and removals refer to the whole array.
        for (int i = 0; i < editor.draft.length(); i++) {
            JSONObject item = editor.draft.optJSONObject(i);
            if (!item.optBoolean("visible")) continue;
            visibleCount++;
            LinearLayout card = editorTile(activity, editor, item, i);
            // Half-width items (span 1) are packed two per row. For spans 1, 1, 2, 1 the result is
            // a row of a and b, then c alone, then a row of d and a spacer.
            if (item.optInt("span") == 1) {
                if (pairRow == null) {
                    pairRow = activity.row();
                    pairRow.setGravity(Gravity.TOP);
                    column.addView(pairRow);
                    activity.space(column, 10);
                }
                LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (pairRow.getChildCount() > 0) weight.leftMargin = activity.dp(8);
                pairRow.addView(card, weight);
                if (pairRow.getChildCount() == 2) pairRow = null;
            } else {
                // A full-width tile closes an unfinished pair. An empty spacer with weight 1 goes
                // in first, so the single half tile keeps half the width instead of stretching.
                if (pairRow != null && pairRow.getChildCount() == 1)
                    pairRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
                column.addView(card);
                activity.space(column, 10);
                pairRow = null;
            }
        }
        // Closes a pair that is still open after the last item, in the same way.
        if (pairRow != null && pairRow.getChildCount() == 1)
            pairRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        if (visibleCount == 0)
            activity.note(activity.content, "Adicione os blocos que quer ver nesta tela.");
        // Hidden items stay in the draft at their positions. Each is listed here, and tapping it
        // makes it visible again.
        activity.disclosure(activity.content, "layout-hidden-" + editor.scope, "Blocos ocultos", box -> {
            for (int i = 0; i < editor.draft.length(); i++) {
                JSONObject item = editor.draft.optJSONObject(i);
                if (item.optBoolean("visible")) continue;
                box.addView(activity.link("＋ " + DashboardLayout.title(item.optString("id")), () -> {
                    Engine.put(item, "visible", true);
                    activity.render();
                }));
            }
        });
        // Replaces the draft with the defaults for this scope. Nothing is stored until "Salvar".
        activity.content.addView(activity.link("Restaurar organização padrão", () -> {
            editor.draft = DashboardLayout.defaults(editor.scope);
            activity.render();
        }));
        activity.content.addView(activity.link("Cancelar alterações", () -> leave(activity)));
    }

    /**
     * Builds one editor tile for the draft item at position. Its parts are a drag handle, an
     * options button, the item's title and width, a small live preview and step-move buttons.
     * Tapping the handle or ⋯ opens options(), and a long press on the handle starts a drag.
     */
    static LinearLayout editorTile(MainActivity activity, Session editor, JSONObject item, int position) {
        LinearLayout tile = activity.col();
        tile.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        tile.setBackground(activity.bg(Color.WHITE, 18));

        LinearLayout top = activity.row();
        TextView handle = activity.text("⠿", 23, MainActivity.FOREST, true);
        handle.setGravity(Gravity.CENTER);
        handle.setContentDescription("Segure para mover " + DashboardLayout.title(item.optString("id")));
        handle.setFocusable(true);
        top.addView(handle, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        TextView options = activity.button("⋯", false, () -> options(activity, editor, item, position));
        options.setContentDescription("Opções de " + DashboardLayout.title(item.optString("id")));
        top.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        top.addView(options, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        tile.addView(top);
        activity.addText(tile, DashboardLayout.title(item.optString("id")), 13, MainActivity.INK, true);
        activity.addText(tile, item.optInt("span") == 1 ? "Meia largura" : "Largura inteira",
                10, MainActivity.MUTED, false);
        // The small preview is drawn only when values are not hidden. Charts over history periods
        // need Plus. The "number" and "list" types show the total instead of a chart.
        if (!activity.hidden) {
            ChartCatalog.Spec spec = ChartCatalog.find(item.optString("id"));
            if (spec != null) {
                if (!history(spec) || Plans.plus(activity)) {
                    DashboardData.Result result = DashboardData.calculate(activity.state, spec,
                            activity.selectedMonth, activity.now);
                    if (!result.points.isEmpty()) {
                        String type = item.optString("type");
                        if (type.equals("number") || type.equals("list"))
                            activity.addText(tile, formatted(activity, result, result.total), 18,
                                    MainActivity.FOREST, true);
                        else tile.addView(new DashboardChart(activity, result, type),
                                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(100)));
                    }
                }
            } else if (item.optString("id").equals("category_chart")) {
                tile.addView(new SpendingPie(activity,
                                Spending.competenceMonth(activity.state, activity.selectedMonth),
                                false, slice -> {}),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(110)));
            }
        }

        // The position is passed as the drag's local state. The drop listeners read it back as the
        // index of the tile being moved.
        handle.setOnLongClickListener(view -> view.startDragAndDrop(
                ClipData.newPlainText("Bloco", String.valueOf(position)),
                new View.DragShadowBuilder(tile), position, 0));
        handle.setOnClickListener(view -> options(activity, editor, item, position));
        // Every tile is a drop target. It dims to 55% while a drag is over it and returns to full
        // opacity on exit or when the drag ends. A drop moves the dragged index to this tile's
        // position.
        tile.setOnDragListener((view, event) -> {
            if (!(event.getLocalState() instanceof Integer)) return false;
            if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                tile.setAlpha(0.55f);
                return true;
            }
            if (event.getAction() == DragEvent.ACTION_DRAG_EXITED
                    || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                tile.setAlpha(1f);
                return true;
            }
            // Other drag events return true so the tile stays able to accept the drop.
            if (event.getAction() != DragEvent.ACTION_DROP) return true;
            editor.draft = DashboardLayout.move(editor.draft, (Integer) event.getLocalState(), position);
            activity.renderKeepingScroll();
            return true;
        });

        LinearLayout move = activity.row();
        tile.addView(move);
        // Half-width tiles get four buttons, stepping -1, +1, -2 and +2 through the draft.
        // Full-width tiles get only -1 and +1.
        boolean shortTile = item.optInt("span") == 1;
        String[] labels = shortTile ? new String[]{"←", "→", "↑", "↓"} : new String[]{"↑", "↓"};
        int[] steps = shortTile ? new int[]{-1, 1, -2, 2} : new int[]{-1, 1};
        for (int i = 0; i < labels.length; i++) {
            // For half-width tiles, the third and fourth buttons (the two-step moves) go on a
            // second row.
            if (i == 2 && item.optInt("span") == 1) {
                move = activity.row();
                tile.addView(move);
            }
            final int step = steps[i];
            // The destination is fixed when the tile is built. A button is disabled when its
            // destination falls outside the draft; for example, at position 0 the -1 and -2
            // buttons are disabled. The click handler also clamps it to the current draft length.
            final int destination = position + step;
            TextView button = activity.link(labels[i], () -> {
                editor.draft = DashboardLayout.move(editor.draft, position,
                        Math.max(0, Math.min(editor.draft.length() - 1, destination)));
                activity.renderKeepingScroll();
            });
            button.setGravity(Gravity.CENTER);
            button.setContentDescription(shortTile
                    ? new String[]{"Mover antes", "Mover depois", "Subir duas posições", "Descer duas posições"}[i]
                    : new String[]{"Mover para cima", "Mover para baixo"}[i]);
            button.setEnabled(destination >= 0 && destination < editor.draft.length());
            button.setAlpha(button.isEnabled() ? 1 : 0.25f);
            move.addView(button, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        }
        // The wiggle runs only when system animations are on. Its duration is 580, 680 or 780 ms,
        // depending on position modulo 3, so neighbouring tiles drift out of step. It starts when
        // the tile is attached and is cancelled, with rotation reset, when the tile is detached.
        if (ValueAnimator.areAnimatorsEnabled()) {
            ObjectAnimator wiggle = ObjectAnimator.ofFloat(tile, "rotation", -0.45f, .45f, -.45f);
            wiggle.setDuration(580 + position % 3 * 100);
            wiggle.setRepeatCount(ValueAnimator.INFINITE);
            tile.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) { wiggle.start(); }
                @Override public void onViewDetachedFromWindow(View view) {
                    wiggle.cancel();
                    view.setRotation(0);
                }
            });
        }
        return tile;
    }

    /**
     * The first two menu entries are fixed at indexes 0 and 1. The width toggle (for compact ids)
     * and then "Remover do painel" (for catalog specs) are appended only when they apply. Because
     * of this, entries after index 1 are matched by their label, not by index.
     */
    static void options(MainActivity activity, Session editor, JSONObject item, int position) {
        List<String> options = new ArrayList<>(Arrays.asList("Tipo de visualização", "Mostrar / ocultar"));
        if (DashboardLayout.compact(item.optString("id")))
            options.add(item.optInt("span") == 1 ? "Usar largura inteira" : "Usar meia largura");
        if (ChartCatalog.find(item.optString("id")) != null) options.add("Remover do painel");
        new AlertDialog.Builder(activity)
                .setTitle(DashboardLayout.title(item.optString("id")))
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    String choice = options.get(which);
                    if (which == 0) {
                        String[] ids = DashboardLayout.types(item.optString("id"));
                        String[] names = new String[ids.length];
                        for (int i = 0; i < ids.length; i++) names[i] = typeName(ids[i]);
                        new AlertDialog.Builder(activity).setTitle("Visualização")
                                .setSingleChoiceItems(names, Arrays.asList(ids).indexOf(item.optString("type")),
                                        (typeDialog, selected) -> {
                                            Engine.put(item, "type", ids[selected]);
                                            typeDialog.dismiss();
                                            activity.renderKeepingScroll();
                                        }).setNegativeButton("Voltar", null).show();
                        return;
                    }
                    if (which == 1) Engine.put(item, "visible", !item.optBoolean("visible"));
                    else if (choice.equals("Remover do painel")) editor.draft.remove(position);
                    else Engine.put(item, "span", item.optInt("span") == 1 ? 2 : 1);
                    activity.renderKeepingScroll();
                }).setNegativeButton("Voltar", null).show();
    }

    /**
     * Draws the chart catalog with a search box and a group filter. Their values are stored in the
     * session, and refresh rebuilds only the result list, so the search field is never recreated
     * while the user types.
     */
    static void catalog(MainActivity activity, Session editor) {
        activity.heading("100 IDEIAS PARA SEU PAINEL", "Adicionar gráfico",
                "Escolha pelo que você quer acompanhar.");
        activity.content.addView(activity.link("‹ Voltar ao editor", () -> {
            editor.catalog = false;
            activity.render();
        }));
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextColor(AppTheme.foreground(MainActivity.INK));
        search.setHintTextColor(AppTheme.foreground(MainActivity.MUTED));
        search.setHint("Buscar: semana, cartão, parcelas…");
        search.setText(editor.query);
        activity.content.addView(search);
        Spinner filter = new Spinner(activity);
        List<String> groups = new ArrayList<>();
        groups.add("Todos");
        for (ChartCatalog.Spec spec : ChartCatalog.ALL)
            if (!groups.contains(spec.group)) groups.add(spec.group);
        filter.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, groups));
        filter.setSelection(Math.max(0, groups.indexOf(editor.group)));
        activity.content.addView(filter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48)));
        LinearLayout list = activity.col();
        activity.content.addView(list);
        Runnable refresh = () -> {
            list.removeAllViews();
            if (editor.query.isEmpty() && editor.group.equals("Todos"))
                activity.disclosure(list, "layout-base-" + editor.scope, "Blocos do aplicativo", box -> {
                    for (String id : editor.scope.equals("home") ? DashboardLayout.HOME : DashboardLayout.CHARTS)
                        box.addView(activity.link("＋ " + DashboardLayout.title(id), () ->
                                add(activity, editor, id)));
                });
            // shown counts every match, but cards are built only for the first 20. Counting goes
            // on past that so the total can be reported.
            int shown = 0;
            for (ChartCatalog.Spec spec : ChartCatalog.ALL) {
                if (!editor.group.equals("Todos") && !editor.group.equals(spec.group)) continue;
                String text = normalize(spec.title + " " + spec.group);
                // Both sides are normalized, so "cartao" matches "Cartão". An empty query is
                // contained in every text, so it matches all specs.
                if (!text.contains(normalize(editor.query))) continue;
                shown++;
                if (shown > 20) continue;
                LinearLayout card = activity.card(list, Color.WHITE, 14);
                activity.addText(card, spec.title, 14, MainActivity.INK, true);
                activity.addText(card, spec.group + " · " + periodName(spec.period), 11, MainActivity.MUTED, false);
                activity.addText(card, sourceName(spec.source), 10, MainActivity.MUTED, false);
                JSONObject existing = find(editor.draft, spec.id);
                card.addView(activity.link(existing != null && existing.optBoolean("visible")
                        ? "✓ No painel" : "＋ Adicionar", () -> add(activity, editor, spec.id)));
                activity.space(list, 8);
            }
            if (shown > 20) activity.addText(list,
                    "Mostrando 20 de " + shown + ". Escolha um grupo ou refine a busca.",
                    11, MainActivity.MUTED, false);
            if (shown == 0) activity.note(list, "Nenhum gráfico com esse nome.");
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Each keystroke updates the query and refreshes the list at once.
                editor.query = value.toString();
                refresh.run();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                editor.group = groups.get(index);
                refresh.run();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Fills the list once for the initial query and group.
        refresh.run();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and \p{M} removes the
     * marks before lowercasing. For example, "Cartão" becomes "cartao".
     */
    static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(new Locale("pt", "BR"));
    }

    /**
     * Any period code not listed, null excepted, falls back to "Mês selecionado".
     */
    static String periodName(String value) {
        switch (value) {
            case "7d": return "Últimos 7 dias";
            case "30d": return "Últimos 30 dias";
            case "90d": return "Últimos 90 dias";
            case "6m": return "Últimos 6 meses";
            case "next7": return "Próximos 7 dias";
            case "next30": return "Próximos 30 dias";
            case "next6": return "Próximos 6 meses";
            case "next12": return "Próximos 12 meses";
            case "now": return "Agora";
            case "reference": return "Sua data de referência";
            case "future": return "Parcelas / faturas conhecidas";
            default: return "Mês selecionado";
        }
    }

    /**
     * Any source code not listed falls back to the generic bills-and-payments text.
     */
    static String sourceName(String value) {
        switch (value) {
            case "forecast": return "Usa a mesma previsão do resumo";
            case "cards": case "undetailed": return "Usa faturas e limites cadastrados";
            case "accounts": return "Usa saldos cadastrados ou consultados";
            case "expenses": return "Usa compras registradas";
            case "finishing": case "installments": case "remaining":
                return "Usa parcelamentos cadastrados";
            case "incomes": return "Usa rendas cadastradas e confirmações";
            default: return "Usa contas, vencimentos e pagamentos registrados";
        }
    }

    /**
     * Returns the first draft item with the given id, or null when there is none.
     */
    static JSONObject find(JSONArray draft, String id) {
        for (int i = 0; i < draft.length(); i++)
            if (draft.optJSONObject(i).optString("id").equals(id)) return draft.optJSONObject(i);
        return null;
    }

    /**
     * An item already in the draft is only made visible again, so the size limit does not apply to
     * it. A new item is appended at the end, but only while the draft is below
     * DashboardLayout.MAX. Adding closes the catalog.
     */
    static void add(MainActivity activity, Session editor, String id) {
        JSONObject existing = find(editor.draft, id);
        if (existing != null) Engine.put(existing, "visible", true);
        else {
            if (editor.draft.length() >= DashboardLayout.MAX) {
                activity.toast("Use até 24 blocos. Remova um gráfico para adicionar outro.");
                return;
            }
            editor.draft.put(DashboardLayout.item(id));
        }
        editor.catalog = false;
        activity.render();
    }

    /**
     * Draws a layout for the live screens and for the editor preview. Items are packed like the
     * editor tiles. For each item, activity.content is pointed at a new cell so the module
     * renderers write into that cell.
     */
    static void render(MainActivity activity, String scope, JSONArray layout) {
        LinearLayout root = activity.content;
        LinearLayout row = null;
        int shown = 0;
        for (int i = 0; i < layout.length(); i++) {
            JSONObject item = layout.optJSONObject(i);
            if (!item.optBoolean("visible")) continue;
            shown++;
            LinearLayout cell = activity.col();
            if (item.optInt("span") == 1) {
                if (row == null) {
                    row = activity.row();
                    row.setGravity(Gravity.TOP);
                    root.addView(row);
                    // The gap after a half-width row is added once, when the row is created.
                    activity.space(root, 12);
                }
                LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (row.getChildCount() > 0) weight.leftMargin = activity.dp(8);
                row.addView(cell, weight);
                if (row.getChildCount() == 2) row = null;
            } else {
                if (row != null && row.getChildCount() == 1)
                    row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
                root.addView(cell);
                row = null;
            }
            activity.content = cell;
            // finally puts back the root container even if a module throws. Otherwise later items
            // would be drawn inside the last cell.
            try {
                String id = item.optString("id");
                ChartCatalog.Spec spec = ChartCatalog.find(id);
                // Catalog specs are drawn by chart(). Other ids go to the home modules or the
                // spending modules, depending on scope.
                if (spec != null) chart(activity, spec, item);
                else if (scope.equals("home")) CleanScreens.module(activity, id);
                else SpendingScreens.module(activity, id, item.optString("type"));
            } finally {
                activity.content = root;
            }
        }
        if (row != null && row.getChildCount() == 1)
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        if (shown == 0)
            activity.note(root, "Seu painel está vazio. Escolha os blocos em Personalizar.");
        // The customize link is left out while editing, which hides it inside the preview.
        if (!editing(activity))
            root.addView(activity.link("Personalizar esta tela  ⚙", () -> open(activity, scope)));
    }

    /**
     * Only the 30d, 90d and 6m periods count as history. chart() and editorTile gate those behind
     * Plus.
     */
    static boolean history(ChartCatalog.Spec spec) {
        return Arrays.asList("30d", "90d", "6m").contains(spec.period);
    }

    /**
     * Percent values are stored in hundredths. For example, 1234 becomes 12.34 and is formatted as
     * "12,3%" with the pt-BR decimal comma. Hidden mode masks every value.
     */
    static String formatted(MainActivity activity, DashboardData.Result result, long value) {
        if (activity.hidden) return "•••";
        if (result.unit.equals("money")) return activity.money(value);
        if (result.unit.equals("percent"))
            return String.format(new Locale("pt", "BR"), "%.1f%%", value / 100.0);
        return String.valueOf(value);
    }

    /**
     * Draws one catalog chart card. It stops early with a short message for a Plus-gated history
     * chart, for hidden values, or for an empty result. Otherwise it shows a headline, a caption,
     * an optional chart, top entries and a data link.
     */
    static void chart(MainActivity activity, ChartCatalog.Spec spec, JSONObject item) {
        LinearLayout box = activity.card(activity.content, Color.WHITE, 15);
        activity.addText(box, spec.title, 14, MainActivity.INK, true);
        if (history(spec) && !Plans.plus(activity)) {
            activity.addText(box, "Histórico · Plus", 11, MainActivity.MUTED, false);
            box.addView(activity.link("Ver meu plano", () -> Plans.open(activity)));
            activity.space(activity.content, 12);
            return;
        }
        DashboardData.Result result = DashboardData.calculate(activity.state, spec,
                activity.selectedMonth, activity.now);
        activity.addText(box, result.period, 10, MainActivity.MUTED, false);
        activity.space(box, 8);
        if (activity.hidden) {
            activity.addText(box, "Valores ocultos", 16, MainActivity.MUTED, false);
            activity.space(activity.content, 12);
            return;
        }
        if (result.points.isEmpty()) {
            activity.addText(box, result.empty, 12, MainActivity.MUTED, false);
            activity.space(activity.content, 12);
            return;
        }
        TextView headline = activity.text(formatted(activity, result, result.total),
                25, MainActivity.FOREST, true);
        headline.setMaxLines(1);
        // The headline stays on one line and shrinks in 1sp steps from 25sp down to 12sp to fit.
        headline.setAutoSizeTextTypeUniformWithConfiguration(12, 25, 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        box.addView(headline);
        // The caption is picked in order. "last" with more than one point gives "Último mês da
        // série". Otherwise an "average" measure gives "Média do período". Otherwise a "last"
        // result with a single point gives "Saldo calculado", and anything else gives "Total do
        // período".
        activity.addText(box, result.last && result.points.size() > 1 ? "Último mês da série"
                : spec.measure.equals("average") ? "Média do período"
                : result.last ? "Saldo calculado" : "Total do período",
                10, MainActivity.MUTED, false);
        String type = item.optString("type");
        if (!type.equals("number") && !type.equals("list")) {
            activity.space(box, 10);
            // The chart is 164dp tall on a half-width card and 210dp on a full-width one.
            box.addView(new DashboardChart(activity, result, type), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.dp(item.optInt("span") == 1 ? 164 : 210)));
        }
        // For bar charts with more than six points, this note says that only six are drawn and
        // that the full list is in the data dialog.
        if (type.equals("bar") && result.points.size() > 6)
            activity.addText(box, "6 de " + result.points.size() + " itens · todos em Ver dados",
                    10, MainActivity.MUTED, false);
        if (type.equals("list") || type.equals("pie") || type.equals("donut")) {
            // Up to five entries are listed for "list" and up to three for "pie" and "donut", or
            // fewer when the result has fewer points.
            int limit = Math.min(type.equals("list") ? 5 : 3, result.points.size());
            for (int i = 0; i < limit; i++) {
                DashboardData.Point point = result.points.get(i);
                activity.space(box, 5);
                activity.addText(box, point.label, 11, MainActivity.MUTED, false);
                activity.addText(box, formatted(activity, result, point.value), 12, MainActivity.INK, true);
            }
        }
        box.addView(activity.link("Ver dados  ›", () -> dataDialog(activity, spec.title, result)));
        activity.space(activity.content, 12);
    }

    /**
     * Lists every point with its formatted value, then the result's note. The list is wrapped in a
     * ScrollView so long series can scroll inside the dialog.
     */
    static void dataDialog(MainActivity activity, String title, DashboardData.Result result) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = activity.col();
        body.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(20));
        scroll.addView(body);
        activity.addText(body, result.period, 11, MainActivity.MUTED, false);
        activity.space(body, 10);
        for (DashboardData.Point point : result.points) {
            activity.addText(body, point.label, 13, MainActivity.INK, true);
            activity.addText(body, formatted(activity, result, point.value), 15, MainActivity.FOREST, true);
            activity.space(body, 14);
        }
        activity.addText(body, result.note, 11, MainActivity.MUTED, false);
        new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                .setPositiveButton("Fechar", null).show();
    }
}

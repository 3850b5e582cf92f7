/*
 * Defines which modules each layout scope, "home" and "charts", may hold, and stores one item list
 * per scope under settings.dashboardLayouts. Each item is a JSON object with exactly the keys id,
 * visible, span and type. validItems is the single check behind read, valid and apply: read falls
 * back to defaults when a saved list fails it, and apply refuses to store such a list. Ids found
 * through ChartCatalog are accepted in either scope and may take half width, while the fixed ids
 * come from HOME or CHARTS. copy and move work on deep copies made by a JSON text round trip.
 */
package com.bravavio.financeiro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Organização local dos módulos da Início e do Raio-X, guardada em
 * settings.dashboardLayouts por escopo.
 */
public final class DashboardLayout {
    /**
     * Upper bound on items per scope; validItems rejects a longer list even when each item in it
     * is fine.
     */
    public static final int MAX = 24;
    public static final String[] HOME = {"welcome", "forecast", "captures", "banks",
        "accounts", "cards", "bills", "timeline", "insights", "goal",
        "health", "advice"};
    public static final String[] CHARTS = {"chart_intro", "chart_total",
        "category_chart", "category_list", "health", "advice", "chart_rules"};
    /**
     * A catalog title takes precedence over the switch, and any id not listed below, chart_rules
     * included, falls to the default title.
     */
    public static String title(String id) {
        ChartCatalog.Spec spec = ChartCatalog.find(id);
        if (spec != null) return spec.title;
        switch (id) {
            case "welcome":  return "Saudação e lançar gasto";
            case "forecast": return "Fechamento e BUG";
            case "captures": return "Avisos de compras";
            case "banks":    return "Bancos conectados";
            case "accounts": return "Saldos das contas";
            case "cards":    return "Cartões";
            case "bills":    return "Contas do mês";
            case "timeline": return "Agenda por data";
            case "insights": return "Resumo de compras";
            case "goal":     return "Meta de gastos";
            case "health":   return "Saúde financeira · Plus";
            case "advice":   return "Recomendações do BUG · Plus";
            case "chart_intro":    return "Apresentação e BUG";
            case "chart_total":    return "Gastos registrados no mês";
            case "category_chart": return "Gastos por categoria";
            case "category_list":  return "Lista de categorias";
            default:         return "Como separamos os meses";
        }
    }

    public static boolean scope(String value) {
        return value.equals("home") || value.equals("charts");
    }

    /**
     * Catalog ids are known in both scopes; any other id must be in the scope's own array, and any
     * scope other than "home" uses CHARTS, so "goal" is unknown for charts.
     */
    public static boolean known(String scope, String id) {
        return ChartCatalog.find(id) != null
            || Arrays.asList(scope.equals("home") ? HOME : CHARTS).contains(id);
    }

    /** Só gráficos do catálogo aceitam ocupar meia largura (span 1). */
    public static boolean compact(String id) {
        return ChartCatalog.find(id) != null;
    }
    /**
     * The first entry is the default type that item assigns; only category_chart offers several
     * fixed choices, and other non-catalog ids get just "default".
     */
    public static String[] types(String id) {
        ChartCatalog.Spec spec = ChartCatalog.find(id);
        if (spec != null) return spec.types();
        return id.equals("category_chart")
            ? new String[]{"pie", "donut", "bar", "list"}
            : new String[]{"default"};
    }

    /**
     * A new item is visible, full width (span 2) and uses the first allowed type of its id.
     */
    public static JSONObject item(String id) {
        return Engine.obj("id", id, "visible", true, "span", 2,
            "type", types(id)[0]);
    }

    /** Ordem e visibilidade padrão do escopo. */
    public static JSONArray defaults(String scope) {
        JSONArray out = new JSONArray();
        for (String id : scope.equals("home") ? HOME : CHARTS) {
            JSONObject item = item(id);
            // na Início, saúde e recomendações começam ocultas.
            if (scope.equals("home") && (id.equals("health")
                    || id.equals("advice"))) {
                Engine.put(item, "visible", false);
            }
            out.put(item);
        }
        return out;
    }

    /**
     * A missing settings object, layouts map or scope entry, or a saved list that fails
     * validItems, all yield defaults; a good list is returned as a copy, so edits to the result do
     * not touch data.
     */
    public static JSONArray read(JSONObject data, String scope) {
        JSONObject root = data.optJSONObject("settings");
        JSONObject all = root == null ? null
            : root.optJSONObject("dashboardLayouts");
        JSONArray saved = all == null ? null : all.optJSONArray(scope);
        return saved != null && validItems(saved, scope) ? copy(saved)
            : defaults(scope);
    }

    /**
     * Deep copy by serializing and parsing again; any failure is rethrown as
     * IllegalArgumentException.
     */
    public static JSONArray copy(JSONArray source) {
        try {
            return new JSONArray(source.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean validItems(JSONArray items, String scope) {
        // A null list, more than MAX items or an unknown scope fails before any item is read.
        if (items == null || items.length() > MAX || !scope(scope)) {
            return false;
        }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // An item needs exactly four keys, a String id known for the scope and not seen
            // earlier in the list, a Boolean visible and a numeric span; the set catches
            // duplicates such as two "cards" entries.
            if (item == null || item.length() != 4
                    || !(item.opt("id") instanceof String)
                    || !known(scope, item.optString("id"))
                    || !seen.add(item.optString("id"))
                    || !(item.opt("visible") instanceof Boolean)
                    || !(item.opt("span") instanceof Number)) {
                return false;
            }
            // Span is compared as a double, so 2 and 2.0 pass but 1.5 fails; span 1 is allowed
            // only for catalog charts, and type must be one of types(id).
            double span = ((Number) item.opt("span")).doubleValue();
            if (span != 1 && span != 2 || span == 1 && !compact(
                    item.optString("id"))
                    || !Arrays.asList(types(item.optString("id")))
                        .contains(item.optString("type"))) {
                return false;
            }
        }
        return true;
    }
    /**
     * Every key must be a scope holding a valid list; a non-array value gives null from
     * optJSONArray and fails, while an empty object passes.
     */
    public static boolean valid(Object value) {
        if (!(value instanceof JSONObject)) return false;
        JSONObject object = (JSONObject) value;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String scope = keys.next();
            if (!scope(scope) || !validItems(
                    object.optJSONArray(scope), scope)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Out-of-range indexes, or from equal to to, return an unchanged copy; otherwise the element
     * is removed and reinserted, so [a, b, c] with from 0 and to 2 becomes [b, c, a], built from
     * the copy so the input array is not altered.
     */
    public static JSONArray move(JSONArray items, int from, int to) {
        JSONArray copy = copy(items);
        if (from < 0 || from >= items.length()
                || to < 0 || to >= items.length() || from == to) {
            return copy;
        }
        List<JSONObject> values = new ArrayList<>();
        for (int i = 0; i < copy.length(); i++) values.add(copy.optJSONObject(i));
        values.add(to, values.remove(from));
        JSONArray out = new JSONArray();
        for (JSONObject value : values) out.put(value);
        return out;
    }

    /**
     * An invalid list throws before anything is written; a copy of items is stored on the object
     * returned by Engine.copy, so later edits to items do not reach the result.
     */
    public static JSONObject apply(JSONObject data, String scope, JSONArray items) {
        if (!validItems(items, scope)) {
            throw new IllegalArgumentException("Organização inválida.");
        }
        JSONObject next = Engine.copy(data);
        JSONObject settings = Engine.map(next, "settings");
        JSONObject all = Engine.map(settings, "dashboardLayouts");
        Engine.put(all, scope, copy(items));
        return next;
    }
}

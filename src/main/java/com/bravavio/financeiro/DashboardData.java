/*
 * Turns stored finance JSON into a chart Result for a ChartCatalog.Spec. calculate picks a date
 * Window from the spec's period and the chosen month, then walks one source: expenses, incomes,
 * bills, installments, cards, accounts, forecast or obligations. It adds each matching value to an
 * Acc keyed by its bucket label. A second pass turns every bucket into a Point according to the
 * measure, reformats labels by grouping, computes the total and sorts non-series results by value
 * in descending order. Labels, notes and date formats are in Brazilian Portuguese.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public final class DashboardData {
    static final Locale BR = new Locale("pt", "BR");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM", BR);
    static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMM/yy", BR);

    /**
     * One chart entry; value is read in the unit named by Result.unit.
     */
    public static final class Point {
        public String label;
        public long value;

        Point(String label, long value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * empty holds the message for when there are no points, and last marks that total is the final
     * point rather than a sum.
     */
    public static final class Result {
        public final List<Point> points = new ArrayList<>();
        public String period = "";
        public String note = "";
        public String unit = "money";
        public String empty = "Sem registros neste período.";
        public long total;
        public boolean last;
    }

    /**
     * Per-bucket running sum and row count; count feeds the "count" measure and the divisor for
     * "average".
     */
    static final class Acc {
        long sum, count;
    }

    /**
     * Date span with both ends inclusive, used to filter rows and to label the period.
     */
    static class Window {
        LocalDate from, to;

        Window(LocalDate start, LocalDate end) {
            from = start;
            to = end;
        }

        /**
         * A date equal to from or to counts as inside the window.
         */
        boolean has(LocalDate date) {
            return !date.isBefore(from) && !date.isAfter(to);
        }

        /**
         * Shows the year once when both ends share it, and otherwise shows it as
         * startYear–endYear.
         */
        String label() {
            return from.format(DATE) + "–" + to.format(DATE) + " · "
                    + (from.getYear() == to.getYear() ? to.getYear()
                    : from.getYear() + "–" + to.getYear());
        }
    }

    /**
     * Period keys are measured from an anchor: today in the current month, otherwise the month's
     * last day. "30d" covers the anchor and the 29 days before it, 30 days in all. "6m" starts
     * five months before the month's first day. Forward keys start today or at the month's first
     * day. "next6" runs to the last day of the fifth following month. Unknown keys, including
     * "now", fall back to the month itself.
     */
    static Window window(String key, String month, LocalDate today) {
        LocalDate start = Engine.due(month, 1);
        LocalDate end = Engine.due(month, 31);
        // Past windows end today in the current month, otherwise at the month's end.
        LocalDate anchor = month.equals(Engine.month(today)) ? today : end;
        switch (key) {
            case "7d": return new Window(anchor.minusDays(6), anchor);
            case "30d": return new Window(anchor.minusDays(29), anchor);
            case "90d": return new Window(anchor.minusDays(89), anchor);
            case "6m": return new Window(start.minusMonths(5), anchor);
            case "next30":
                anchor = month.equals(Engine.month(today)) ? today : start;
                return new Window(anchor, anchor.plusDays(29));
            case "next7":
                anchor = month.equals(Engine.month(today)) ? today : start;
                return new Window(anchor, anchor.plusDays(6));
            case "next12": return new Window(start, start.plusMonths(12).minusDays(1));
            case "next6":
                return new Window(start, end.plusMonths(5)
                        .withDayOfMonth(YearMonth.from(end.plusMonths(5)).lengthOfMonth()));
            case "future": return new Window(start, LocalDate.of(2100, 12, 31));
            default: return new Window(start, end);
        }
    }

    /**
     * A missing or blank category, including one with only whitespace, becomes "Sem categoria".
     */
    static String category(JSONObject row) {
        String category = row.optString("category").trim();
        return category.isEmpty() ? "Sem categoria" : category;
    }

    /**
     * Returns "Não informado" when Engine.find has no row for the id.
     */
    static String name(JSONObject data, String collection, String id) {
        JSONObject row = Engine.find(data, collection, id);
        return row == null ? "Não informado" : row.optString("name");
    }

    /**
     * Returns the map key for a row. The "day" and "month" keys must stay parseable by LocalDate
     * and YearMonth, because calculate reformats them later. "weekday" starts with the ISO day
     * number 1–7, so a sorted map orders Monday first. "purchase" appends the row id so same-day
     * purchases with the same name stay apart; the id is removed before display. Day values 6 and
     * 7 (Saturday, Sunday) count as weekend.
     */
    static String bucket(String grouping, LocalDate date, JSONObject row, JSONObject data,
                         boolean paid) {
        switch (grouping) {
            case "day": return date.toString();
            case "month": return Engine.month(date);
            case "card": return name(data, "cards", row.optString("cardId"));
            case "account": return name(data, "accounts", row.optString("accountId"));
            case "category": return category(row);
            case "merchant":
                return MerchantPresentation.from(row.optString("name"), category(row)).name;
            case "weekday":
                return date.getDayOfWeek().getValue() + " · "
                        + date.format(DateTimeFormatter.ofPattern("EEEE", BR));
            case "weekend": return date.getDayOfWeek().getValue() > 5 ? "Fim de semana" : "Dias úteis";
            case "status": return paid ? "Confirmado / pago" : "Pendente";
            case "payment": return row.has("cardId") ? "Cartão" : "À vista / boleto";
            case "recurrence": return row.optBoolean("recurring") ? "Recorrente" : "Pontual";
            case "optional":
                return row.optBoolean("discretionary") ? "Marcado como opcional" : "Demais compras";
            case "variable": return row.optBoolean("estimated") ? "Variável" : "Fixa";
            case "purchase":
                return date.format(DATE) + " · " + row.optString("name") + " · "
                        + row.optString("id");
            case "reserve": return row.optBoolean("reserve") ? "Reservas" : "Caixa";
            default: return row.optString("name");
        }
    }

    /**
     * The first value for a label creates its Acc; later values add to its sum and count.
     */
    static void add(Map<String, Acc> values, String label, long value) {
        Acc acc = values.get(label);
        if (acc == null) values.put(label, acc = new Acc());
        acc.sum += value;
        acc.count++;
    }

    /**
     * Auto-expected rows are always left out. "credit" and "subscription" are matched with
     * contains, so any filter name containing them applies the rule. "small" keeps amounts of 5000
     * or less.
     */
    static boolean filterExpense(JSONObject row, String filter) {
        if (row.optBoolean("autoExpected")) return false;
        if (filter.contains("credit") && !row.has("cardId")) return false;
        if (filter.equals("cash") && row.has("cardId")) return false;
        if (filter.contains("subscription") && !category(row).equals("Assinaturas")) return false;
        if (filter.equals("unclassified") && !category(row).equals("Sem categoria")) return false;
        if (filter.equals("small") && row.optLong("amount") > 5_000) return false;
        return true;
    }

    public static Result calculate(JSONObject stored, ChartCatalog.Spec spec, String month,
                                   LocalDate today) {
        JSONObject data = Engine.copy(stored);
        Result result = new Result();
        Window period = window(spec.period, month, today);
        result.period = period.label();
        // Series keep keys in sorted order, so ISO day and month keys come out chronologically;
        // other charts keep insertion order until they are sorted by value at the end.
        Map<String, Acc> values = spec.series() ? new TreeMap<>() : new LinkedHashMap<>();
        String source = spec.source;
        String filter = spec.filter;

        if (source.equals("expenses")) {
            result.note = "Compras registradas pela data da compra. Parcelas cadastradas separadamente ficam no grupo Parcelamentos.";
            for (JSONObject row : Engine.rows(data, "expenses")) {
                // A missing or malformed date makes LocalDate.parse throw, which stops the whole
                // calculation.
                LocalDate date = LocalDate.parse(row.optString("date"));
                if (!period.has(date) || !filterExpense(row, filter)) continue;
                add(values, bucket(spec.grouping, date, row, data, false), row.optLong("amount"));
            }
        } else if (source.equals("incomes")) {
            result.note = "Datas previstas do cadastro, inclusive nas entradas confirmadas. Variáveis cadastradas não são garantia de recebimento.";
            // Walks month keys from the window's first month to its last by string comparison,
            // evaluating every income once per month on its registered day.
            for (String key = Engine.month(period.from); key.compareTo(Engine.month(period.to)) <= 0;
                 key = Engine.shift(key, 1)) {
                for (JSONObject income : Engine.rows(data, "incomes")) {
                    LocalDate date = Engine.due(key, income.optInt("day"));
                    boolean received = Engine.map(data, "received")
                            .optBoolean(Engine.key(income.optString("id"), key));
                    if (!period.has(date) || !Planning.incomeOccurs(income, key)) continue;
                    if (filter.equals("received") && !received) continue;
                    if (filter.equals("pending") && received) continue;
                    if (filter.equals("estimated") && !income.optBoolean("estimated")) continue;
                    // "late" keeps only unreceived incomes whose date is before today.
                    if (filter.equals("late") && (received || !date.isBefore(today))) continue;
                    // A received income uses its recorded actual for that month, falling back to
                    // the registered amount; a pending one always uses the registered amount.
                    long value = received ? Engine.map(data, "incomeActuals")
                            .optLong(Engine.key(income.optString("id"), key), income.optLong("amount"))
                            : income.optLong("amount");
                    add(values, bucket(spec.grouping, date, income, data, received), value);
                }
            }
        } else if (source.equals("bills")) {
            result.note = "Contas cadastradas por vencimento; previsões automáticas não confirmadas ficam fora.";
            for (String key = Engine.month(period.from); key.compareTo(Engine.month(period.to)) <= 0;
                 key = Engine.shift(key, 1)) {
                for (JSONObject bill : Engine.rows(data, "bills")) {
                    LocalDate date = Engine.due(key, bill.optInt("day"));
                    boolean paid = Engine.map(data, "paid").optBoolean(Engine.key(bill.optString("id"), key));
                    // Bills are skipped before their startMonth. A non-recurring bill counts only
                    // in that month, and an automatic expected bill counts only once it is paid.
                    if (!period.has(date) || key.compareTo(bill.optString("startMonth")) < 0) continue;
                    if (!bill.optBoolean("recurring") && !key.equals(bill.optString("startMonth"))) continue;
                    if (bill.optBoolean("autoExpectedBill") && !paid) continue;
                    if (filter.equals("paid") && !paid) continue;
                    if (filter.equals("pending") && paid) continue;
                    if (filter.equals("recurring") && !bill.optBoolean("recurring")) continue;
                    add(values, bucket(spec.grouping, date, bill, data, paid), bill.optLong("amount"));
                }
            }
        } else if (source.equals("installments") || source.equals("remaining")
                || source.equals("finishing")) {
            result.note = "Somente parcelas cadastradas. Cada parcela entra no próprio vencimento e termina na última prevista.";
            for (JSONObject plan : Planning.plans(data)) {
                JSONObject card = Engine.find(data, "cards", plan.optString("cardId"));
                for (int index = 0; index < Planning.count(plan); index++) {
                    String key = Planning.month(plan, index);
                    // Installments on a card fall on the card's due day; the others use the plan's
                    // own day.
                    LocalDate date = Engine.due(key, card == null ? plan.optInt("day") : card.optInt("dueDay"));
                    boolean paid = Planning.paid(data, plan, key);
                    if (!period.has(date)) continue;
                    if (filter.equals("credit") && card == null) continue;
                    if (filter.equals("cash") && card != null) continue;
                    if (filter.equals("paid") && !paid) continue;
                    // "remaining" keeps only unpaid installments, and "finishing" keeps only each
                    // plan's last installment.
                    if (source.equals("remaining") && paid) continue;
                    if (source.equals("finishing") && index != Planning.count(plan) - 1) continue;
                    add(values, bucket(spec.grouping, date, plan, data, paid), Planning.amount(plan, index));
                }
            }
        } else if (source.equals("cards") || source.equals("undetailed")) {
            result.note = "Faturas por vencimento. Limite é a situação atual do cartão, não uma saída adicional.";
            if (spec.period.equals("now")) result.period = "Situação atual · " + today.format(DATE);
            for (JSONObject card : Engine.rows(data, "cards")) {
                if (spec.period.equals("now")) {
                    // For the "now" period, "used" shows usage, "free" shows the limit minus usage
                    // floored at 0, and other filters show used × 10000 / limit, so 2500 used of
                    // 10000 gives 2500.
                    long value = Engine.used(data, card), limit = card.optLong("limit");
                    if (filter.equals("utilization") && limit <= 0) continue;
                    if (!filter.equals("used")) value = filter.equals("free")
                            ? Math.max(0, limit - value) : Math.round(value * 10_000.0 / limit);
                    add(values, card.optString("name"), value);
                    continue;
                }
                // "future" sums pending amounts for every card month after the selected month,
                // ignoring the window.
                if (filter.equals("future")) {
                    long value = 0;
                    for (String key : Engine.cardMonths(data, card)) {
                        if (key.compareTo(month) > 0) value += Engine.pending(data, card, key);
                    }
                    add(values, card.optString("name"), value);
                    continue;
                }
                for (String key = Engine.month(period.from); key.compareTo(Engine.month(period.to)) <= 0;
                     key = Engine.shift(key, 1)) {
                    long invoice = Engine.invoice(data, card, key);
                    long value = Engine.pending(data, card, key);
                    // The default is the whole invoice; "pending" keeps the pending amount, and
                    // "paid" uses invoice minus pending.
                    if (!filter.equals("pending")) {
                        value = filter.equals("paid") ? invoice - value : invoice;
                    }
                    // The undetailed amount is the invoice minus card expenses, plan installments
                    // and transfers for that month, floored at 0.
                    if (source.equals("undetailed")) {
                        long detailed = 0;
                        for (JSONObject expense : Engine.rows(data, "expenses")) {
                            if (expense.optString("cardId").equals(card.optString("id"))
                                    && Engine.expenseMonth(card, expense).equals(key)) {
                                detailed += expense.optLong("amount");
                            }
                        }
                        for (JSONObject plan : Planning.plans(data)) {
                            if (plan.optString("cardId").equals(card.optString("id"))) {
                                detailed += Planning.amount(plan, key);
                            }
                        }
                        for (JSONObject transfer : Engine.rows(data, "transfers")) {
                            if (transfer.optString("cardId").equals(card.optString("id"))
                                    && key.equals(transfer.optString("dueMonth"))) {
                                detailed += transfer.optLong("amount");
                            }
                        }
                        value = Math.max(0, invoice - detailed);
                    }
                    add(values, spec.grouping.equals("month") ? key : card.optString("name"), value);
                }
            }
        } else if (source.equals("accounts")) {
            // Uses current balances, so the window is replaced by a "now" label.
            result.period = "Saldo cadastrado agora · " + today.format(DATE);
            result.note = "Saldo atual informado ou consultado; não é histórico de saldo.";
            for (JSONObject account : Engine.rows(data, "accounts")) {
                if (filter.equals("reserve") && !account.optBoolean("reserve")) continue;
                if (filter.equals("negative") && account.optLong("balance") >= 0) continue;
                add(values, bucket(spec.grouping, today, account, data, false), account.optLong("balance"));
            }
        } else if (source.equals("forecast")) {
            result.note = "Projeção calculada dos cadastros atuais. Rendas variáveis ou atrasadas sem confirmação não viram caixa garantido.";
            // A month that is not open returns early with no points and its own empty message.
            if (!FinancialCycle.open(data, month, today)) {
                result.empty = "Escolha uma competência em aberto.";
                return result;
            }
            // "next6" projects six months from the selected month and every other period projects
            // one; with no accounts, incomes, cards, bills or plans, nothing is added.
            int length = spec.period.equals("next6") ? 6 : 1;
            if (!Engine.rows(data, "accounts").isEmpty() || !Engine.rows(data, "incomes").isEmpty()
                    || !Engine.rows(data, "cards").isEmpty() || !Engine.rows(data, "bills").isEmpty()
                    || !Planning.plans(data).isEmpty()) {
                for (int offset = 0; offset < length; offset++) {
                    String key = Engine.shift(month, offset);
                    Engine.Forecast forecast = FinancialCycle.reference(data, key, today).forecast;
                    // The filter picks one forecast field, and any unmatched filter uses
                    // committed.
                    long value = filter.equals("end") ? forecast.end : filter.equals("min") ? forecast.min
                            : filter.equals("opening") ? forecast.opening : filter.equals("carry")
                            ? forecast.carryDebt : filter.equals("income") ? forecast.expected : forecast.committed;
                    // "reference" takes the end balance and relabels the period with the reference
                    // date.
                    if (filter.equals("reference")) {
                        ForecastReference.Result base = FinancialCycle.reference(data, key, today);
                        value = base.forecast.end;
                        result.period = "Até " + base.date.format(DATE) + " · " + base.date.getYear();
                    }
                    add(values, key, value);
                }
            }
        } else if (source.equals("obligations") || source.equals("overdue")) {
            result.note = "Pagamentos pendentes por vencimento, usando a mesma base da previsão.";
            JSONObject base = CashProjection.base(data, today);
            // Stops the same obligation, identified by type, id and month, from being counted
            // twice.
            Set<String> seen = new HashSet<>();
            if (source.equals("overdue")) {
                result.period = "Pendências anteriores a " + today.format(DATE);
                // Overdue lists only the current month's obligations that are unpaid and dated
                // before today.
                for (Engine.Item item : Engine.obligations(base, Engine.month(today), today)) {
                    if (!item.paid && item.date.isBefore(today)) add(values, item.name, item.amount);
                }
            } else {
                for (String key = Engine.month(period.from); key.compareTo(Engine.month(period.to)) <= 0;
                     key = Engine.shift(key, 1)) {
                    for (Engine.Item item : Engine.obligations(base, key, today)) {
                        if (item.paid || !period.has(item.date) || !item.month.equals(key)) continue;
                        if (seen.add(item.type + item.id + item.month)) {
                            // Groups by ISO day or by obligation kind: invoices, installments or
                            // everything else as bills.
                            add(values, spec.grouping.equals("day") ? item.date.toString()
                                    : item.type.equals("invoice") ? "Faturas"
                                    : item.type.equals("installment") ? "Parcelas" : "Contas", item.amount);
                        }
                    }
                }
            }
        }

        result.unit = spec.measure.equals("count") ? "count"
                : filter.equals("utilization") ? "percent" : "money";
        result.last = spec.measure.equals("last");
        long gross = 0, running = 0, count = 0;
        for (Map.Entry<String, Acc> item : values.entrySet()) {
            Acc acc = item.getValue();
            // Average is rounded per bucket. Cumulative adds each value to the running total, so
            // sums 100, 50 and 30 become 100, 150 and 180.
            long value = spec.measure.equals("count") ? acc.count
                    : spec.measure.equals("average") ? Math.round((double) acc.sum / acc.count)
                    : acc.sum;
            if (spec.measure.equals("cumulative")) running = value += running;
            String label = item.getKey();
            if (spec.grouping.equals("day")) label = LocalDate.parse(label).format(DATE);
            if (spec.grouping.equals("month")) label = YearMonth.parse(label).format(MONTH);
            // Cuts the label at the last " · " to remove the row id added by bucket.
            if (spec.grouping.equals("purchase")) label = label.substring(0, label.lastIndexOf(" · "));
            result.points.add(new Point(label, value));
            gross += acc.sum;
            count += acc.count;
            // With cumulative or last, total is the final point's value; otherwise it is the sum
            // of the point values.
            result.total = spec.measure.equals("cumulative") || result.last ? value : result.total + value;
        }
        // The average total is weighted by rows: buckets of 300 over 2 rows and 100 over 1 row
        // show 150 and 100, but the total is 400 / 3, which rounds to 133.
        if (spec.measure.equals("average") && count > 0) result.total = Math.round((double) gross / count);
        // Sorting happens after the totals are set, so the reordering changes only the display
        // order.
        if (!spec.series()) result.points.sort((left, right) -> Long.compare(right.value, left.value));
        if (result.last && result.points.size() > 1) {
            result.note += " O destaque é o último mês da série.";
        }
        return result;
    }
}

/*
 * Builds a fixed, read-only catalog of chart definitions once, when the class is first loaded, by
 * splitting each pipe-delimited row into a Spec. Callers look entries up by id through find or
 * iterate ALL, then ask a Spec which display types it supports. Those types come from two traits:
 * whether the grouping is a time series and whether the source is signed. Nothing is mutated after
 * the static block runs, so any number of callers can share the same Spec instances.
 */
package com.bravavio.financeiro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Chart catalog: each entry defines source, grouping, period, filter and measure. */
public final class ChartCatalog {

    /**
     * Assigned exactly once in the static block below; holds the specs in row order, g001 through
     * g100.
     */
    public static final List<Spec> ALL;

    static {
        // Built first as a mutable list so rows can be appended one by one, then frozen before it
        // is published through ALL.
        List<Spec> list = new ArrayList<>();
        // Each row must carry exactly eight fields, in this order: id, title, group, source,
        // grouping, period, filter, measure. An empty filter is written as two adjacent pipes, for
        // example "||sum" in g001. A row with fewer fields makes the Spec constructor throw here,
        // and that failure surfaces as an error that stops the class from initializing.
        for (String row : new String[]{
            "g001|Compras por dia|Semana|expenses|day|7d||sum",
            "g002|Categorias da semana|Semana|expenses|category|7d||sum",
            "g003|Lojas da semana|Semana|expenses|merchant|7d||sum",
            "g004|Crédito ou à vista|Semana|expenses|payment|7d||sum",
            "g005|Compras por cartão|Semana|expenses|card|7d|credit|sum",
            "g006|Compras por conta|Semana|expenses|account|7d|cash|sum",
            "g007|Quantidade de compras|Semana|expenses|day|7d||count",
            "g008|Valor médio por compra|Semana|expenses|day|7d||average",
            "g009|Entradas confirmadas|Semana|incomes|day|7d|received|sum",
            "g010|Próximos vencimentos|Semana|obligations|day|next7|pending|sum",

            "g011|Compras por categoria|Compras do mês|expenses|category|month||sum",
            "g012|Compras por dia|Compras do mês|expenses|day|month||sum",
            "g013|Compras acumuladas|Compras do mês|expenses|day|month||cumulative",
            "g014|Lojas do mês|Compras do mês|expenses|merchant|month||sum",
            "g015|Compras por cartão|Compras do mês|expenses|card|month|credit|sum",
            "g016|Compras por conta|Compras do mês|expenses|account|month|cash|sum",
            "g017|Formas de pagamento|Compras do mês|expenses|payment|month||sum",
            "g018|Número de compras|Compras do mês|expenses|day|month||count",
            "g019|Valor médio diário|Compras do mês|expenses|day|month||average",
            "g020|Compras individuais|Compras do mês|expenses|purchase|month||sum",

            "g021|Entradas cadastradas|Entradas|incomes|name|month||sum",
            "g022|A receber por fonte|Entradas|incomes|name|month|pending|sum",
            "g023|Recebimentos confirmados|Entradas|incomes|name|month|received|sum",
            "g024|Entradas por data prevista|Entradas|incomes|day|month||sum",
            "g025|Confirmadas e pendentes|Entradas|incomes|status|month||sum",
            "g026|Fixas e variáveis|Entradas|incomes|variable|month||sum",
            "g027|Rendas variáveis cadastradas|Entradas|incomes|name|month|estimated|sum",
            "g028|Entradas dos próximos 7 dias|Entradas|incomes|day|next7|pending|sum",
            "g029|Entradas dos próximos 30 dias|Entradas|incomes|day|next30|pending|sum",
            "g030|Confirmadas nos últimos 6 meses|Entradas|incomes|month|6m|received|sum",

            "g031|Contas por categoria|Compromissos|bills|category|month||sum",
            "g032|Contas por vencimento|Compromissos|bills|day|month||sum",
            "g033|Contas pagas|Compromissos|bills|name|month|paid|sum",
            "g034|Contas pendentes|Compromissos|bills|name|month|pending|sum",
            "g035|Pagas e pendentes|Compromissos|bills|status|month||sum",
            "g036|Recorrentes e pontuais|Compromissos|bills|recurrence|month||sum",
            "g037|Contas recorrentes|Compromissos|bills|category|month|recurring|sum",
            "g038|Quantidade de contas|Compromissos|bills|day|month||count",
            "g039|Compromissos dos próximos 30 dias|Compromissos|obligations|day|next30|pending|sum",
            "g040|Pagamentos previstos por tipo|Compromissos|obligations|type|month|pending|sum",

            "g041|Faturas do mês|Cartões|cards|name|month|invoice|sum",
            "g042|Faturas ainda a pagar|Cartões|cards|name|month|pending|sum",
            "g043|Faturas já pagas|Cartões|cards|name|month|paid|sum",
            "g044|Limite utilizado hoje|Cartões|cards|name|now|used|sum",
            "g045|Limite disponível hoje|Cartões|cards|name|now|free|sum",
            "g046|Uso percentual do limite|Cartões|cards|name|now|utilization|average",
            "g047|Lojas no crédito|Cartões|expenses|merchant|month|credit|sum",
            "g048|Parcelas por cartão|Cartões|installments|card|month|credit|sum",
            "g049|Faturas nos próximos 6 meses|Cartões|cards|month|next6|invoice|sum",
            "g050|Quantidade de compras no crédito|Cartões|expenses|card|month|credit|count",

            "g051|Parcelas deste mês|Parcelamentos|installments|name|month||sum",
            "g052|Parcelas por categoria|Parcelamentos|installments|category|month||sum",
            "g053|Cartão ou boleto|Parcelamentos|installments|payment|month||sum",
            "g054|Parcelas nos próximos 6 meses|Parcelamentos|installments|month|next6||sum",
            "g055|Parcelas no cartão · 6 meses|Parcelamentos|installments|month|next6|credit|sum",
            "g056|Parcelas fora do cartão · 6 meses|Parcelamentos|installments|month|next6|cash|sum",
            "g057|Valor restante por compra|Parcelamentos|remaining|name|future||sum",
            "g058|Quantidade de parcelas restantes|Parcelamentos|remaining|name|future||count",
            "g059|Parcelamentos que terminam|Parcelamentos|finishing|month|next12||count",
            "g060|Parcelas quitadas do mês|Parcelamentos|installments|name|month|paid|sum",

            "g061|Saldo atual por conta|Caixa|accounts|name|now||sum",
            "g062|Reservas atuais|Caixa|accounts|name|now|reserve|sum",
            "g063|Caixa e reservas|Caixa|accounts|reserve|now||sum",
            "g064|Contas com saldo negativo|Caixa|accounts|name|now|negative|sum",
            "g065|Saldo na data escolhida|Caixa|forecast|month|reference|reference|last",
            "g066|Fechamento do mês completo|Caixa|forecast|month|month|end|last",
            "g067|Fechamento dos próximos 6 meses|Caixa|forecast|month|next6|end|last",
            "g068|Menor caixa previsto|Caixa|forecast|month|next6|min|last",
            "g069|Caixa de abertura|Caixa|forecast|month|next6|opening|last",
            "g070|Falta trazida do mês anterior|Caixa|forecast|month|next6|carry|last",

            "g071|Assinaturas por empresa|Assinaturas|expenses|merchant|month|subscription|sum",
            "g072|Assinaturas por cartão|Assinaturas|expenses|card|month|subscription_credit|sum",
            "g073|Assinaturas por data|Assinaturas|expenses|day|month|subscription|sum",
            "g074|Assinaturas por pagamento|Assinaturas|expenses|payment|month|subscription|sum",
            "g075|Cobranças da semana|Assinaturas|expenses|merchant|7d|subscription|sum",
            "g076|Cobranças dos últimos 30 dias|Assinaturas|expenses|merchant|30d|subscription|sum",
            "g077|Assinaturas nos últimos 6 meses|Assinaturas|expenses|month|6m|subscription|sum",
            "g078|Quantidade de cobranças|Assinaturas|expenses|month|6m|subscription|count",
            "g079|Valor médio das assinaturas|Assinaturas|expenses|month|6m|subscription|average",
            "g080|Cobranças por empresa · 90 dias|Assinaturas|expenses|merchant|90d|subscription|count",

            "g081|Compras nos últimos 6 meses|Hábitos|expenses|month|6m||sum",
            "g082|Quantidade nos últimos 6 meses|Hábitos|expenses|month|6m||count",
            "g083|Valor médio nos últimos 6 meses|Hábitos|expenses|month|6m||average",
            "g084|Categorias dos últimos 90 dias|Hábitos|expenses|category|90d||sum",
            "g085|Lojas dos últimos 90 dias|Hábitos|expenses|merchant|90d||sum",
            "g086|Gastos por dia da semana|Hábitos|expenses|weekday|90d||sum",
            "g087|Crédito e à vista · 90 dias|Hábitos|expenses|payment|90d||sum",
            "g088|Compras de até R$ 50|Hábitos|expenses|merchant|month|small|sum",
            "g089|Fim de semana ou dias úteis|Hábitos|expenses|weekend|90d||sum",
            "g090|Gastos marcados como opcionais|Hábitos|expenses|optional|month||sum",

            "g091|Compras sem categoria|Revisão e planejamento|expenses|month|6m|unclassified|sum",
            "g092|Quantidade sem categoria|Revisão e planejamento|expenses|month|6m|unclassified|count",
            "g093|Faturas sem detalhamento|Revisão e planejamento|undetailed|name|month||sum",
            "g094|Entradas atrasadas sem confirmação|Revisão e planejamento|incomes|name|month|late|sum",
            "g095|Rendas variáveis por mês|Revisão e planejamento|incomes|month|next6|estimated|sum",
            "g096|Entradas consideradas na previsão|Revisão e planejamento|forecast|month|next6|income|sum",
            "g097|Saídas consideradas na previsão|Revisão e planejamento|forecast|month|next6|payments|sum",
            "g098|Faturas conhecidas após este mês|Revisão e planejamento|cards|name|future|future|sum",
            "g099|Contas recorrentes · próximos 6 meses|Revisão e planejamento|bills|month|next6|recurring|sum",
            "g100|Compromissos em atraso hoje|Revisão e planejamento|overdue|name|now|pending|sum"}) {
            // Rows are parsed eagerly, so a malformed row fails at class load rather than on first
            // lookup.
            list.add(new Spec(row));
        }
        // The wrapped list is referenced nowhere else, so ALL cannot change after this point; add,
        // set and remove calls on it throw UnsupportedOperationException.
        ALL = Collections.unmodifiableList(list);
    }

    /**
     * Performs a linear, case-sensitive scan over all 100 entries and returns the first Spec whose
     * id matches. If two rows ever share an id, the later one can never be returned.
     */
    public static Spec find(String id) {
        for (Spec spec : ALL) {
            if (spec.id.equals(id)) return spec;
        }
        // Returned both for an unknown id and for a null id, because spec.id.equals(null) is
        // false; callers must check for null.
        return null;
    }

    /**
     * An immutable view of one catalog row. Its fields are the raw strings from the row, so an
     * empty filter is the empty string, never null.
     */
    public static final class Spec {
        public final String id;
        public final String title;
        public final String group;
        public final String source;
        public final String grouping;
        public final String period;
        public final String filter;
        public final String measure;

        /**
         * Package-private, so specs can be created only inside this package; in this class that
         * happens solely through the static catalog.
         */
        Spec(String row) {
            // The -1 limit keeps empty fields, including trailing ones, so the array always has
            // every position up to the last pipe. Example: "g001|Compras por
            // dia|Semana|expenses|day|7d||sum" gives filter "" at index 6 and measure "sum" at
            // index 7. Any fields beyond the eighth are ignored.
            String[] part = row.split("\\|", -1);
            this.id = part[0];
            this.title = part[1];
            this.group = part[2];
            this.source = part[3];
            this.grouping = part[4];
            this.period = part[5];
            this.filter = part[6];
            this.measure = part[7];
        }

        /**
         * True when the grouping is "day" or "month", meaning values are plotted along a time
         * axis, as in g012 or g081.
         */
        public boolean series() {
            return grouping.equals("day") || grouping.equals("month");
        }

        /**
         * True for the "accounts" and "forecast" sources, for example g061 and g066, whatever
         * their grouping or filter.
         */
        public boolean signed() {
            return source.equals("accounts") || source.equals("forecast");
        }

        /**
         * Builds a new array on every call, so a caller that edits the result does not affect
         * later calls. The checks run in order, and the first one that matches wins.
         */
        public String[] types() {
            // Series are checked first, so a signed series such as g067 (forecast grouped by
            // month) still gets "line" and never reaches the signed branch.
            if (series()) return new String[]{"bar", "line", "number", "list"};
            // Reached only by non-series specs. Here signed sources such as g063, and the
            // "utilization" filter of g046, lose the pie and donut options.
            if (signed() || filter.equals("utilization")) {
                return new String[]{"bar", "number", "list"};
            }
            // The default for categorical, unsigned data, such as g002 (expenses by category): it
            // is the only branch that offers "pie" and "donut".
            return new String[]{"bar", "pie", "donut", "number", "list"};
        }
    }
}

/*
 * Scores one month's finances from 0 to 100 and builds the Report shown to the user. month gathers
 * the cash forecast, spending by competence and by calendar month, scheduled incomes and the
 * health profile. It then adds five factors through factor, whose points sum into score with a
 * maximum of 20+25+20+15+20 = 100. Caps for shortfalls, overdue items, unready data and estimated
 * data follow, and then a label, a speech line and an ordered list of tips. validProfile
 * separately checks the stored healthProfile.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Regras locais da Nota Financeira. */
public final class FinancialHealth {
    /**
     * One scored component; points is out of max, and reason is the text shown beside it.
     */
    public static final class Factor {
        public final String name, reason;
        public final int points, max;
        Factor(String name, int p, int max, String reason) { this.name = name; this.points = p; this.max = max; this.reason = reason; }
    }

    public static final class Tip {
    public final String title, text, action, route;
    public final long amount;
    Tip(String title, String text, String action, String route, long amount) { this.title = title; this.text = text; this.action = action; this.route = route; this.amount = amount; }
    }

    /**
     * Filled only by month; score starts at 0 and grows through factor before the caps apply.
     * spending holds the competence-month total, not the larger value used for scoring.
     */
    public static final class Report {
        public int score;
        public String label, speech;
        public boolean ready, invested, partial;
        public long margin, reserve, spending, overdue;
        public final List<Factor> factors = new ArrayList<>();
        public final List<Tip> tips = new ArrayList<>();
    }

    /**
     * Falls back to an empty object, so later optString calls return their defaults such as
     * unknown.
     */
    static JSONObject profile(JSONObject s) {
        JSONObject p = Engine.map(s, "settings").optJSONObject("healthProfile");
        return p == null ? new JSONObject() : p;
    }

    /**
     * Each call both records the factor and adds its points, so score equals the sum of factor
     * points until month applies caps.
     */
    static void factor(Report r, String n, int p, int m, String reason) { r.factors.add(new Factor(n, p, m, reason)); r.score += p; }

    /**
     * Accepts only a finite, whole, non-negative Number up to 100 billion; 12.5, -1 and a String
     * holding digits all fail.
     */
    static boolean money(Object v) { return v instanceof Number value && Double.isFinite(value.doubleValue()) && value.doubleValue() == Math.rint(value.doubleValue()) && value.doubleValue() >= 0 && value.doubleValue() <= 100_000_000_000d; }

    /**
     * An absent settings or healthProfile counts as valid, but a healthProfile that is present and
     * not an object fails. Missing fields also fail, since optString then gives an empty string
     * that is in no allowed list and does not match the month pattern for years 2000 to 2099.
     */
    public static boolean validProfile(JSONObject s) {
    org.json.JSONObject settings = s.optJSONObject("settings");
    if (settings == null || !settings.has("healthProfile")) return true;
    org.json.JSONObject p = settings.optJSONObject("healthProfile");
    if (p == null || !Arrays.asList("unknown", "tech", "design", "sales", "services", "other").contains(p.optString("area"))
            || !Arrays.asList("unknown", "yes", "no").contains(p.optString("investment")) || !money(p.opt("contribution")) || !p.optString("month").matches("20[0-9]{2}-(0[1-9]|1[0-2])")) return false;
    return true;
}

    public static Report month(JSONObject s, String month, LocalDate today) {
    Report r = new Report();
    Engine.Forecast f = CashProjection.forecast(s, month, today);
    long excludedIncome = CashProjection.excludedIncome(s, month, today);
    Spending.Report spent = Spending.competenceMonth(s, month);
    // Faturas estimadas/sem detalhe continuam contando como custo do mês.
    long spending = Math.max(spent.total, Spending.month(s, month).total);
    r.margin = f.end;
    r.reserve = f.reserve;
    r.spending = spent.total;
    // expected sums every income that occurs this month. received adds only those flagged in
    // received, using the incomeActuals amount for that id and month when present, and the planned
    // amount otherwise, even when incomeActuals exists but lacks the key.
    long expected = 0, received = 0;
    for (JSONObject source : Engine.rows(s, "incomes")) if (Planning.incomeOccurs(source, month)) {
        expected += source.optLong("amount");
        if (Engine.map(s, "received").optBoolean(Engine.key(source.optString("id"), month)))
            received += s.optJSONObject("incomeActuals") == null ? source.optLong("amount") : s.optJSONObject("incomeActuals").optLong(Engine.key(source.optString("id"), month), source.optLong("amount"));
    }
    // Ready needs at least one account plus some expected income, spending or liquid cash;
    // otherwise the score is later forced to 0.
    r.ready = !Engine.rows(s, "accounts").isEmpty() && (expected > 0 || spending > 0 || f.liquid > 0);
    org.json.JSONObject profile = profile(s);
    // Any missing or estimated input marks the report partial, including a health profile saved
    // for another month.
    boolean unknownIncome = expected == 0
            || excludedIncome > 0
            || f.expectedEstimated > 0
            || spent.unassignedInvoice > 0
            || profile.optString("investment", "unknown").equals("unknown")
            || !month.equals(profile.optString("month"));
    r.partial = unknownIncome;
    // Only unpaid obligations dated strictly before today count as overdue; one due today does
    // not.
    for (Engine.Item o : Engine.obligations(s, month, today)) if (!o.paid && o.date.isBefore(today)) r.overdue += o.amount;

    // The divisor is at least 1, so a month with no resources cannot divide by zero; a negative
    // end gives coverage 0.
    long resource = Math.max(1, Math.max(f.liquid + f.expected + received, expected));
    double coverage = Math.max(0, f.end) / (double) resource;
    // Overdue payments take precedence over a projected dip between due dates: 0 points, then 8,
    // otherwise the full 20.
    factor(r, "Contas e datas", r.overdue > 0 ? 0 : f.min < 0 ? 8 : 20, 20, r.overdue > 0 ? "Há pagamentos com data passada." : f.min < 0 ? "Pode faltar caixa entre os vencimentos." : "Nenhum aperto previsto nas datas cadastradas.");
    // Full 25 points at 30% coverage; e.g. end 1500 over resource 10000 gives 0.15 / 0.30 * 25 =
    // 12.5, rounded to 13.
    factor(r, "Sobra do mês", (int) Math.min(25, Math.round(coverage / 0.30 * 25)), 25, "Quanto sobra em relação aos recursos do mês. A pontuação máxima usa margem de 30%.");
    // Three months of spending earns 20; reserve 3000 against spending 3000 gives 20 / 3 ≈ 6.67,
    // rounded to 7. spending here is the larger of the two monthly totals.
    factor(r, "Reserva cadastrada", (int) Math.min(20, Math.round((double) f.reserve / Math.max(1, spending) * 20.0 / 3.0)), 20, "Cobertura dos gastos e compromissos registrados; referência interna de três meses. Faturas sem detalhes continuam nessa referência.");
    Spending.Report prev = Spending.competenceMonth(s, Engine.shift(month, -1));
    // No previous spending gives 8, equal or lower gives 15, up to 10% higher gives 10, anything
    // more gives 5; e.g. previous 1000 and current 1080 gives 10.
    factor(r, "Controle dos gastos", prev.total == 0 ? 8 : spent.total <= prev.total ? 15 : spent.total <= prev.total * 1.10 ? 10 : 5, 15, prev.total == 0 ? "Ainda falta um mês anterior para comparar." : "Comparação com as despesas cadastradas do mês anterior.");
    // Counts only a yes answer saved for this same month with a positive contribution.
    r.invested = profile.optString("investment").equals("yes") && profile.optString("month").equals(month) && profile.optLong("contribution") > 0;
    factor(r, "Aporte informado", r.invested ? 20 : 0, 20, r.invested ? "Você informou um aporte neste mês. Ele não movimenta dinheiro nem altera o caixa." : profile.optString("investment").equals("no") ? "Você informou que não fez aporte neste mês." : "Aporte não informado para este mês; indicador parcial.");
    // Caps run after all factors: a negative close or an overdue payment caps at 39; otherwise a
    // negative minimum or excluded income caps at 59.
    if (f.end < 0 || r.overdue > 0) r.score = Math.min(r.score, 39);
    else if (f.min < 0 || excludedIncome > 0) r.score = Math.min(r.score, 59);
    // Applied after the other caps, so an unready month always shows 0.
    if (!r.ready) r.score = 0;
    // Faturas e despesas criadas pela automação são estimativas; a nota fica parcial.
    org.json.JSONObject automation = s.optJSONObject("bankAutomation");
    // Invoice keys are matched by the month after a colon at their end; only entries flagged
    // estimated mark the report partial.
    if (automation != null && automation.optJSONObject("invoices") != null) {
        Iterator<String> keys = automation.optJSONObject("invoices").keys();
        while (keys.hasNext()) {
            String key = keys.next();
            org.json.JSONObject invoice = automation.optJSONObject("invoices").optJSONObject(key);
            if (key.endsWith(":" + month) && invoice != null && invoice.optBoolean("estimated")) r.partial = true;
        }
    }
    // Automatically expected bills starting this month and automatic expenses tied to this invoice
    // month also make the report partial.
    for (org.json.JSONObject bill : Engine.rows(s, "bills"))
        if (bill.optBoolean("autoExpectedBill") && bill.optString("startMonth").equals(month)) r.partial = true;
    for (org.json.JSONObject expense : Engine.rows(s, "expenses"))
        if (expense.optBoolean("autoExpected") && expense.optString("bankInvoiceMonth").equals(month)) r.partial = true;
    // A partial report can reach at most 99, so 100 requires fully known data.
    if (r.partial) r.score = Math.min(r.score, 99);

    // Labels step every 20 points; an unready report gets its own label whatever its score.
    r.label = !r.ready ? "Vamos montar sua base" : r.score >= 100 ? "Voando alto" : r.score >= 80 ? "Mês bem encaminhado" : r.score >= 60 ? "No caminho" : r.score >= 40 ? "Vamos ajustar" : r.score >= 20 ? "Caixa pede atenção" : "Um passo de cada vez";
    // Order matters here: a negative close is mentioned before overdue items, and 100 is checked
    // before 80.
    r.speech = !r.ready ? "Cadastre seu caixa e suas entradas. Eu cuido da leitura com você." : f.end < 0 ? "Encontrei uma falta prevista. Vamos olhar primeiro o que vence neste mês." : r.overdue > 0 ? "Tem compromisso pendente. Vamos conferir antes de planejar novas compras." : r.score == 100 ? "Tudo alinhado nos seus cadastros! Vamos manter esse ritmo." : r.score >= 80 ? "Seu mês está bem encaminhado. Dá para planejar o próximo passo." : "Já separei algumas ideias para deixar este mês mais leve.";
    // Tips are appended in a fixed order: missing income, pending income, cash problems, one
    // category, subscriptions, next step, then extra income.
    if (!r.ready || expected == 0) r.tips.add(new Tip("Complete o que vai entrar", "Informe salário, vendas e outras entradas previstas para melhorar a leitura do mês.", "Ver entradas", "incomes", 0));
    if (excludedIncome > 0) r.tips.add(new Tip("Confirme as entradas pendentes", "A previsão ainda depende de recebimentos com data passada. Confira se já entraram.", "Conferir entradas", "incomes", f.overdueIncome));
    // The shortfall tip carries the missing amount as a positive value; the dates tip appears only
    // when the close is not negative.
    if (f.end < 0) r.tips.add(new Tip("Proteja o caixa deste mês", "Compare os próximos vencimentos com o que ainda vai receber. Evite assumir novos gastos que aumentem essa falta.", "Ver planejamento", "planning", -f.end));
    else if (r.overdue > 0 || f.min < 0) r.tips.add(new Tip("Olhe as datas primeiro", "O fechamento pode ser positivo e ainda faltar caixa antes de uma entrada. Confira os compromissos próximos.", "Ver alertas", "alerts", r.overdue));
    // At most one category tip is added: the first category in spent.categories, other than the
    // uncategorized one, whose share is 25 or more; break stops the search.
    for (Spending.Category c : spent.categories)
        if (!c.name.equals("Sem categoria") && spent.share(c) >= 25) {
            String text = c.name.equals("Alimentação") ? "Alimentação concentra uma fatia grande do mês. Compare preços, entrega e opções de compra; o extrato não informa qual loja é mais barata." : c.name.equals("Transporte") ? "Compare suas opções de transporte e agrupe deslocamentos quando fizer sentido para sua rotina." : "Confira os maiores lançamentos desta categoria antes de assumir novas compras.";
            r.tips.add(new Tip("Revise " + c.name.toLowerCase(new Locale("pt", "BR")), text, "Ver categoria", "category:" + c.name, c.amount));
            break;
        }
    // If several categories carry this name, the amount of the last one is kept.
    long subscriptions = 0; for (Spending.Category category : spent.categories) if (category.name.equals("Assinaturas")) subscriptions = category.amount;
    if (subscriptions > 0) r.tips.add(new Tip("Suas assinaturas ainda fazem sentido?", "Confira serviços parecidos e o que você realmente utiliza. Pausar a previsão no Bravavio não cancela o serviço no fornecedor.", "Ver assinaturas", "subscriptions", subscriptions));
    // The else binds to the inner reserve check, so when the month is not fully healthy neither
    // education tip is added; reserve below spending is checked first.
    if (r.ready && f.end > 0 && f.min >= 0 && r.overdue == 0 && excludedIncome == 0)
        if (f.reserve < spending) r.tips.add(new Tip("Planeje sua reserva", "Separe uma meta compatível com sua sobra. Para emergências, estude liquidez e risco antes de escolher onde guardar.", "Educação financeira · CVM", "education", 0));
        else if (!r.invested) r.tips.add(new Tip("Estude seu próximo passo", "Com os compromissos cobertos, você pode definir objetivos e estudar investimentos adequados ao seu prazo e perfil.", "Educação financeira · CVM", "education", 0));
    // The extra-income tip is always added; services, other, unknown and any other area get the
    // text asking the user to register an area.
    String area = profile.optString("area", "unknown");
    String side = area.equals("tech") ? "Landing pages, automações de planilhas e dashboards podem virar projetos pequenos. Escolha uma entrega com escopo e prazo claros e valide a demanda." : area.equals("design") ? "Peças para redes sociais, apresentações e páginas podem virar projetos pontuais. Comece por uma entrega pequena e um portfólio." : area.equals("sales") ? "Prospecção, organização de CRM e apoio comercial podem ser serviços pontuais. Combine escopo e condições antes de começar." : "Cadastre sua área para eu sugerir possibilidades de serviços extras alinhadas ao seu trabalho.";
    r.tips.add(new Tip("Explore uma renda extra", side, "Ajustar meu perfil", "profile", 0));
    return r;
    }
}

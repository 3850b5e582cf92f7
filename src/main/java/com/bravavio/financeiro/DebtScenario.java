/*
 * Simulates up to eight payoffs of pending obligations, done in sequence, and compares the cash
 * forecast with and without them. calculate starts from CashProjection.base and then takes each
 * Input in turn: it finds the matching unpaid obligation in the simulated state, checks dates and
 * amount, applies the chosen funding (account balance today, another card's invoice or a quoted
 * monthly plan) and records the payoff. Totals, cost and the latest settlement date accumulate in
 * Result, and the final state must still pass Engine.valid before both states are projected month
 * by month. Every rule failure throws IllegalArgumentException with a message for the user.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Simula uma sequência de quitações de compromissos e compara a projeção de caixa. */
public final class DebtScenario {
    /**
     * One payoff step: the obligation (sourceId, sourceType, sourceMonth), its dates, funding as
     * "account:", "card:" plus an id, or "quote", and the amount paid off; total is the card
     * operation's real total, and name, firstDue, count, each and last describe a quote.
     */
    public static final class Input {
        public String sourceId;
        public String sourceType;
        public String sourceMonth;
        public LocalDate operation;
        public LocalDate settlement;
        public String funding = "";
        public long amount;
        public long total;
        public boolean termsConfirmed;
        public String name = "";
        public LocalDate firstDue;
        public int count;
        public long each;
        public long last;
    }
    /**
     * state is the simulated data; financed leaves out account payments, cost is the total charged
     * beyond the amounts paid off, and conditionalLimit marks a card step that fits only because
     * of changes made in the scenario.
     */
    public static final class Result {
        public JSONObject state;
        public String digest;
        public LocalDate lastDue;
        public LocalDate settled;
        public long financed;
        public long cost;
        public long total;
        public boolean conditionalLimit;
        public List<Input> steps = new ArrayList<>();
        public List<PurchaseSimulation.Month> months = new ArrayList<>();
        public List<String> descriptions = new ArrayList<>();
    }

    public static Result calculate(JSONObject source, List<Input> inputs,
                            LocalDate today) {
        if (!Engine.valid(source) || source.optBoolean("demo")) {
            throw new IllegalArgumentException(
                "Abra seus dados antes de comparar alternativas.");
        }
        if (inputs.isEmpty() || inputs.size() > 8) {
            throw new IllegalArgumentException(
                "Compare até oito operações por cenário.");
        }
        Result result = new Result();
        result.state = CashProjection.base(source, today);
        result.digest = UndoEngine.digest(source);
        result.lastDue = today;
        // Starts at today and then holds the previous step's settlement, so each operation must
        // begin on or after the day the prior one clears.
        LocalDate lastOperation = today;
        for (Input input : inputs) {
            if (input.operation == null || input.settlement == null
                    || input.operation.isBefore(today)
                    || input.operation.isAfter(today.plusMonths(24))
                    || input.settlement.isBefore(input.operation)
                    || input.operation.isBefore(lastOperation)) {
                throw new IllegalArgumentException(
                    "Confira as datas e aguarde a compensação da etapa anterior.");
            }
            if (!input.termsConfirmed) {
                throw new IllegalArgumentException(
                    "Confirme as condições e os prazos reais da operação.");
            }
            Engine.Item selected = null;
            // The search runs on the simulated state, so changes from earlier steps are already
            // present; only an unpaid entry matching id, type and month is taken.
            for (Engine.Item item : Engine.obligations(result.state,
                    input.sourceMonth, today)) {
                if (item.id.equals(input.sourceId)
                        && item.type.equals(input.sourceType)
                        && item.month.equals(input.sourceMonth)
                        && !item.paid) {
                    selected = item;
                    break;
                }
            }
            // The amount must be positive, no more than the obligation's amount and under the
            // fixed ceiling.
            if (selected == null || input.amount <= 0
                    || input.amount > selected.amount
                    || input.amount > 100_000_000_000L) {
                throw new IllegalArgumentException(
                    "Informe um valor até o saldo pendente desse compromisso.");
            }
            // Settlement can't precede an operation that is itself today or later, so an overdue
            // obligation forces settlement today, and one not yet due must settle by its due date.
            if (selected.date.isBefore(today)
                    && input.settlement.isAfter(today)) {
                throw new IllegalArgumentException(
                    "Uma conta vencida continua pendente hoje. Para simular"
                    + " o acerto de hoje, informe compensação de hoje e saldo"
                    + " devedor atualizado.");
            }
            if (!selected.date.isBefore(today)
                    && input.settlement.isAfter(selected.date)) {
                throw new IllegalArgumentException(
                    "Esse prazo não cobre o vencimento. Informe uma operação"
                    + " que compense a tempo.");
            }
            boolean accountPlan = input.funding.startsWith("account:");
            boolean cardPlan = input.funding.startsWith("card:");
            boolean quotePlan = input.funding.equals("quote");
            if (!accountPlan && !cardPlan && !quotePlan) {
                throw new IllegalArgumentException(
                    "Escolha de onde viria o pagamento.");
            }
            long stepFinanced = input.amount;
            long stepTotal = input.amount;
            LocalDate stepSettlement = input.settlement;
            if (accountPlan) {
                // só saldo de hoje, fora de contas de reserva, paga a dívida.
                if (!input.operation.equals(today)
                        || !input.settlement.equals(today)) {
                    throw new IllegalArgumentException(
                        "Para usar saldo de conta nesta sequência, simule o"
                        + " pagamento de hoje. Uma entrada futura ainda não é"
                        + " saldo dessa conta.");
                }
                JSONObject account = Engine.find(result.state, "accounts",
                    input.funding.substring("account:".length()));
                if (account == null || account.optBoolean("reserve")
                        || account.optLong("balance") < input.amount) {
                    throw new IllegalArgumentException(
                        "O saldo disponível dessa conta não cobre o pagamento.");
                }
                // The balance is lowered in the simulated state, so a later step funded from the
                // same account sees less money.
                Engine.put(account, "balance", account.optLong("balance")
                    - input.amount);
            } else if (cardPlan) {
                JSONObject card = Engine.find(result.state, "cards",
                    input.funding.substring("card:".length()));
                // Paying an invoice with the very card that owes it is refused.
                if (card == null || selected.type.equals("invoice")
                        && selected.id.equals(card.optString("id"))) {
                    throw new IllegalArgumentException(
                        "Escolha outro cartão para receber a dívida.");
                }
                stepTotal = input.total;
                if (stepTotal < input.amount || stepTotal > 100_000_000_000L) {
                    throw new IllegalArgumentException(
                        "Informe o total real da operação, incluindo todos os custos.");
                }
                // Available limit is the limit minus usage measured in the simulated state, which
                // already holds earlier steps, floored at 0.
                if (stepTotal > Math.max(0, card.optLong("limit")
                        - Engine.used(result.state, card))) {
                    throw new IllegalArgumentException(
                        "A operação supera o limite disponível neste cenário.");
                }
                // sem as mudanças do cenário, o limite real não cobriria a operação.
                JSONObject base = Engine.find(source, "cards",
                    card.optString("id"));
                // The same check against the original source only sets conditionalLimit instead of
                // throwing.
                if (stepTotal > Math.max(0, base.optLong("limit")
                        - Engine.used(source, base))) {
                    result.conditionalLimit = true;
                }
                // Settlement becomes the due date of the invoice the operation falls into, and it
                // may not come before the informed settlement; the transfer then charges stepTotal
                // to that invoice month.
                String dueMonth = Engine.invoiceMonth(card, input.operation);
                stepSettlement = Engine.due(dueMonth,
                    card.optInt("dueDay"));
                if (stepSettlement.isBefore(input.settlement)) {
                    throw new IllegalArgumentException(
                        "A cobrança de destino venceria antes da compensação"
                        + " informada.");
                }
                Engine.arr(result.state, "transfers").put(Engine.obj(
                    "id", "scenario_" + UUID.randomUUID(),
                    "cardId", card.optString("id"),
                    "dueMonth", dueMonth,
                    "amount", stepTotal));
            } else {
                if (input.firstDue == null
                        || input.firstDue.isBefore(input.settlement)
                        || input.firstDue.isAfter(today.plusMonths(24))
                        || input.count < 1 || input.count > 120
                        || input.each <= 0 || input.last <= 0
                        || input.name.trim().isEmpty()) {
                    throw new IllegalArgumentException(
                        "Informe a oferta mensal: nome, primeira data,"
                        + " parcelas e valores cotados.");
                }
                // All installments but the last are each, plus last, with exact arithmetic that
                // throws ArithmeticException on overflow; 12 installments of 50000 with last 49000
                // give 50000 × 11 + 49000 = 599000.
                stepTotal = Math.addExact(Math.multiplyExact(input.each,
                    input.count - 1L), input.last);
                if (stepTotal < input.amount
                        || stepTotal > 100_000_000_000L) {
                    throw new IllegalArgumentException(
                        "O total cotado precisa cobrir o valor financiado.");
                }
                // Settlement becomes the last installment's date: firstDue's month shifted by
                // count − 1, on firstDue's day.
                stepSettlement = Engine.due(Engine.shift(
                    Engine.month(input.firstDue), input.count - 1),
                    input.firstDue.getDayOfMonth());
                result.state = Planning.add(result.state,
                    "scenario_" + UUID.randomUUID(), input.name.trim(),
                    "Outros", input.each, input.last, input.count, 0,
                    Engine.month(input.firstDue),
                    input.firstDue.getDayOfMonth(), "", false, false);
            }
            // Invoices accumulate partial payments under a key per card and month; other
            // obligations are marked paid and any unpaid rest becomes a one-off bill, so 1000 due
            // with 600 paid leaves 400 on the same day and month.
            if (selected.type.equals("invoice")) {
                String key = Engine.key(selected.id, selected.month);
                Engine.put(Engine.map(result.state, "invoicePayments"), key,
                    Engine.map(result.state, "invoicePayments").optLong(key)
                        + input.amount);
            } else {
                Engine.put(Engine.map(result.state, "paid"),
                    Planning.paidKey(selected), true);
                long remaining = selected.amount - input.amount;
                if (remaining > 0) {
                    Engine.arr(result.state, "bills").put(Engine.obj(
                        "id", "scenario_" + UUID.randomUUID(),
                        "name", "Restante · " + selected.name,
                        "category", selected.category,
                        "amount", remaining,
                        "day", selected.date.getDayOfMonth(),
                        "startMonth", selected.month,
                        "recurring", false));
                }
            }
            // Account payments add nothing to financed, and since their stepTotal equals amount
            // they add no cost either.
            result.financed += accountPlan ? 0 : stepFinanced;
            // o custo é o que a operação cobra além do valor quitado.
            result.cost += stepTotal - stepFinanced;
            result.total += stepTotal;
            // lastDue keeps the latest of today and each step's settlement; for a card or quote
            // step this is the charge date, not input.settlement.
            result.lastDue = stepSettlement.isAfter(result.lastDue)
                ? stepSettlement : result.lastDue;
            lastOperation = input.settlement;
            result.settled = input.settlement;
            result.steps.add(input);
            String funding = accountPlan ? "saldo da conta"
                : cardPlan ? "outro cartão" : "oferta cotada";
            result.descriptions.add(selected.name + " · " + funding);
        }
        // o cenário precisa continuar com dados válidos.
        if (!Engine.valid(result.state)) {
            throw new IllegalArgumentException(
                "O cenário não preserva os cadastros. Confira as condições.");
        }
        // At least six months, otherwise two beyond lastDue's month distance: today in March with
        // lastDue in December gives 9 + 2 = 11.
        int months = Math.max(6, (int) ChronoUnit.MONTHS.between(
            YearMonth.from(today), YearMonth.from(result.lastDue)) + 2);
        // Both projections use the same month count and today, so row i pairs the original and
        // simulated forecasts for the same month.
        List<Engine.Forecast> base = CashProjection.forecastMonths(source,
            months, today, false);
        List<Engine.Forecast> simulated = CashProjection.forecastMonths(
            result.state, months, today, false);
        for (int i = 0; i < months; i++) {
            PurchaseSimulation.Month row = new PurchaseSimulation.Month();
            row.month = Engine.shift(Engine.month(today), i);
            row.before = base.get(i);
            row.after = simulated.get(i);
            result.months.add(row);
        }
        return result;
    }
}

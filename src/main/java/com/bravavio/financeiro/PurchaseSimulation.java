/*
 * Simulates a purchase without saving it, and shows how the month-by-month forecast would change.
 * It checks the input, works out the fee and total and splits the total into installments. It then
 * builds two working states from the same base. `before` stays as the baseline and also supplies
 * the card usage, while `after` receives a temporary installment row. Both states are then
 * forecast over the same number of months. Each `Month` pairs the two forecasts for one month with
 * the installment due in it.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class PurchaseSimulation {

    /**
     * Money values are in cents, and `rate` is in ten-thousandths of the amount, as the fee
     * formula in `calculate` shows. `payment` holds "card:<id>" or "account:<id>".
     */
    public static final class Input {
        public String payment = "";
        public long amount;
        public long rate;
        public int count;
        public LocalDate date;

        /**
         * `calculate` works on this copy, so later edits to the caller's `Input` do not change
         * `result.input`.
         */
        public Input copy() {
            Input copy = new Input();
            copy.amount = amount;
            copy.rate = rate;
            copy.count = count;
            copy.date = date;
            copy.payment = payment;
            return copy;
        }
    }

    public static final class Month {
        public String month;
        public long installment;
        public Engine.Forecast before;
        public Engine.Forecast after;
    }

    public static final class Result {
        public Input input;
        public String paymentName;
        public String warning = "";
        public String firstMonth;
        public String lastMonth;
        public LocalDate firstDue;
        public long total;
        public long fee;
        public long each;
        public long last;
        public List<Month> months = new ArrayList<>();
    }

    public static Result calculate(JSONObject base, Input input, LocalDate today) {
        Input copy = input.copy();
        // The date must fall between today and 24 months from today, both ends included; a null
        // date is rejected.
        if (copy.date == null || copy.date.isBefore(today) || copy.date.isAfter(today.plusMonths(24L)))
            throw new IllegalArgumentException("Escolha uma data de hoje até os próximos 24 meses.");
        // The upper bounds keep `amount * rate` below 1e16, well inside the range of a long, so
        // the fee calculation cannot overflow.
        if (copy.amount <= 0 || copy.amount > 100000000000L || copy.rate < 0 || copy.rate > 100000L
                || copy.count < 1 || copy.count > 120)
            throw new IllegalArgumentException("Confira o valor, a taxa e o número de parcelas (1 a 120).");

        boolean card = copy.payment.startsWith("card:");
        if (!card && !copy.payment.startsWith("account:"))
            throw new IllegalArgumentException("Escolha uma conta ou cartão.");
        // An account purchase must be paid at once, so only cards may have several installments or
        // a rate.
        if (!card && (copy.count != 1 || copy.rate != 0))
            throw new IllegalArgumentException("Para parcelar ou incluir taxa, escolha um cartão. À vista use 1 parcela e taxa zero.");

        JSONObject before = Engine.copy(base);
        JSONObject after = Engine.copy(base);
        // The id is everything after the first colon.
        String paymentId = copy.payment.substring(copy.payment.indexOf(':') + 1);
        // The source is looked up in `after`, because that copy is the one that receives the
        // simulated installment; reserve accounts are refused.
        JSONObject source = Engine.find(after, card ? "cards" : "accounts", paymentId);
        if (source == null || (!card && source.optBoolean("reserve")))
            throw new IllegalArgumentException("Escolha um cartão ou uma conta de uso diário.");

        Result result = new Result();
        result.input = copy;
        // This rounds half up. For example, amount 100000 with rate 250 gives (25,000,000 + 5000)
        // / 10000 = 2500; amount 1 with rate 5000 gives 1.
        result.fee = (copy.amount * copy.rate + 5000) / 10000;
        result.total = copy.amount + result.fee;
        // If the total is below `count`, some installment would be zero cents.
        if (result.total > 100000000000L || result.total < copy.count)
            throw new IllegalArgumentException("Confira o total: cada parcela deve ter pelo menos R$ 0,01.");
        // Every installment but the last is rounded down, and the last takes the remainder. For
        // example, total 1000 over 3 gives 333, 333 and 334.
        result.each = result.total / copy.count;
        result.last = result.total - (result.each * (copy.count - 1));
        result.paymentName = source.optString("name");
        // A card purchase starts in its invoice month and falls due on the invoice due date; an
        // account purchase starts and falls due on the purchase date itself.
        result.firstMonth = card ? Engine.invoiceMonth(source, copy.date) : Engine.month(copy.date);
        result.lastMonth = Engine.shift(result.firstMonth, copy.count - 1);
        result.firstDue = card ? Engine.invoiceDue(base, source, result.firstMonth) : copy.date;

        if (card) {
            JSONObject baseCard = Engine.find(before, "cards", paymentId);
            // The free limit is measured on the unchanged `before` state and floored at zero.
            // Going over it only sets a warning and does not block the simulation.
            long available = Math.max(0, source.optLong("limit") - Engine.used(before, baseCard));
            if (result.total > available)
                result.warning = "O total supera o limite livre informado hoje. O limite futuro depende do banco.";
        }

        String changeId = "simulation_" + UUID.randomUUID().toString();
        // The installment is due on the card's due day, or for an account on the day of the month
        // of the purchase.
        JSONObject installment = Engine.obj("id", changeId, "name", "Compra simulada", "category", "Compras",
                "amount", result.each, "lastAmount", result.last, "totalCount", copy.count,
                "paidCount", 0, "startMonth", result.firstMonth, "day",
                card ? source.optInt("dueDay") : copy.date.getDayOfMonth(),
                "discretionary", true, "baseIncluded", false);
        if (card) Engine.put(installment, "cardId", paymentId);
        Planning.upgrade(after);
        Engine.arr(after, "installments").put(installment);

        // The window runs from today's month to one month past the last installment, with at least
        // 6 months. For example, if the last month is 10 months ahead, between returns 10 and the
        // window is 12 months; if it is 2 ahead, the window is max(6, 4) = 6.
        int months = Math.max(6,
                (int) ChronoUnit.MONTHS.between(YearMonth.from(today), YearMonth.parse(result.lastMonth)) + 2);
        List<Engine.Forecast> beforeForecasts = CashProjection.forecastMonths(before, months, today, false);
        List<Engine.Forecast> afterForecasts = CashProjection.forecastMonths(after, months, today, false);
        // Index i is month i counted from today's month in both forecast lists, so `before` and
        // `after` line up month by month.
        for (int index = 0; index < months; index++) {
            Month month = new Month();
            month.month = Engine.shift(Engine.month(today), index);
            month.installment = Planning.amount(installment, month.month);
            month.before = beforeForecasts.get(index);
            month.after = afterForecasts.get(index);
            result.months.add(month);
        }
        return result;
    }
}

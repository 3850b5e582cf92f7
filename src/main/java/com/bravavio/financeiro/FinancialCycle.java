/*
 * Builds a month's financial cycle from JSON data. The cycle's end date comes from a preference: a
 * chosen day, the last card invoice due, or the month's end. report gathers the month's income
 * receipts, its own obligations and unpaid arrears from earlier months. cashPlan walks day by day
 * from an opening date to a target, netting payments against projected income. reference chains
 * report and cashPlan and adds budget figures. Card invoices get a competence month that can be
 * one month before their billing month.
 */
package com.bravavio.financeiro;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public final class FinancialCycle {
  /**
   * Totals for one competence month, filled in by report; cashReceipts is filled later by
   * reference from the cash plan's days.
   */
  public static final class Report {
    public String month;
    public LocalDate start, end;
    public long income, received, unconfirmed, spending;
    public long ownPending, priorOverdue;
    public final List<Entry> own = new ArrayList<>(), arrears = new ArrayList<>();
    public final List<Receipt> cashReceipts = new ArrayList<>();

    /**
     * What is still owed: unpaid own obligations plus overdue amounts carried from earlier months.
     */
    public long committed() {
      return ownPending + priorOverdue;
    }
  }

  public static final class Entry {
    public final Engine.Item item;
    public final String sourceId, competenceMonth;
    public final LocalDate dueDate, transactionDate, paidAt;
    public final long totalAmount, remainingAmount;
    public final String status;

    Entry(JSONObject data, Engine.Item value, LocalDate asOf) {
      item = value;
      // Key of type, id and month; report uses it to avoid adding the same obligation twice.
      sourceId = value.type + ":" + value.id + ":" + value.month;
      competenceMonth = competence(data, value);
      dueDate = value.date;
      transactionDate = null;
      paidAt = recordedDate(data, "paymentDates", Planning.paidKey(value));
      JSONObject card = value.type.equals("invoice") ? Engine.find(data, "cards", value.id) : null;
      // Invoices take the full invoice amount of the card for that month as total, so an item
      // amount below it yields a partial status.
      totalAmount = card == null ? value.amount : Engine.invoice(data, card, value.month);
      remainingAmount = value.paid ? 0 : value.amount;
      // Overdue only when the due date is strictly before asOf; an item due on asOf is still
      // pending.
      status = value.paid ? "paid"
          : remainingAmount < totalAmount ? "partial"
              : dueDate.isBefore(asOf) ? "overdue" : "pending";
    }
  }

  public static final class Receipt {
    public final String sourceId, competenceMonth, name, status;
    public final LocalDate dueDate, paidAt, transactionDate;
    public final long totalAmount, remainingAmount;
    public final boolean projected;

    Receipt(JSONObject data, JSONObject value, String month, LocalDate asOf) {
      sourceId = Engine.key(value.optString("id"), month);
      competenceMonth = month;
      name = value.optString("name");
      dueDate = Engine.due(month, value.optInt("day"));
      // The received flag is looked up in the "received" map under this receipt's sourceId.
      boolean received = Engine.map(data, "received").optBoolean(sourceId);
      paidAt = received ? recordedDate(data, "receiptDates", sourceId) : null;
      transactionDate = paidAt;
      JSONObject actuals = data.optJSONObject("incomeActuals");
      long amount = value.optLong("amount");
      // A recorded actual amount replaces the planned one only once the receipt is marked
      // received.
      if (received && actuals != null)
        amount = actuals.optLong(sourceId, amount);
      totalAmount = amount;
      remainingAmount = received ? 0 : amount;
      status = received ? "received" : dueDate.isBefore(asOf) ? "overdue" : "expected";
      // cashPlan schedules only projected receipts: not received, not estimated and due on or
      // after asOf. It adds the others to excludedIncome.
      projected = !received && !value.optBoolean("estimated") && !dueDate.isBefore(asOf);
    }
  }

  /**
   * True when the field is absent. False when it is not an object or holds more than 50,000
   * entries. Each key must be an id, a colon and a year-month, and each value must parse and print
   * back as the same ISO text.
   */
  static boolean validDates(JSONObject data, String field) {
    if (!data.has(field))
      return true;
    JSONObject values = data.optJSONObject(field);
    if (values == null || values.length() > 50_000)
      return false;
    for (Iterator<String> keys = values.keys(); keys.hasNext();) {
      String key = keys.next(), value = values.optString(key);
      LocalDate date = BankIntegration.date(value);
      if (!key.matches("[A-Za-z0-9_-]+:[0-9]{4}-(0[1-9]|1[0-2])")
          || date == null || !date.toString().equals(value))
        return false;
    }
    return true;
  }

  static LocalDate recordedDate(JSONObject data, String field, String key) {
    JSONObject dates = data.optJSONObject(field);
    // Null when the field is not an object; otherwise the result of parsing the stored string for
    // the key.
    return dates == null ? null : BankIntegration.date(dates.optString(key));
  }

  static String competence(JSONObject data, Engine.Item value) {
    // Non-invoice items keep their own month; invoices defer to their card's billing rule.
    return !value.type.equals("invoice") ? value.month
        : invoiceCompetence(Engine.find(data, "cards", value.id), value.month);
  }

  static String invoiceCompetence(JSONObject card, String month) {
    // Without a card the month is kept; otherwise prior-month cards move competence back one
    // month.
    return card != null && belongsToPriorMonth(card) ? Engine.shift(month, -1) : month;
  }

  static String billingMonth(JSONObject card, String month) {
    // The reverse of invoiceCompetence; unlike it, this expects a non-null card.
    return belongsToPriorMonth(card) ? Engine.shift(month, 1) : month;
  }

  // A card whose due day does not come after its closing day, or that closes
  // in the first half of the month, bills spending of the previous month.
  private static boolean belongsToPriorMonth(JSONObject card) {
    int closing = card.optInt("closingDay");
    // Closing 20 and due 5 gives prior month; closing 10 and due 20 also does; closing 20 and due
    // 28 does not.
    return card.optInt("dueDay") <= closing || closing <= 15;
  }

  static int offset(JSONObject data) {
    JSONObject mode = ForecastReference.preference(data);
    // An explicit offset in the preference wins; otherwise it is 1 when any card exists and 0
    // otherwise.
    if (mode.has("offset"))
      return mode.optInt("offset");
    return Engine.rows(data, "cards").isEmpty() ? 0 : 1;
  }

  static LocalDate end(JSONObject data, String month) {
    JSONObject reference = ForecastReference.preference(data);
    String mode = reference.optString("mode");
    if ("day".equals(mode))
      return Engine.due(Engine.shift(month, offset(data)), reference.optInt("day"));
    if ("last_card".equals(mode)) {
      LocalDate target = null;
      // Picks the latest due date among invoices with a positive amount whose competence is this
      // month.
      for (JSONObject card : Engine.rows(data, "cards"))
        for (String cardMonth : Engine.cardMonths(data, card))
          if (invoiceCompetence(card, cardMonth).equals(month)
              && Engine.invoice(data, card, cardMonth) > 0) {
            LocalDate due = Engine.invoiceDue(data, card, cardMonth);
            if (target == null || due.isAfter(target))
              target = due;
          }
      if (target != null)
        return target;
    }
    // Fallback for other modes, or for last_card when no matching invoice exists.
    return Engine.due(month, 31);
  }

  static boolean open(JSONObject data, String month, LocalDate asOf) {
    // A cycle is open while its end is on or after asOf.
    return !end(data, month).isBefore(asOf);
  }

  static String activeMonth(JSONObject data, LocalDate date) {
    String month = Engine.month(date);
    // The previous month stays active until its cycle has ended, even after the calendar month
    // changes.
    return open(data, Engine.shift(month, -1), date) ? Engine.shift(month, -1) : month;
  }

  static Report report(JSONObject raw, String month, LocalDate asOf) {
    JSONObject data = CashProjection.base(raw, asOf);
    Report report = new Report();
    report.month = month;
    report.end = end(data, month);
    JSONObject mode = ForecastReference.preference(data);
    // In day mode the cycle starts the day after the previous cycle's end.
    report.start = "day".equals(mode.optString("mode"))
        ? end(data, Engine.shift(month, -1)).plusDays(1)
        : Engine.due(month, 1);
    // Spending and incomes read the raw data; obligations read the base built from it.
    report.spending = Spending.competenceMonth(raw, month).total;
    for (JSONObject income : Engine.rows(raw, "incomes")) {
      if (!Planning.incomeOccurs(income, month))
        continue;
      Receipt receipt = new Receipt(raw, income, month, asOf);
      report.income += receipt.totalAmount;
      // Received income counts its full actual amount; anything else counts only what remains.
      if (receipt.status.equals("received"))
        report.received += receipt.totalAmount;
      else
        report.unconfirmed += receipt.remainingAmount;
    }
    String next = Engine.shift(month, 1);
    // Fetches obligations through the end of next month. Own entries match this competence month.
    // Arrears are unpaid entries of earlier months that are due before asOf and no later than the
    // cycle end.
    for (Engine.Item item : Engine.obligations(data, next, Engine.due(next, 31).plusDays(1))) {
      Entry entry = new Entry(data, item, asOf);
      if (entry.competenceMonth.equals(month)) {
        report.own.add(entry);
        report.ownPending += entry.remainingAmount;
      } else if (entry.remainingAmount > 0
          && entry.competenceMonth.compareTo(month) < 0
          && entry.dueDate.isBefore(asOf)
          && !entry.dueDate.isAfter(report.end)) {
        report.arrears.add(entry);
        report.priorOverdue += entry.remainingAmount;
      }
    }
    // A second pass over this month and next, with asOf as cutoff. It adds own entries the first
    // pass missed; the set of sourceIds keeps each one once.
    Set<String> included = new HashSet<>();
    for (Entry entry : report.own)
      included.add(entry.sourceId);
    for (String current : Arrays.asList(month, next))
      for (Engine.Item item : Engine.obligations(data, current, asOf))
        if (item.month.equals(current)) {
          Entry entry = new Entry(data, item, asOf);
          if (entry.competenceMonth.equals(month) && included.add(entry.sourceId))
            report.own.add(entry);
        }
    // Keeps own entries in due-date order for display.
    report.own.sort(Comparator.comparing(value -> value.dueDate));
    return report;
  }

  static CashPlan.Report cashPlan(JSONObject raw, LocalDate opening, LocalDate target) {
    JSONObject data = CashProjection.base(raw, opening);
    CashPlan.Report report = new CashPlan.Report();
    report.month = Engine.month(target);
    Engine.Forecast forecast = report.closing = new Engine.Forecast();
    forecast.periodStart = opening;
    forecast.liquid = 0;
    for (JSONObject account : Engine.rows(data, "accounts")) {
      long balance = account.optLong("balance");
      // Reserve accounts count in the total but not in liquid cash, which is the starting point of
      // the walk.
      forecast.total += balance;
      if (account.optBoolean("reserve"))
        forecast.reserve += balance;
      else
        forecast.liquid += balance;
    }
    forecast.opening = forecast.end = forecast.min = forecast.liquid;
    forecast.points.put(opening, forecast.liquid);
    TreeMap<LocalDate, CashPlan.Day> days = new TreeMap<>();
    for (Engine.Item item : Engine.obligations(data, report.month, target.plusDays(1))) {
      if (item.paid || item.date.isAfter(target))
        continue;
      // Unpaid items dated before opening are moved onto the opening day so they still reduce
      // cash.
      CashPlan.Day day = CashPlan.day(days, item.date.isBefore(opening) ? opening : item.date);
      day.items.add(item);
      day.payments += item.amount;
    }
    // Walks each month from the opening month through the target month; receipts are judged as of
    // the opening date.
    for (String month = Engine.month(opening); month.compareTo(report.month) <= 0; month = Engine.shift(month, 1)) {
      for (JSONObject income : Engine.rows(raw, "incomes")) {
        if (!Planning.incomeOccurs(income, month))
          continue;
        Receipt receipt = new Receipt(raw, income, month, opening);
        if (receipt.dueDate.isAfter(target))
          continue;
        if (!receipt.projected) {
          report.excludedIncome += receipt.remainingAmount;
          continue;
        }
        CashPlan.Day day = CashPlan.day(days, receipt.dueDate);
        day.incoming += receipt.remainingAmount;
        day.incomeNames.add(receipt.name);
        day.receipts.add(receipt);
      }
    }
    // The TreeMap yields days in date order, so the balance runs forward in time.
    for (CashPlan.Day day : days.values()) {
      // Cash on hand before this day's moves; e.g. opening 100, payments 150, incoming 200 closes
      // at 150 with sameDayRisk 50.
      long sameDayCash = Math.max(0, forecast.end);
      day.opening = forecast.end;
      forecast.expected += day.incoming;
      forecast.committed += day.payments;
      forecast.end += day.incoming - day.payments;
      day.closing = forecast.end;
      day.shortage = Math.max(0, -day.closing);
      // Payments not covered by the opening cash on a day that also expects income.
      day.sameDayRisk = day.incoming > 0 ? Math.max(0, day.payments - sameDayCash) : 0;
      // The first day that closes negative sets the shortfall date and amount.
      if (day.shortage > 0 && report.firstGap == null) {
        report.firstGap = day;
        forecast.shortfallDate = day.date;
        forecast.shortfall = day.shortage;
      }
      // The next day is the first day carrying an obligation; days with only income are skipped.
      if (!day.items.isEmpty() && report.next == null)
        report.next = day;
      forecast.min = Math.min(forecast.min, forecast.end);
      forecast.points.put(day.date, forecast.end);
      report.days.add(day);
    }
    forecast.monthCommitted = forecast.committed;
    forecast.points.put(target, forecast.end);
    // Every day adds the same amounts to end and to expected and committed, so both sides must
    // agree.
    if (forecast.end != forecast.liquid + forecast.expected - forecast.committed)
      throw new IllegalStateException("Confira a composição do caixa.");
    return report;
  }

  static ForecastReference.Result reference(
      JSONObject raw, String month, LocalDate asOf) {
    Report cycle = report(raw, month, asOf);
    ForecastReference.Result result = new ForecastReference.Result();
    result.mode = ForecastReference.preference(raw).optString("mode");
    result.date = cycle.end;
    // When the cycle has already ended, the projection runs from asOf to asOf, using current cash.
    if (result.date.isBefore(asOf)) {
      result.date = asOf;
      result.note = "O período escolhido já fechou. A projeção parte do caixa atual.";
    }
    result.plan = cashPlan(raw, asOf, result.date);
    result.forecast = result.plan.closing;
    result.cycle = cycle;
    for (CashPlan.Day day : result.plan.days) {
      cycle.cashReceipts.addAll(day.receipts);
      // Same-day risk is taken from the day matching the projection date, if there is one.
      if (day.date.equals(result.date))
        result.sameDayRisk = day.sameDayRisk;
    }
    for (JSONObject expense : Engine.rows(raw, "expenses"))
      if (expense.optString("date").startsWith(month)
          && expense.optBoolean("discretionary"))
        result.forecast.spent += expense.optLong("amount");
    result.forecast.spent += Planning.budget(raw, month);
    JSONObject settings = Engine.map(raw, "settings");
    result.forecast.remaining = settings.optLong("monthlyBudget") -
        result.forecast.spent;
    // Safe spend is the smaller of the budget left and the lowest projected balance minus the
    // buffer, floored at 0. Remaining 300, min 500, buffer 100 gives 300; min 150 gives 50.
    result.forecast.safe = Math.max(0, Math.min(result.forecast.remaining,
        result.forecast.min - settings.optLong("buffer")));
    result.monthly = result.forecast;
    return result;
  }
}

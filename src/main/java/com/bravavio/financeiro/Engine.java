/*
 * Computes a personal-finance picture from one JSON document holding accounts, recurring bills and
 * incomes, cards, expenses and transfers, with amounts in integer cents and months as yyyy-MM
 * text. Small helpers read the document's parts and create missing ones in place. The card
 * functions derive each invoice's month, total and open part, and obligations() lists what is due
 * up to a month. forecast() and forecastMonths() turn balances, expected incomes and unpaid
 * obligations into a dated running balance, chaining each later month from the previous month's
 * end. The simulate methods work on a deep copy, and valid() checks a whole document's shape.
 */
package com.bravavio.financeiro;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static functions; every method takes the document as a parameter and keeps
 * nothing between calls.
 */
public final class Engine {
  /**
   * Time zone used by today(), so the current date and month follow São Paulo time rather than the
   * server's default zone.
   */
  public static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
  /**
   * One dated obligation produced by obligations(): type is "bill", "invoice" or "installment", id
   * is the bill, card or plan id, month is the yyyy-MM it belongs to, and amount is in cents.
   */
  public static final class Item { public String id,name,category,type,month; public LocalDate date; public long amount; public boolean paid; public Item(String id,String name,String category,String type,String month,LocalDate date,long amount,boolean paid){this.id=id;this.name=name;this.category=category;this.type=type;this.month=month;this.date=date;this.amount=amount;this.paid=paid;}}
  /**
   * Result of one forecast month, with all money in cents: opening is the starting liquid balance,
   * end the running balance after the month's events, min the lowest point reached, and points
   * maps each event date to the running balance after it. shortfallDate and shortfall record the
   * first date the balance goes below zero and by how much.
   */
  public static final class Forecast { public long liquid,reserve,total,expected,expectedEstimated,committed,monthCommitted,carryDebt,opening,end,min,overdueIncome,inheritedUnconfirmed,spent,remaining,safe; public LocalDate shortfallDate,periodStart; public long shortfall; public SortedMap<LocalDate,Long> points=new TreeMap<>(); }

  public static LocalDate today(){return LocalDate.now(ZONE);}
  /**
   * Gives yyyy-MM text, e.g. 2024-03-15 → "2024-03"; yyyy-MM strings of four-digit years sort in
   * date order, which the month loops and TreeSets rely on.
   */
  public static String month(LocalDate d){return YearMonth.from(d).toString();}
  /**
   * Negative n moves backwards; e.g. shift("2024-12",1) → "2025-01".
   */
  public static String shift(String ym,int n){return YearMonth.parse(ym).plusMonths(n).toString();}
  /**
   * Clamps the day into the month, so due("2024-02",31) → 2024-02-29 and a day of 0 or less
   * becomes day 1; this is how "last day of month" is obtained with day 31.
   */
  public static LocalDate due(String ym,int day){YearMonth m=YearMonth.parse(ym);return m.atDay(Math.min(Math.max(1,day),m.lengthOfMonth()));}
  /**
   * Key format of the paid, received and invoicePayments maps, e.g. key("rent","2024-03") →
   * "rent:2024-03".
   */
  public static String key(String id,String ym){return id+":"+ym;}

  /**
   * Arguments alternate key, value, key, value, so an odd count leaves the last key without a
   * value and the index read fails.
   */
  public static JSONObject obj(Object... p){JSONObject o=new JSONObject();for(int i=0;i<p.length;i+=2)put(o,p[i].toString(),p[i+1]);return o;}
  /**
   * Turns the checked JSONException into an unchecked IllegalArgumentException so the static
   * helpers and lambdas need no throws clause.
   */
  public static void put(JSONObject o,String k,Object v){try{o.put(k,v);}catch(JSONException e){throw new IllegalArgumentException(e);}}
  /**
   * Get-or-create: a missing or non-array value is replaced by a new empty array stored in o, so
   * elements added to the returned array persist in the document.
   */
  public static JSONArray arr(JSONObject o,String k){JSONArray a=o.optJSONArray(k);if(a==null){a=new JSONArray();put(o,k,a);}return a;}
  /**
   * Same get-or-create rule as arr() for nested objects; note it writes into o even when the
   * caller only reads.
   */
  public static JSONObject map(JSONObject o,String k){JSONObject m=o.optJSONObject(k);if(m==null){m=new JSONObject();put(o,k,m);}return m;}
  /**
   * Elements that are not JSON objects are skipped; valid() compares this list's size with the
   * array length to reject such elements.
   */
  public static List<JSONObject> rows(JSONObject o,String k){List<JSONObject> r=new ArrayList<>();JSONArray a=arr(o,k);for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);if(x!=null)r.add(x);}return r;}
  /**
   * Linear scan returning the first row whose id matches, or null when none does.
   */
  public static JSONObject find(JSONObject o,String k,String id){for(JSONObject x:rows(o,k)){if(x.optString("id").equals(id))return x;}return null;}
  /**
   * Deep copy made by serializing and reparsing, so changes to the copy never reach the caller's
   * document.
   */
  public static JSONObject copy(JSONObject o){try{return new JSONObject(o.toString());}catch(Exception e){throw new IllegalArgumentException(e);}}
  /**
   * Accepts a comma or a dot as decimal separator and multiplies by 100; longValueExact fails when
   * a non-zero third decimal remains. Example: "12,34" → 1234, "1.505" → error. Any failure,
   * negative value or value above 100_000_000_000 cents raises the same message.
   */
  public static long cents(String text){try{long v=new BigDecimal(text.trim().replace(",",".")).movePointRight(2).longValueExact();if(v<0||v>100_000_000_000L)throw new Exception();return v;}catch(Exception e){throw new IllegalArgumentException("Informe um valor válido, com até duas casas decimais.");}}

  /**
   * Empty document at version 1: zero budget and buffer, empty collections and empty paid,
   * received and invoicePayments maps.
   */
  public static JSONObject blank(){return obj("version",1,"demo",false,"name","Marina","settings",obj("monthlyBudget",0,"buffer",0),"accounts",new JSONArray(),"cards",new JSONArray(),"bills",new JSONArray(),"incomes",new JSONArray(),"expenses",new JSONArray(),"transfers",new JSONArray(),"paid",new JSONObject(),"received",new JSONObject(),"invoicePayments",new JSONObject());}

  /**
   * Demo document relative to today: each card's base amount moves to next month once today passes
   * its due day, bills whose day is already past are marked paid for this month, and salary counts
   * as received after day 10.
   */
  public static JSONObject example(LocalDate today){JSONObject o=blank();put(o,"demo",true);put(o,"settings",obj("monthlyBudget",180000,"buffer",30000));String cur=month(today);arr(o,"accounts").put(obj("id","nubank","name","Nubank","balance",284050,"reserve",false));arr(o,"accounts").put(obj("id","itau","name","Itaú","balance",132000,"reserve",false));arr(o,"accounts").put(obj("id","reserve","name","Reserva de emergência","balance",850000,"reserve",true));arr(o,"cards").put(obj("id","nu","name","Nubank","last4","4321","limit",600000,"baseAmount",78590,"baseMonth",today.getDayOfMonth()>2?shift(cur,1):cur,"closingDay",24,"dueDay",2));arr(o,"cards").put(obj("id","inter","name","Inter","last4","9087","limit",400000,"baseAmount",34990,"baseMonth",today.getDayOfMonth()>5?shift(cur,1):cur,"closingDay",27,"dueDay",5));String[]ids={"rent","college","internet","energy","gym"},names={"Aluguel","Faculdade","Internet","Energia elétrica","Academia"},cats={"Moradia","Educação","Casa e serviços","Casa e serviços","Saúde"};int[]v={125000,68000,9990,14860,11990},d={10,12,28,29,30};for(int i=0;i<5;i++){arr(o,"bills").put(obj("id",ids[i],"name",names[i],"amount",v[i],"day",d[i],"category",cats[i],"recurring",true,"startMonth",cur));if(d[i]<today.getDayOfMonth())put(map(o,"paid"),key(ids[i],cur),true);}arr(o,"incomes").put(obj("id","salary","name","Renda mensal","amount",500000,"day",10,"startMonth",cur));if(today.getDayOfMonth()>10)put(map(o,"received"),key("salary",cur),true);arr(o,"expenses").put(obj("id","e1","name","Mercado da semana","amount",28640,"date",due(cur,Math.min(20,today.getDayOfMonth())).toString(),"category","Alimentação","accountId","nubank","discretionary",true));arr(o,"expenses").put(obj("id","e2","name","Restaurante","amount",15600,"date",today.toString(),"category","Lazer","accountId","itau","discretionary",true));arr(o,"expenses").put(obj("id","e3","name","Combustível","amount",9000,"date",today.toString(),"category","Transporte","accountId","itau","discretionary",true));arr(o,"expenses").put(obj("id","e4","name","Compras do mês","amount",28400,"date",today.toString(),"category","Compras","cardId","nu","discretionary",true));return o;}

  /**
   * A purchase after the closing day belongs to the next cycle; when the due day is not after the
   * closing day, payment falls in the following month. Example: closing 24, due 2, purchase on 25
   * March → April cycle → due month May; purchase on 10 March → April.
   */
  public static String invoiceMonth(JSONObject card,LocalDate purchase){String ym=month(purchase);if(purchase.isAfter(due(ym,card.optInt("closingDay"))))ym=shift(ym,1);return card.optInt("dueDay")<=card.optInt("closingDay")?shift(ym,1):ym;}
  /**
   * A bank-supplied due date from bankAutomation.invoices["cardId:ym"] is used only when it is not
   * marked estimated, yields a date, and falls inside ym; otherwise the card's due day in ym is
   * used.
   */
  public static LocalDate invoiceDue(JSONObject data,JSONObject card,String ym){JSONObject a=data.optJSONObject("bankAutomation");JSONObject invoices=a==null?null:a.optJSONObject("invoices");JSONObject invoice=invoices==null?null:invoices.optJSONObject(key(card.optString("id"),ym));LocalDate bank=invoice==null||invoice.optBoolean("estimated")?null:BankIntegration.date(invoice.optString("dueDate"));return bank!=null&&month(bank).equals(ym)?bank:due(ym,card.optInt("dueDay"));}
  /**
   * An explicit bankInvoiceMonth on the expense overrides the month computed from its date.
   */
  public static String expenseMonth(JSONObject card,JSONObject expense){return expense.has("bankInvoiceMonth")?expense.optString("bankInvoiceMonth"):invoiceMonth(card,LocalDate.parse(expense.optString("date")));}
  /**
   * Adds the bank adjustment for this card and month to the computed total, floored at zero.
   */
  public static long invoice(JSONObject data,JSONObject card,String ym){return Math.max(0,rawInvoice(data,card,ym)+BankIntegration.adjustment(data,card.optString("id"),ym));}
  /**
   * Sums the base amount (only in baseMonth), planned installment extras, the card's expenses
   * whose invoice month is ym except analyticsOnly ones, and transfers charged to the card with
   * dueMonth ym.
   */
  public static long rawInvoice(JSONObject data,JSONObject card,String ym){long total=(card.optString("baseMonth").equals(ym)?card.optLong("baseAmount"):0)+Planning.invoiceExtra(data,card.optString("id"),ym);for(JSONObject e:rows(data,"expenses"))if(!e.optBoolean("analyticsOnly")&&e.optString("cardId").equals(card.optString("id"))&&expenseMonth(card,e).equals(ym))total+=e.optLong("amount");for(JSONObject t:rows(data,"transfers"))if(t.optString("cardId").equals(card.optString("id"))&&t.optString("dueMonth").equals(ym))total+=t.optLong("amount");return total;}
  /**
   * Open part of an invoice: total minus recorded payments, never below zero, so overpayment reads
   * as fully paid.
   */
  public static long pending(JSONObject data,JSONObject card,String ym){return Math.max(0,invoice(data,card,ym)-map(data,"invoicePayments").optLong(key(card.optString("id"),ym)));}
  /**
   * Every month that can carry an invoice for this card: base month, planned months, months in
   * invoiceAdjustments keys prefixed "cardId:", the invoice month of each card expense (including
   * analyticsOnly ones) and each transfer's dueMonth.
   */
  public static SortedSet<String> cardMonths(JSONObject data,JSONObject card){SortedSet<String> months=new TreeSet<>();months.add(card.optString("baseMonth"));months.addAll(Planning.cardMonths(data,card.optString("id")));JSONObject adjustments=data.optJSONObject("invoiceAdjustments");if(adjustments!=null){Iterator<String> keys=adjustments.keys();while(keys.hasNext()){String key=keys.next();if(key.startsWith(card.optString("id")+":"))months.add(key.substring(key.lastIndexOf(':')+1));}}for(JSONObject expense:rows(data,"expenses"))if(expense.optString("cardId").equals(card.optString("id")))months.add(expenseMonth(card,expense));for(JSONObject transfer:rows(data,"transfers"))if(transfer.optString("cardId").equals(card.optString("id")))months.add(transfer.optString("dueMonth"));return months;}
  /**
   * Credit in use: for each invoice month, the open amount minus that month's autoExpected
   * expenses, floored at zero per month. Example: pending 50000 with 20000 autoExpected → 30000
   * counted; a month where known exceeds pending adds 0 and does not reduce other months.
   */
  public static long used(JSONObject data,JSONObject card){long total=0;for(String ym:cardMonths(data,card)){long known=0;for(JSONObject e:rows(data,"expenses"))if(e.optBoolean("autoExpected")&&e.optString("cardId").equals(card.optString("id"))&&expenseMonth(card,e).equals(ym))known+=e.optLong("amount");total+=Math.max(0,pending(data,card,ym)-known);}return total;}

  /**
   * Collects bills, card invoices and non-card installments up to currentMonth. A current-month
   * item is always included, paid or not; an earlier one only while unpaid and due before today.
   * Non-recurring bills occur only in startMonth. Invoices with a zero total, or earlier ones with
   * nothing open, are skipped; a fully paid invoice is listed at its full value. The result is
   * sorted by date, and ties keep the bills, cards, installments order.
   */
  public static List<Item> obligations(JSONObject data,String currentMonth,LocalDate today){List<Item>items=new ArrayList<>();for(JSONObject b:rows(data,"bills")){String start=b.optString("startMonth");for(String ym=start;ym.compareTo(currentMonth)<=0;ym=shift(ym,1)){if(!b.optBoolean("recurring")&&!ym.equals(start))continue;boolean paid=map(data,"paid").optBoolean(key(b.optString("id"),ym));LocalDate date=due(ym,b.optInt("day"));if(ym.equals(currentMonth)||!paid&&date.isBefore(today))items.add(new Item(b.optString("id"),b.optString("name"),b.optString("category"),"bill",ym,date,b.optLong("amount"),paid));}}for(JSONObject c:rows(data,"cards")){SortedSet<String>months=cardMonths(data,c);months.add(currentMonth);for(String ym:months){LocalDate date=invoiceDue(data,c,ym);if(ym.equals(currentMonth)||date.isBefore(today)){long value=invoice(data,c,ym),open=pending(data,c,ym);if(value==0||!ym.equals(currentMonth)&&open==0)continue;items.add(new Item(c.optString("id"),"Fatura "+c.optString("name"),"Cartão de crédito","invoice",ym,date,open==0?value:open,open==0));}}}for(JSONObject plan:Planning.plans(data))if(!plan.has("cardId"))for(int n=0;n<Planning.count(plan);n++){String ym=Planning.month(plan,n);if(ym.compareTo(currentMonth)<=0){LocalDate date=due(ym,plan.optInt("day"));boolean paid=Planning.paid(data,plan,ym);if(ym.equals(currentMonth)||!paid&&date.isBefore(today))items.add(new Item(plan.optString("id"),plan.optString("name")+" · "+(plan.optInt("paidCount")+n+1)+"/"+plan.optInt("totalCount"),plan.optString("category"),"installment",ym,date,Planning.amount(plan,n),paid));}}items.sort((a,b)->a.date.compareTo(b.date));return items;}

  /**
   * Shorthand that counts estimated incomes.
   */
  public static Forecast forecast(JSONObject data,String currentMonth,LocalDate today){return forecast(data,currentMonth,today,true);} 
/**
 * The base month is focusMonth capped at today's month; it gets the full legacy forecast, and each
 * later month up to focusMonth is chained through futureMonth. Example: today 2024-03-15, focus
 * 2024-05 → legacy for March, then April and May built from it.
 */
public static Forecast forecast(JSONObject data, String focusMonth, LocalDate today, boolean includeEstimatedIncome) { String realToday = month(today); String currentMonth = focusMonth.compareTo(realToday) <= 0 ? focusMonth : realToday; Forecast forecast = legacyForecast(data, currentMonth, today, includeEstimatedIncome); forecast.opening = forecast.liquid; forecast.monthCommitted = forecast.committed; forecast.periodStart = today; for (String next = shift(currentMonth, 1); next.compareTo(focusMonth) <= 0; next = shift(next, 1)) { forecast = futureMonth(data, next, today, includeEstimatedIncome, forecast); } return forecast; }
/**
 * Returns count consecutive months starting with today's, each built from the previous element, so
 * element k opens with element k-1's end; count must be 1 to 150.
 */
public static List<Forecast> forecastMonths(JSONObject data, int count, LocalDate today, boolean includeEstimatedIncome) { if (count < 1 || count > 150) throw new IllegalArgumentException("Escolha até 150 meses."); List<Forecast> result = new ArrayList<>(); String first = month(today); Forecast current = forecast(data, first, today, includeEstimatedIncome); result.add(current); for (int offset = 1; offset < count; offset++) { current = futureMonth(data, shift(first, offset), today, includeEstimatedIncome, current); result.add(current); } return result; }
/**
 * Opens at the previous end; a negative opening becomes carryDebt, booked as an event on day 1
 * while the running balance starts at zero, so it is counted once. Example: previous end -20000 →
 * start 0, day 1 → -20000, shortfall 20000 on day 1. Only unpaid obligations of this month and
 * unreceived incomes become events; same-day amounts are netted before min is checked. safe =
 * max(0, min(remaining, min − buffer)), e.g. remaining 50000, min 120000, buffer 30000 → 50000.
 */
private static Forecast futureMonth(JSONObject data, String month, LocalDate today, boolean includeEstimatedIncome, Forecast previous) { Forecast current = new Forecast(); current.liquid = previous.liquid; current.reserve = previous.reserve; current.total = previous.total; current.opening = previous.end; current.carryDebt = Math.max(0, -current.opening); current.inheritedUnconfirmed = previous.inheritedUnconfirmed + previous.overdueIncome; current.periodStart = due(month, 1); TreeMap<LocalDate, Long> events = new TreeMap<>(); if (current.carryDebt > 0) events.put(current.periodStart, -current.carryDebt); for (JSONObject income : rows(data, "incomes")) if (Planning.incomeOccurs(income, month) && (includeEstimatedIncome || !income.optBoolean("estimated")) && !map(data, "received").optBoolean(key(income.optString("id"), month))) { long amount = income.optLong("amount"); LocalDate date = due(month, income.optInt("day")); events.put(date, events.getOrDefault(date, 0L) + amount); current.expected += amount; if (income.optBoolean("estimated")) current.expectedEstimated += amount; } for (Item item : obligations(data, month, today)) if (!item.paid && item.month.equals(month)) { current.monthCommitted += item.amount; events.put(item.date, events.getOrDefault(item.date, 0L) - item.amount); } current.committed = current.monthCommitted + current.carryDebt; long running = Math.max(0, current.opening); current.min = running; current.points.put(current.periodStart, running); for (Map.Entry<LocalDate, Long> event : events.entrySet()) { running += event.getValue(); if (running < current.min) current.min = running; if (running < 0 && current.shortfallDate == null) { current.shortfallDate = event.getKey(); current.shortfall = -running; } current.points.put(event.getKey(), running); } current.end = running; current.points.put(due(month, 31), running); for (JSONObject expense : rows(data, "expenses")) if (expense.optString("date").startsWith(month) && expense.optBoolean("discretionary")) current.spent += expense.optLong("amount"); current.spent += Planning.budget(data, month); current.remaining = map(data, "settings").optLong("monthlyBudget") - current.spent; current.safe = Math.max(0, Math.min(current.remaining, current.min - map(data, "settings").optLong("buffer"))); return current; }
// Overdue incomes and obligations are moved to the start of the period; overdue income is kept out of the minimum balance.
private static Forecast legacyForecast(JSONObject data,String currentMonth,LocalDate today,boolean includeEstimatedIncome){LocalDate periodStart=today;Forecast f=new Forecast();for(JSONObject a:rows(data,"accounts")){f.total+=a.optLong("balance");if(a.optBoolean("reserve"))f.reserve+=a.optLong("balance");else f.liquid+=a.optLong("balance");}LocalDate monthEnd=due(currentMonth,31);TreeMap<LocalDate,Long>events=new TreeMap<>();for(JSONObject inc:rows(data,"incomes"))for(String ym=month(today);ym.compareTo(currentMonth)<=0;ym=shift(ym,1))if(Planning.incomeOccurs(inc,ym)&&(includeEstimatedIncome||!inc.optBoolean("estimated")))if(!map(data,"received").optBoolean(key(inc.optString("id"),ym))){LocalDate d=due(ym,inc.optInt("day"));if(d.isBefore(today)){f.overdueIncome+=inc.optLong("amount");d=periodStart;}events.put(d,events.getOrDefault(d,0L)+inc.optLong("amount"));if(ym.equals(currentMonth)){f.expected+=inc.optLong("amount");if(inc.optBoolean("estimated"))f.expectedEstimated+=inc.optLong("amount");}}for(Item i:obligations(data,currentMonth,today)){if(i.paid||i.month.compareTo(currentMonth)>0)continue;LocalDate d=i.date.isBefore(today)?periodStart:i.date;events.put(d,events.getOrDefault(d,0L)-i.amount);if(i.month.equals(currentMonth)||(currentMonth.equals(month(today))&&i.date.isBefore(today)))f.committed+=i.amount;}long running=f.liquid;f.min=running;f.points.put(today,running);for(Map.Entry<LocalDate,Long>entry:events.entrySet()){if(entry.getKey().isAfter(monthEnd))continue;running+=entry.getValue();long adjusted=running-f.overdueIncome;f.min=Math.min(f.min,adjusted);if(adjusted<0&&f.shortfallDate==null){f.shortfallDate=entry.getKey();f.shortfall=-adjusted;}f.points.put(entry.getKey(),running);}f.end=running;f.points.put(monthEnd,running);for(JSONObject e:rows(data,"expenses"))if(e.optString("date").startsWith(currentMonth)&&e.optBoolean("discretionary"))f.spent+=e.optLong("amount");f.spent+=Planning.budget(data,currentMonth);f.remaining=map(data,"settings").optLong("monthlyBudget")-f.spent;f.safe=Math.max(0,Math.min(f.remaining,f.min-map(data,"settings").optLong("buffer")));return f;}
  // Card fees are given in basis points and rounded to the nearest cent.
  public static JSONObject simulatePurchase(JSONObject data,long value,boolean credit,String targetId,long cardFeeBps,LocalDate today){JSONObject next=copy(data);long finalValue=value+((value*cardFeeBps+5000)/10_000);JSONObject expense=obj("id",UUID.randomUUID().toString(),"name","Simulação","category","Compras","date",today.toString(),"amount",credit?finalValue:value,"discretionary",true);String link;if(credit){JSONObject card=find(next,"cards",targetId);if(card==null)throw new IllegalArgumentException("Selecione um cartão.");if(finalValue>card.optLong("limit")-used(next,card))throw new IllegalArgumentException("O valor ultrapassa o limite livre do cartão.");link="cardId";}else{JSONObject account=find(next,"accounts",targetId);if(account==null)throw new IllegalArgumentException("Selecione uma conta.");put(account,"balance",account.optLong("balance")-value);link="accountId";}put(expense,link,targetId);arr(next,"expenses").put(expense);return next;}
  /**
   * Works on a copy: the fee is added with half-up rounding in cents (10000 at 299 bps → 10299)
   * and must fit in the card's free limit. The source is settled for item.amount only, as an
   * invoice payment or a paid flag, while the full value with fee becomes a transfer charged to
   * the card's invoice for a purchase made today.
   */
  public static JSONObject simulateTransfer(JSONObject data,Item item,String cardId,long cardFeeBps,LocalDate today){JSONObject next=copy(data);JSONObject card=find(next,"cards",cardId);if(card==null)throw new IllegalArgumentException("Cadastre e selecione um cartão.");if(item.type.equals("invoice")&&item.id.equals(cardId))throw new IllegalArgumentException("Escolha um cartão diferente da fatura de origem.");long finalValue=item.amount+((item.amount*cardFeeBps+5000)/10_000);if(finalValue>card.optLong("limit")-used(next,card))throw new IllegalArgumentException("O valor e a taxa ultrapassam o limite livre.");if(item.type.equals("invoice")){String k=key(item.id,item.month);put(map(next,"invoicePayments"),k,map(next,"invoicePayments").optLong(k)+item.amount);}else put(map(next,"paid"),Planning.paidKey(item),true);arr(next,"transfers").put(obj("id",UUID.randomUUID().toString(),"cardId",cardId,"dueMonth",invoiceMonth(card,today),"amount",finalValue));return next;}
  /**
   * Walks backwards so removing an element does not shift indexes still to be visited; every row
   * with the id is removed.
   */
  public static void remove(JSONObject d,String k,String id){JSONArray a=arr(d,k);for(int i=a.length()-1;i>=0;i--)if(a.optJSONObject(i).optString("id").equals(id))a.remove(i);}

  /**
   * Money rule: a non-negative whole number up to 1e11 cents, the same ceiling cents() enforces.
   */
  private static boolean money(Object v){return v instanceof Number&&((Number)v).doubleValue()>=0&&((Number)v).doubleValue()<=1e11&&((Number)v).doubleValue()==Math.rint(((Number)v).doubleValue());}
  /**
   * Ids are 1 to 119 letters, digits, '_' or '-', and the three listed names are refused.
   */
  private static boolean id(String id){return id.matches("[A-Za-z0-9_-]{1,119}")&&!Arrays.asList("__proto__","constructor","prototype").contains(id);}
  /**
   * Accepts years 2020 to 2100 only, and the parsed month must print back as the exact input text.
   */
  private static boolean validMonth(String ym){try{YearMonth parsed=YearMonth.parse(ym);return parsed.getYear()>=2020&&parsed.getYear()<=2100&&parsed.toString().equals(ym);}catch(Exception e){return false;}}
  /**
   * Any exception, such as an unparseable expense date, makes the document invalid. Because map()
   * creates a missing settings object, validation can add an empty one to d.
   */
  public static boolean valid(JSONObject d){try{if(!FinancialCycle.validDates(d,"paymentDates")||!FinancialCycle.validDates(d,"receiptDates"))return false;if(map(d,"settings").has("dashboardLayouts")&&!DashboardLayout.valid(map(d,"settings").opt("dashboardLayouts")))return false;
  // forecastReference is checked only when present.
  if(map(d,"settings").has("forecastReference")&&!ForecastReference.valid(map(d,"settings").opt("forecastReference")))return false;
  // Each collection holds at most 10000 objects with unique valid ids; accounts at version 3 or
  // later may have negative whole balances within ±1e11. Expenses carrying cash fields must not
  // use a card, and each expense must link an existing card or account. Map keys must be
  // "id:yyyy-MM": invoicePayments values must be money, the others booleans.
  if(!((d.optInt("version")==1||d.optInt("version")==2||d.optInt("version")==3||d.optInt("version")==4)&&d.opt("demo")instanceof Boolean&&d.opt("name")instanceof String&&d.optString("name").length()<=200&&money(map(d,"settings").opt("monthlyBudget"))&&money(map(d,"settings").opt("buffer"))))return false;for(String k:Arrays.asList("accounts","cards","bills","incomes","expenses","transfers")){if(!(d.opt(k)instanceof JSONArray&&arr(d,k).length()<=10_000))return false;Set<String>ids=new HashSet<>();for(JSONObject o:rows(d,k)){if(!id(o.optString("id"))||!ids.add(o.optString("id")))return false;if(!k.equals("transfers")&&(o.optString("name").isEmpty()||o.optString("name").length()>200))return false;String amount=k.equals("accounts")?"balance":k.equals("cards")?"limit":"amount";if(k.equals("accounts")&&d.optInt("version")>=3){if(!(o.opt("balance")instanceof Number)||Math.abs(o.optDouble("balance"))>1e11||o.optDouble("balance")!=Math.rint(o.optDouble("balance")))return false;}else if(!money(o.opt(amount)))return false;if(k.equals("accounts")&&!(o.opt("reserve")instanceof Boolean))return false;if(k.equals("cards")&&(!money(o.opt("baseAmount"))||!validMonth(o.optString("baseMonth"))||!o.optString("last4").matches("[0-9]{0,4}")||o.optInt("closingDay")<1||o.optInt("closingDay")>31||o.optInt("dueDay")<1||o.optInt("dueDay")>31))return false;if(k.equals("bills")||k.equals("incomes"))if(!(validMonth(o.optString("startMonth"))&&o.optInt("day")>=1&&o.optInt("day")<=31))return false;if(k.equals("bills")&&!(o.opt("recurring")instanceof Boolean))return false;if(k.equals("expenses")){if(o.has("cashBeforeCents")||o.has("cashRecordedAt")){Object recordedAt=o.opt("cashRecordedAt");if(o.has("cardId")||!money(o.opt("cashBeforeCents"))||!(recordedAt instanceof Number)||!Double.isFinite(((Number)recordedAt).doubleValue())||((Number)recordedAt).doubleValue()!=Math.rint(((Number)recordedAt).doubleValue())||((Number)recordedAt).longValue()<=0||((Number)recordedAt).longValue()>4_102_444_800_000L)return false;}if(!(o.opt("discretionary")instanceof Boolean)||(o.has("cashIncluded")&&!(o.opt("cashIncluded")instanceof Boolean))||LocalDate.parse(o.optString("date"))==null||(o.has("cardId")?find(d,"cards",o.optString("cardId")):find(d,"accounts",o.optString("accountId")))==null)return false;}if(k.equals("transfers")&&(!validMonth(o.optString("dueMonth"))||find(d,"cards",o.optString("cardId"))==null))return false;}if(rows(d,k).size()!=arr(d,k).length())return false;}for(String m:Arrays.asList("paid","received","invoicePayments")){if(!(d.opt(m)instanceof JSONObject&&map(d,m).length()<=50_000))return false;Iterator<String>keys=map(d,m).keys();while(keys.hasNext()){String entry=keys.next();Object value=map(d,m).opt(entry);if(!entry.matches("[A-Za-z0-9_-]+:[0-9]{4}-(0[1-9]|1[0-2])")||(m.equals("invoicePayments")?!money(value):!(value instanceof Boolean)))return false;}}return(!map(d,"settings").has("goalEnabled")||map(d,"settings").opt("goalEnabled")instanceof Boolean)&&Planning.valid(d)&&BankIntegration.valid(d)&&FinancialHealth.validProfile(d)&&BankAutomation.valid(d)&&Onboarding.validProfile(d);}catch(Exception e){return false;}}
}

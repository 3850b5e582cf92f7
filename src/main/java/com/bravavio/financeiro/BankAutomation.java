/*
 * Turns a bank snapshot (banks holding accounts, which hold transactions and bills) into changes
 * on a local finance state kept as JSON. associate links each fresh BRL remote account or card to
 * one local record, creating the record when no candidate exists. organize then walks the linked
 * accounts and records one decision per transaction: a transfer, an existing expense, a bill, an
 * income, or a newly imported expense. It also writes card invoice totals, detects monthly
 * subscriptions and finally calls schedule, which rebuilds future bills and expected card expenses
 * from active subscriptions. associate, organize and changeSubscription all check the finished
 * state with Engine.valid and throw IllegalArgumentException rather than return a state that
 * fails. Their bookkeeping lives in the "bankAutomation" map: the last processed source stamp per
 * account, invoice notices with digests, and subscriptions.
 */
package com.bravavio.financeiro;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class BankAutomation {
    /**
     * Accumulator passed through organize and its helpers; the counters feed info(), and state is
     * reassigned whenever a whole-state call such as correctInvoice or resolve returns a new
     * object, so helpers must read result.state again after such calls instead of holding an
     * earlier reference.
     */
    public static final class Result {
        public int associated;
        public int imported;
        public int matched;
        public int subscriptions;
        public int review;
        public int invoices;
        public JSONObject state;
        /**
         * Keys of the form cardId:month for invoice notices written during this run; organize
         * recomputes their digests after schedule has rebuilt the expected expenses, so the stored
         * digest matches the final state.
         */
        final Set<String> updatedInvoices = new HashSet<>();
        Result(JSONObject state){this.state=Engine.copy(state);}
        /**
         * Reports only the counters, without the state, for display to the caller.
         */
        public JSONObject info(){return Engine.obj("associated",associated,"imported",imported,"matched",matched,
                "subscriptions",subscriptions,"review",review,"invoices",invoices);}
    }

    /**
     * The automation region inside the state; upgrade creates its containers and valid enforces
     * their shape and limits.
     */
    static JSONObject meta(JSONObject state){return Engine.map(state,"bankAutomation");}
    /**
     * BankIntegration's upgrade runs first, then the state is marked version 4 and the region
     * version 1 with its subscriptions list, invoices map and sources map present; valid rejects a
     * version-4 state whose region lacks any of these, so every entry point that writes state
     * calls this first.
     */
    static void upgrade(JSONObject state){
        BankIntegration.upgrade(state); Engine.put(state,"version",4);
        JSONObject m=meta(state);
        Engine.put(m,"version",1);Engine.arr(m,"subscriptions");Engine.map(m,"invoices");Engine.map(m,"sources");
    }

    /**
     * Receives the remote bank object and accepts it only when its sourceUpdatedAt gives a
     * non-negative stamp that is no later than now plus CLOCK_MARGIN and no older than MAX_AGE;
     * stale or unparsable sources are skipped entirely by associate and organize.
     */
    static boolean fresh(JSONObject card,long now){
        long updated=BankCashSync.stamp(card.optString("sourceUpdatedAt"));
        return updated>=0&&updated<=now+BankCashSync.CLOCK_MARGIN&&now-updated<=BankCashSync.MAX_AGE;
    }
    /**
     * Reads the first ten characters as an ISO date, so a full timestamp keeps only its date part;
     * a string shorter than ten characters, a null or an invalid date throws inside and yields
     * null.
     */
    static LocalDate calendar(String value){try{return LocalDate.parse(value.substring(0,10));}catch(Exception ignored){return null;}}
    /**
     * True only for a finite, whole, non-negative Number up to 1e11, i.e. a cent amount: 1999
     * passes, 19.99 and -5 fail, and a numeric string fails because it is not a Number.
     */
    static boolean money(Object value){return value instanceof Number&&Double.isFinite(((Number)value).doubleValue())&&((Number)value).doubleValue()==Math.rint(((Number)value).doubleValue())&&((Number)value).doubleValue()>=0&&((Number)value).doubleValue()<=1e11;}
    /**
     * The fetchedAt field is dropped before hashing, so two fetches of identical bank data produce
     * the same key.
     */
    public static String snapshotKey(JSONObject snapshot){JSONObject copy=Engine.copy(snapshot);copy.remove("fetchedAt");return UndoEngine.digest(copy);}
    /**
     * Normalises through BankClassifier, then collapses any result containing a token from the
     * fixed list to that token, checked in list order, with one alias mapped to another; differing
     * descriptors for the same service therefore group under one merchant.
     */
    static String merchant(String description){
        String value=BankClassifier.merchant(description);
        for(String brand:Arrays.asList("spotify","netflix","chatgpt","openai","youtube","disney","globoplay","paramount","deezer","icloud","adobe","canva"))if(value.contains(brand))return brand.equals("openai")?"chatgpt":brand;
        return value;
    }
    /**
     * Both merchant names must be at least four characters and either equal or one containing the
     * other; a three-character name never matches anything, which keeps short generic tokens from
     * pairing unrelated items.
     */
    static boolean sameName(String left,String right){
        String a=merchant(left),b=merchant(right);
        return a.length()>=4&&b.length()>=4&&(a.equals(b)||a.contains(b)||b.contains(a));
    }
    /**
     * Stores the outcome under bankDecisions, keyed by the transaction key, together with the
     * transaction fingerprint; organize later skips any transaction with an entry and sends it to
     * review if the fingerprint no longer matches.
     */
    static void decision(JSONObject state,String bank,JSONObject account,JSONObject transaction,String action,String id,String month){
        Engine.put(Engine.map(state,"bankDecisions"),BankIntegration.transactionKey(bank,account,transaction),
                Engine.obj("fingerprint",BankIntegration.fingerprint(transaction),"action",action,"target",id,"month",month));
    }

    /**
     * Links unlinked remote accounts to local accounts or cards, creating local records where no
     * candidate exists; ambiguous or incomplete cases only increment review and leave the account
     * unlinked.
     */
    public static Result associate(JSONObject input,JSONObject snapshot,long now){
        Result result=new Result(input);upgrade(result.state);
        for(JSONObject remote:Engine.rows(snapshot,"banks")){
            for(JSONObject account:Engine.rows(remote,"accounts")){
                String remoteKind=account.optString("type");String bank=remote.optString("id");
                // Accounts whose key is set to true in settings.masterExcludedAccounts are never
                // linked.
                JSONObject ignored=Engine.map(result.state,"settings").optJSONObject("masterExcludedAccounts");
                // Skips excluded accounts, stale banks, non-BRL currencies, types other than BANK
                // and CREDIT, and accounts that already have a link, so a repeated call does not
                // link the same account twice.
                if((ignored!=null&&ignored.optBoolean(BankIntegration.accountKey(bank,account)))||
                    !fresh(remote,now)||!account.optString("currency").equals("BRL")||
                    !Arrays.asList("BANK","CREDIT").contains(remoteKind)||
                    BankIntegration.link(result.state,bank,account)!=null)continue;
                String kind=remoteKind.equals("BANK")?"accounts":"cards";
                // Any bank id other than the first literal maps to the second name; this name is
                // what must appear inside a folded local name for that local record to count as a
                // candidate.
                String bankName=bank.equals("itau")?"itau":"nubank";
                boolean savings=account.optString("subtype").equals("SAVINGS_ACCOUNT");
                List<JSONObject> candidates=new ArrayList<>();
                int sameTypeAccounts=0;
                // Counts same-type remote accounts in this bank so that a single local candidate
                // is not claimed when more than one remote account could be its match.
                for(JSONObject peer:Engine.rows(remote,"accounts"))if(peer.optString("type").equals(remoteKind))sameTypeAccounts++;
                for(JSONObject local:Engine.rows(result.state,kind)){
                    // A local row qualifies when it is not yet linked for this kind and its folded
                    // name contains the bank name; for BANK accounts its reserve flag must also
                    // equal the savings subtype, while cards skip that check.
                    if(!BankIntegration.linked(result.state,remoteKind,local.optString("id"))&&
                        PurchaseEngine.fold(local.optString("name")).contains(bankName)&&
                        (!remoteKind.equals("BANK")||local.optBoolean("reserve")==savings))candidates.add(local);
                }
                // Continues only with zero candidates, or with one candidate when this is the only
                // remote account of its type; two candidates, or one candidate with two remote
                // checking accounts, both go to review.
                if(!(candidates.size()<=1&&(candidates.size()!=1||sameTypeAccounts<=1))){result.review++;continue;}
                JSONObject target=candidates.isEmpty()?null:candidates.get(0);
                // Bank accounts need a whole, finite balanceCents within ±1e11; unlike money(),
                // negative balances are allowed here.
                if(remoteKind.equals("BANK")&&(!(account.opt("balanceCents") instanceof Number)||
                        !Double.isFinite(account.optDouble("balanceCents"))||account.optDouble("balanceCents")!=Math.rint(account.optDouble("balanceCents"))||
                        Math.abs(account.optDouble("balanceCents"))>1e11)){result.review++;continue;}
                if(target==null){
                    // The id comes from the account key, so the same remote account yields the
                    // same local id on every run.
                    String id="auto_"+BankIntegration.accountKey(bank,account).substring(0,32);
                    String name=PurchaseEngine.bankName(bank)+" · "+account.optString("name","Conta");
                    if(name.length()>200)name=name.substring(0,200);
                    // A created bank account starts at balance 0 with reserve taken from the
                    // savings subtype.
                    if(remoteKind.equals("BANK"))target=Engine.obj("id",id,"name",name,"balance",0,"reserve",savings);
                    else{
                        JSONObject credit=account.optJSONObject("credit");
                        // Cycle dates come from the credit block; if either is missing, the first
                        // listed bill with both dates and a due date not before today in
                        // Engine.ZONE supplies both together.
                        LocalDate due=credit==null?null:calendar(credit.optString("dueDate"));
                        LocalDate close=credit==null?null:calendar(credit.optString("closeDate"));
                        if(due==null||close==null)for(JSONObject bill:Engine.rows(account,"bills")){
                            LocalDate value=calendar(bill.optString("dueDate"));
                            LocalDate closing=calendar(bill.optString("closeDate"));
                            if(value!=null&&closing!=null&&!value.isBefore(Instant.ofEpochMilli(now).atZone(Engine.ZONE).toLocalDate())){
                                due=value;close=closing;break;}
                        }
                        // Without a closing and due date no card cycle can be set, so the card is
                        // neither created nor linked.
                        if(due==null||close==null){result.review++;continue;}
                        int day=close.getDayOfMonth();
                        // The limit is kept only when limitCents passes money(), otherwise 0;
                        // closingDay comes from the close date, while dueDay and baseMonth come
                        // from the due date.
                        target=Engine.obj("id",id,"name",name,"last4","","limit",credit!=null&&money(credit.opt("limitCents"))?credit.optLong("limitCents"):0,
                                "baseAmount",0,"baseMonth",Engine.month(due),"closingDay",day,"dueDay",due.getDayOfMonth(),
                                "autoCreated",true,"estimatedCycle",close==null);
                    }
                    // Only newly created records are appended; a single existing candidate is
                    // linked in place.
                    Engine.arr(result.state,kind).put(target);
                }
                String remoteId=BankIntegration.accountKey(bank,account);
                // The link records the remote key, local id and a hash signature; bank links carry
                // the epoch as sourceAt, so any real later stamp counts as newer, while card links
                // take the bank's sourceUpdatedAt.
                Engine.arr(result.state,"bankLinks").put(Engine.obj("id",remoteId,"bank",bank,"kind",remoteKind,"localId",target.optString("id"),
                        "signature",PurchaseEngine.hash("associated|"+remoteId+"|"+target.optString("id")),
                        "sourceAt",remoteKind.equals("BANK")?"1970-01-01T00:00:00Z":remote.optString("sourceUpdatedAt"),
                        "fetchedAt",snapshot.optString("fetchedAt")));
                result.associated++;
            }
        }
        // The caller gets either a state that passes Engine.valid or an exception, never a partly
        // linked state that fails the check.
        if(!Engine.valid(result.state))throw new IllegalArgumentException("Não foi possível organizar os cadastros bancários.");
        return result;
    }

    /**
     * The invoice month comes from the bill named by billId when that bill exists in the account
     * with a parseable due date; otherwise Engine.invoiceMonth derives it from the local card and
     * the transaction date.
     */
    static String cycle(JSONObject card,JSONObject account,JSONObject transaction){
        String bill=transaction.optString("billId");
        if(!bill.isEmpty())for(JSONObject item:Engine.rows(account,"bills"))
            if(bill.equals(item.optString("id"))&&calendar(item.optString("dueDate"))!=null)
                return Engine.month(calendar(item.optString("dueDate")));
        return Engine.invoiceMonth(card,BankIntegration.date(transaction.optString("date")));
    }
    /**
     * Matches folded descriptions naming an invoice payment, a received payment, money added, or
     * an investment application, redemption or investment; such movements are recorded as
     * transfers and never imported as spending.
     */
    static boolean transfer(JSONObject transaction){
        return PurchaseEngine.fold(transaction.optString("description")).matches(".*\\b(pagamento (de )?fatura|pagamento recebido|valor adicionado|aplicacao|resgate|investimento)\\b.*");
    }

    /**
     * Hashes the raw invoice, the adjustment and the recorded payment for one card month; a stored
     * notice keeps this digest, so a later run can see whether anything behind that invoice
     * changed since automation last wrote it.
     */
    static String invoiceDigest(JSONObject state,JSONObject card,String month){
        return PurchaseEngine.hash(Engine.rawInvoice(state,card,month)+"|"+
                BankIntegration.adjustment(state,card.optString("id"),month)+"|"+Engine.map(state,"invoicePayments").optLong(Engine.key(card.optString("id"),month)));
    }
    /**
     * Applies one bank-reported total to a local card month, either from a real bill or from
     * summed pending transactions when estimated is true; due dates before today are ignored.
     */
    static void invoice(Result result,JSONObject localCard,LocalDate due,long total,String sourceAt,boolean estimated,LocalDate today){
        if(due.isBefore(today))return;
        String month=Engine.month(due),key=Engine.key(localCard.optString("id"),month);
        JSONObject old=Engine.map(meta(result.state),"invoices").optJSONObject(key);
        // Engine.pending runs for every month with a due date from today on, even when one of the
        // checks below then returns.
        Engine.pending(result.state,localCard,month);
        // An estimated total never overwrites a notice written from a real bill.
        if(estimated&&old!=null&&!old.optBoolean("estimated"))return;
        // A digest mismatch means the invoice changed after automation last wrote it, so the total
        // goes to review instead of overwriting.
        if(old!=null&&!old.optString("digest").equals(invoiceDigest(result.state,localCard,month))){result.review++;return;}
        // Support means local data already backs this month: an anchor, a base amount for this
        // month, a manual card expense (not analytics-only, expected or imported), a planned
        // amount, or a transfer due in the month.
        boolean hasSupport=BankIntegration.anchored(result.state,localCard.optString("id"),month)||
                (localCard.optString("baseMonth").equals(month)&&localCard.optLong("baseAmount")>0);
        for(JSONObject expense:Engine.rows(result.state,"expenses"))
            if(expense.optString("cardId").equals(localCard.optString("id"))&&Engine.expenseMonth(localCard,expense).equals(month)&&
                    !expense.optBoolean("analyticsOnly")&&!expense.optBoolean("autoExpected")&&!expense.optBoolean("autoImported"))hasSupport=true;
        for(JSONObject plan:Planning.plans(result.state))
            if(plan.optString("cardId").equals(localCard.optString("id"))&&Planning.amount(plan,month)>0)hasSupport=true;
        for(JSONObject transfer:Engine.rows(result.state,"transfers"))
            if(transfer.optString("cardId").equals(localCard.optString("id"))&&transfer.optString("dueMonth").equals(month))hasSupport=true;
        // A first notice for a month that already has local support goes to review, so
        // user-entered figures are not replaced by the bank total.
        if(old==null&&hasSupport){result.review++;return;}
        // An existing notice is only updated by a strictly newer source stamp.
        if(old!=null&&BankCashSync.stamp(sourceAt)<=BankCashSync.stamp(old.optString("sourceAt")))return;
        // The corrected value is the total minus payments already recorded for the month, floored
        // at 0: a total of 50000 with 20000 paid gives 30000, while 60000 paid gives 0.
        result.state=BankIntegration.correctInvoice(result.state,localCard.optString("id"),month,Math.max(0,
                total-Engine.map(result.state,"invoicePayments").optLong(key)));
        // The card is looked up again in result.state, which correctInvoice has just replaced.
        JSONObject value=Engine.obj("sourceAt",sourceAt,"estimated",estimated,
                "digest",invoiceDigest(result.state,Engine.find(result.state,"cards",localCard.optString("id")),month));
        // Only real bills record dueDate; validDueDate rejects a dueDate on an estimated notice.
        if(!estimated)Engine.put(value,"dueDate",due.toString());
        Engine.put(Engine.map(meta(result.state),"invoices"),key,value);result.invoices++;
        result.updatedInvoices.add(key);
    }
    /**
     * Adds the bill due date to non-estimated notices that lack one and were written from this
     * same sourceAt; organize calls it before its source-stamp skip, so it also runs for accounts
     * whose data has not changed.
     */
    static void restoreInvoiceDueDates(JSONObject state,JSONObject card,JSONObject account,String sourceAt){
        JSONObject invoices=Engine.map(meta(state),"invoices");
        for(JSONObject bill:Engine.rows(account,"bills")){
            LocalDate due=calendar(bill.optString("dueDate"));
            if(due==null||!money(bill.opt("totalCents")))continue;
            JSONObject notice=invoices.optJSONObject(Engine.key(card.optString("id"),Engine.month(due)));
            if(notice!=null&&!notice.optBoolean("estimated")&&!notice.has("dueDate")&&
                    sourceAt.equals(notice.optString("sourceAt")))Engine.put(notice,"dueDate",due.toString());
        }
    }

    /**
     * Processes every linked, fresh BRL account once per new source stamp: classifies
     * transactions, writes invoice notices for cards, detects subscriptions, then rebuilds
     * scheduled items for the whole state.
     */
    public static Result organize(JSONObject input,JSONObject snapshot,long now){
        Result result=new Result(input);upgrade(result.state);
        LocalDate today=Instant.ofEpochMilli(now).atZone(Engine.ZONE).toLocalDate();
        // Salary handling runs first on the same Result, before any account is processed.
        SalaryReference.apply(result,snapshot,now,today);
        for(JSONObject remote:Engine.rows(snapshot,"banks")){
            for(JSONObject account:Engine.rows(remote,"accounts")){
                String bank=remote.optString("id"),remoteId=BankIntegration.accountKey(bank,account);
                JSONObject link=BankIntegration.link(result.state,bank,account);
                if(link==null||!fresh(remote,now)||!account.optString("currency").equals("BRL"))continue;
                String sourceAt=remote.optString("sourceUpdatedAt");long stamp=BankCashSync.stamp(sourceAt);
                boolean card=account.optString("type").equals("CREDIT");
                JSONObject localCard=card?Engine.find(result.state,"cards",link.optString("localId")):null;
                if(card)restoreInvoiceDueDates(result.state,localCard,account,sourceAt);
                // sources holds the last processed stamp per account key, defaulting to -1 so the
                // first run proceeds; an equal or older snapshot skips transactions, invoices and
                // subscription detection for that account.
                if(stamp<=Engine.map(meta(result.state),"sources").optLong(remoteId,-1))continue;
                // Built from the account's full transaction list and used both for category
                // suggestions and for the subscription flag.
                BankClassifier.History history=new BankClassifier.History(account.optJSONArray("transactions"));
                // Signed per-month totals of pending card transactions not yet placed on a bill;
                // they become estimated invoices for months that have no real bill.
                Map<String,Long> pendingInvoices=new HashMap<>();
                for(JSONObject transaction:Engine.rows(account,"transactions")){
                    LocalDate date=BankIntegration.date(transaction.optString("date"));
                    // Rejects unparsable or future dates, years before 2020, non-cent or
                    // non-positive amounts, and transactions without an id.
                    if(date==null||date.isAfter(today)||date.getYear()<2020||!money(transaction.opt("amountCents"))||
                            transaction.optLong("amountCents")<=0||transaction.optString("id").isEmpty())continue;
                    // Runs before the decision check, so pending unbilled card items count toward
                    // the estimate even when already decided; OUT adds, IN subtracts and any other
                    // direction adds 0, so OUT 3000 and IN 1000 in one month give 2000.
                    if(card&&(transaction.optString("status").equals("PENDING")&&transaction.optString("billId").isEmpty())&&
                            !transfer(transaction)){
                        String month=cycle(localCard,account,transaction);
                        long signed=BankIntegration.direction(transaction).equals("OUT")?transaction.optLong("amountCents"):
                                BankIntegration.direction(transaction).equals("IN")?-transaction.optLong("amountCents"):0;
                        pendingInvoices.put(month,pendingInvoices.getOrDefault(month,0L)+signed);
                    }
                    String key=BankIntegration.transactionKey(bank,account,transaction);
                    JSONObject old=BankIntegration.decision(result.state,key);
                    // A transaction already decided is not processed again; if its fingerprint
                    // changed it also raises review.
                    if(old!=null){if(!old.optString("fingerprint").equals(BankIntegration.fingerprint(transaction)))result.review++;continue;}
                    // Bank-account transactions must be POSTED, while card transactions may still
                    // be pending.
                    if(!card&&!transaction.optString("status").equals("POSTED")){result.review++;continue;}
                    // Transfers get a decision with empty target and month, so later runs skip
                    // them.
                    if(transfer(transaction)){decision(result.state,bank,account,transaction,"transfer","","");continue;}
                    // Outgoing movements are matched or imported unless the folded description
                    // contains the instant-payment or transfer keyword; those fall through to
                    // review at the end of the loop.
                    if(BankIntegration.direction(transaction).equals("OUT")&&!PurchaseEngine.fold(transaction.optString("description")).matches(".*\\b(pix|transferencia)\\b.*")){
                        List<JSONObject> candidates=new ArrayList<>();
                        // Generated expectations are left out here; they are handled separately
                        // for cards below.
                        for(JSONObject candidate:BankIntegration.candidates(result.state,bank,account,transaction))
                            if(!candidate.optBoolean("autoExpected"))candidates.add(candidate);
                        List<JSONObject> matchedManual=new ArrayList<>();
                        for(JSONObject candidate:candidates)
                            if(sameName(candidate.optString("name"),transaction.optString("description")))matchedManual.add(candidate);
                        // Exactly one existing candidate with a similar name is linked; otherwise
                        // any candidate at all, even with zero or several name matches, sends the
                        // transaction to review.
                        if(matchedManual.size()==1){decision(result.state,bank,account,transaction,"existing",
                                matchedManual.get(0).optString("id"),"");result.matched++;continue;}
                        if(!candidates.isEmpty()){result.review++;continue;}
                        // A card transaction can replace one generated expected expense for the
                        // same card and invoice month, with a similar name and a date within five
                        // days.
                        if(card){
                            List<JSONObject> generated=new ArrayList<>();
                            String month=cycle(localCard,account,transaction);
                            for(JSONObject expense:Engine.rows(result.state,"expenses"))
                                if(expense.optBoolean("autoExpected")&&expense.optString("cardId").equals(link.optString("localId"))&&
                                        expense.optString("bankInvoiceMonth").equals(month)&&sameName(expense.optString("name"),transaction.optString("description"))&&
                                        Math.abs(ChronoUnit.DAYS.between(BankIntegration.date(expense.optString("date")),date))<=5)generated.add(expense);
                            if(generated.size()==1){
                                // The real expense keeps the expected one's other fields but takes
                                // a bank-based id, the description, amount and date, and becomes
                                // autoImported instead of autoExpected.
                                JSONObject source=generated.get(0),real=Engine.copy(source);
                                Engine.put(real,"id","bank_"+key);Engine.put(real,"name",transaction.optString("description",source.optString("name")));
                                Engine.put(real,"amount",transaction.optLong("amountCents"));Engine.put(real,"date",date.toString());
                                real.remove("autoExpected");Engine.put(real,"autoImported",true);Engine.put(real,"bankTxKey",key);
                                // For an anchored month the adjustment absorbs the difference,
                                // keeping the invoice total unchanged: adjustment 0, expected 2990
                                // and real 3290 give an adjustment of -300.
                                if(BankIntegration.anchored(result.state,localCard.optString("id"),month)){
                                    String cycleKey=Engine.key(localCard.optString("id"),month);
                                    long adjustmentValue=BankIntegration.adjustment(result.state,localCard.optString("id"),month);
                                    Engine.put(Engine.map(result.state,"invoiceAdjustments"),cycleKey,
                                            adjustmentValue+source.optLong("amount")-real.optLong("amount"));
                                }
                                Engine.remove(result.state,"expenses",source.optString("id"));Engine.arr(result.state,"expenses").put(real);
                                decision(result.state,bank,account,transaction,"expense",real.optString("id"),month);result.imported++;continue;
                            }
                        }
                        // The first bill with the same amount, a similar name, a day within five,
                        // and a month on or after its start month matches, provided it is
                        // recurring or the month equals its start month.
                        String billMonth=Engine.month(date);
                        JSONObject matchedBill=null;
                        for(JSONObject bill:Engine.rows(result.state,"bills"))
                            if(bill.optLong("amount")==transaction.optLong("amountCents")&&sameName(bill.optString("name"),transaction.optString("description"))&&
                                    billMonth.compareTo(bill.optString("startMonth"))>=0&&(bill.optBoolean("recurring")||billMonth.equals(bill.optString("startMonth")))&&
                                    Math.abs(bill.optInt("day")-date.getDayOfMonth())<=5){matchedBill=bill;break;}
                        if(matchedBill!=null){
                            // On a bank account the bill is marked paid for that month with its
                            // payment date, and autoExpectedBill is cleared so schedule keeps it;
                            // on a card a bill match goes to review.
                            if(!card){
                                Engine.put(Engine.map(result.state,"paid"),Engine.key(matchedBill.optString("id"),billMonth),true);
                                Engine.put(Engine.map(result.state,"paymentDates"),Engine.key(matchedBill.optString("id"),billMonth),date.toString());
                                if(matchedBill.has("autoExpectedBill"))Engine.put(matchedBill,"autoExpectedBill",false);
                                decision(result.state,bank,account,transaction,"bill",matchedBill.optString("id"),billMonth);result.matched++;}
                            else result.review++;continue;}
                        // Installment purchases are not imported automatically.
                        if(transaction.optInt("totalInstallments",1)>1){result.review++;continue;}
                        String name=transaction.optString("description","Movimentação").trim();if(name.isEmpty())name="Movimentação";
                        // The category comes from the history suggestion; the id derives from the
                        // transaction key, so repeated imports of one transaction share an id.
                        JSONObject expense=Engine.obj("id","bank_"+key,"name",name,"amount",transaction.optLong("amountCents"),
                                "category",history.suggest(transaction).category,"date",date.toString(),"discretionary",true,
                                "bankTxKey",key,"autoImported",true);
                        // Card imports are analyticsOnly with their invoice month, which valid
                        // requires to carry cardId and bankTxKey; account imports are marked
                        // cashIncluded instead.
                        if(card){Engine.put(expense,"cardId",link.optString("localId"));Engine.put(expense,"bankInvoiceMonth",cycle(localCard,account,transaction));Engine.put(expense,"analyticsOnly",true);}
                        else{Engine.put(expense,"accountId",link.optString("localId"));Engine.put(expense,"cashIncluded",true);}
                        // Imports stop at 9000 expenses, and each further candidate is counted for
                        // review.
                        if(Engine.arr(result.state,"expenses").length()>=9000)result.review++;
                        else{Engine.arr(result.state,"expenses").put(expense);decision(result.state,bank,account,transaction,
                                "expense",expense.optString("id"),card?expense.optString("bankInvoiceMonth"):"");result.imported++;}
                        continue;
                    }
                    // Incoming bank money matches an income that occurs in the month, is not yet
                    // received, has the exact amount and a similar name, and falls within three
                    // days; only a single match is resolved.
                    if(!card&&BankIntegration.direction(transaction).equals("IN")){
                        List<JSONObject> match=new ArrayList<>();
                        for(JSONObject income:Engine.rows(result.state,"incomes"))
                            if(Planning.incomeOccurs(income,Engine.month(date))&&!Engine.map(result.state,"received").optBoolean(Engine.key(income.optString("id"),Engine.month(date)))&&
                                    income.optLong("amount")==transaction.optLong("amountCents")&&sameName(income.optString("name"),transaction.optString("description"))&&
                                    Math.abs(income.optInt("day")-date.getDayOfMonth())<=3)match.add(income);
                        if(match.size()==1){result.state=BankIntegration.resolve(result.state,bank,account,transaction,
                                "income",match.get(0).optString("id"),Engine.month(date));result.matched++;continue;}
                    }
                    // Everything not decided above ends here, such as incoming card movements,
                    // outgoing keyword matches and unmatched incomes.
                    result.review++;
                }
                // Real bills with a due date from today on and a cent total are applied, and their
                // months are remembered so pending estimates do not compete with them.
                if(card){
                    Set<String> monthsWithNotice=new HashSet<>();
                    for(JSONObject bill:Engine.rows(account,"bills")){LocalDate due=calendar(bill.optString("dueDate"));
                        if(due==null||due.isBefore(today)||!money(bill.opt("totalCents")))continue;
                        monthsWithNotice.add(Engine.month(due));
                        invoice(result,localCard,due,bill.optLong("totalCents"),remote.optString("sourceUpdatedAt"),false,today);}
                    // Estimated notices use the card's dueDay in the pending month and the pending
                    // sum floored at 0.
                    for(Map.Entry<String,Long> pending:pendingInvoices.entrySet())
                        if(!monthsWithNotice.contains(pending.getKey()))invoice(result,localCard,Engine.due(pending.getKey(),localCard.optInt("dueDay")),Math.max(0,pending.getValue()),
                                remote.optString("sourceUpdatedAt"),true,today);
                }
                detectSubscriptions(result,bank,account,link,history,today);
                // The source stamp is stored only after the account is fully processed.
                Engine.put(Engine.map(meta(result.state),"sources"),remoteId,stamp);
            }
        }
        // Runs once after all accounts, so expected items reflect every subscription detected in
        // this call.
        schedule(result.state,today);
        JSONObject invoices=Engine.map(meta(result.state),"invoices");
        // Each key splits at its last colon into card id and month, and the digest is recomputed
        // against the final state so the next run compares like with like.
        for(String key:result.updatedInvoices){
            String cardId=key.substring(0,key.lastIndexOf(':'));
            JSONObject current=Engine.find(result.state,"cards",cardId),value=invoices.optJSONObject(key);
            if(current!=null&&value!=null)Engine.put(value,"digest",invoiceDigest(result.state,current,key.substring(key.lastIndexOf(':')+1)));
        }
        if(!Engine.valid(result.state))throw new IllegalArgumentException("A organização automática precisa de revisão. Os dados anteriores foram preservados.");
        return result;
    }

    /**
     * Groups the account's outgoing single-installment subscription charges by merchant and
     * creates or refreshes one subscription record per group, deciding whether it is stable enough
     * to be active.
     */
    static void detectSubscriptions(Result result,String bank,JSONObject account,JSONObject link,BankClassifier.History history,LocalDate today){
        Map<String,List<JSONObject>> groups=new HashMap<>();
        for(JSONObject item:Engine.rows(account,"transactions")){
            if(!history.suggest(item).subscription||item.optInt("totalInstallments",1)>1||!BankIntegration.direction(item).equals("OUT"))continue;
            // Merchant names shorter than four characters are dropped, matching the sameName
            // minimum.
            String value=merchant(item.optString("description"));if(value.length()<4)continue;
            groups.computeIfAbsent(value,k->new ArrayList<>()).add(item);
        }
        for(Map.Entry<String,List<JSONObject>> group:groups.entrySet()){
            List<JSONObject> values=group.getValue();
            // Newest first; ISO date strings sort correctly as plain text.
            values.sort((a,b)->b.optString("date").compareTo(a.optString("date")));
            JSONObject latest=values.get(0);LocalDate date=BankIntegration.date(latest.optString("date"));
            // Groups whose latest charge is more than 45 days old, in the future, undated or not a
            // cent amount are skipped.
            if(date==null||date.isAfter(today)||ChronoUnit.DAYS.between(date,today)>45||!money(latest.opt("amountCents")))continue;
            Map<String,Integer> counts=new HashMap<>();Set<String> ids=new HashSet<>();boolean stable=true;
            for(JSONObject item:values){
                // Transações repetidas (mesmo id) contam uma vez só.
                if(!ids.add(item.optString("id")))continue;
                LocalDate day=BankIntegration.date(item.optString("date"));if(day==null)continue;
                String month=Engine.month(day);
                counts.put(month,counts.getOrDefault(month,0)+1);
                // The group stays stable only if each charge falls within five days of the latest
                // day and within max(100, 5%) of the latest amount: a latest 3990 allows 199
                // cents, while 1000 allows 100 because of the floor.
                if(Math.abs(day.getDayOfMonth()-date.getDayOfMonth())>5||
                        Math.abs(item.optLong("amountCents")-latest.optLong("amountCents"))>Math.max(100,latest.optLong("amountCents")/20))stable=false;
            }
            boolean duplicateMonth=counts.values().stream().anyMatch(count->count>1);
            // Active needs a stable group, one charge per month, at least two months, and a charge
            // in the month before the latest one.
            boolean active=stable&&!duplicateMonth&&counts.size()>=2&&counts.containsKey(Engine.shift(Engine.month(date),-1));
            // An active subscription for the same merchant on another account blocks activation
            // here, so one service is not projected twice.
            for(JSONObject old:Engine.rows(meta(result.state),"subscriptions"))
                if(old.optString("merchant").equals(group.getKey())&&!old.optString("remoteKey").equals(BankIntegration.accountKey(bank,account))&&old.optString("status").equals("active"))active=false;
            // The id hashes account key and merchant, so the same group maps to the same record on
            // each run.
            String id=PurchaseEngine.hash(BankIntegration.accountKey(bank,account)+"|"+group.getKey());
            JSONObject old=Engine.find(meta(result.state),"subscriptions",id);
            if(old!=null){
                if(old.optString("status").equals("paused"))continue;
                Engine.put(old,"lastDate",date.toString());Engine.put(old,"months",Math.min(12,counts.size()));
                // A user-edited record keeps its amount, status and next date; only lastDate and
                // months are refreshed.
                if(!old.optBoolean("userEdited")){Engine.put(old,"amount",latest.optLong("amountCents"));
                    Engine.put(old,"status",active?"active":"suggested");
                    String cursor=Engine.month(date); LocalDate next;
                    // Steps month by month from the latest charge, on its day via Engine.due,
                    // until the first date after today.
                    do{next=Engine.due(Engine.shift(cursor,1),date.getDayOfMonth());cursor=Engine.month(next);}while(!next.isAfter(today));
                    Engine.put(old,"nextDate",next.toString());}
                continue;
            }
            LocalDate next=Engine.due(Engine.shift(Engine.month(date),1),date.getDayOfMonth());
            while(!next.isAfter(today))next=Engine.due(Engine.shift(Engine.month(next),1),date.getDayOfMonth());
            // The description becomes the name, capped at 200 characters as valid requires; the
            // reason text reflects duplicate months first, then whether the record is active.
            String name=latest.optString("description","Assinatura");if(name.length()>200)name=name.substring(0,200);
            Engine.arr(meta(result.state),"subscriptions").put(Engine.obj("id",id,"bank",bank,"remoteKey",BankIntegration.accountKey(bank,account),
                    "kind",account.optString("type"),"localId",link.optString("localId"),"name",name,"merchant",group.getKey(),"amount",
                    latest.optLong("amountCents"),"day",date.getDayOfMonth(),"nextDate",next.toString(),"lastDate",date.toString(),
                    "months",Math.min(12,counts.size()),"status",active?"active":"suggested","userEdited",false,
                    "reason",duplicateMonth
                    ?"Mais de uma cobrança no mesmo mês; confira se são serviços distintos."
                    :(active?"Cobrança mensal detectada no histórico; valores futuros são estimativas.":"Ainda falta histórico para projetar automaticamente.")));
            result.subscriptions++;
        }
    }

    /**
     * Clears the previous projection, then rebuilds up to twelve months of expected items for each
     * active subscription. An autoExpectedBill bill is removed when its start-month due date is
     * today or later and it is unpaid, and every autoExpected expense is removed. Bank
     * subscriptions become single-month bills and card subscriptions become expected expenses on
     * the matching invoice, unless a similar manual item already exists.
     */
    static void schedule(JSONObject state,LocalDate today){
        List<String> staleBills=new ArrayList<>();
        for(JSONObject bill:Engine.rows(state,"bills"))
            if(bill.optBoolean("autoExpectedBill")&&!Engine.due(bill.optString("startMonth"),bill.optInt("day")).isBefore(today)&&
                    !Engine.map(state,"paid").optBoolean(Engine.key(bill.optString("id"),bill.optString("startMonth"))))staleBills.add(bill.optString("id"));
        for(String id:staleBills)Engine.remove(state,"bills",id);
        List<String> stale=new ArrayList<>();
        for(JSONObject expense:Engine.rows(state,"expenses"))if(expense.optBoolean("autoExpected"))stale.add(expense.optString("id"));
        for(String id:stale)Engine.remove(state,"expenses",id);
        for(JSONObject subscription:Engine.rows(meta(state),"subscriptions")){
            if(!subscription.optString("status").equals("active"))continue;
            String merchant=subscription.optString("merchant"),id=subscription.optString("id");
            // Bank-side subscriptions are skipped entirely when a similar bill not created from a
            // subscription exists.
            if(!subscription.optString("kind").equals("CREDIT")){boolean manual=false;
                for(JSONObject bill:Engine.rows(state,"bills"))if(!bill.has("autoSubscription")&&sameName(bill.optString("name"),subscription.optString("name")))manual=true;
                if(manual)continue;LocalDate next=calendar(subscription.optString("nextDate"));if(next==null)continue;
                for(int offset=0;offset<12;offset++){
                    LocalDate date=Engine.due(Engine.shift(Engine.month(next),offset),subscription.optInt("day"));
                    if(date.isBefore(today))continue;String month=Engine.month(date);
                    // The bill id combines 24 characters of the subscription id with the month, so
                    // an existing bill for that month is not duplicated.
                    String billId="sub_"+id.substring(0,24)+"_"+month.replace("-","");
                    if(Engine.find(state,"bills",billId)!=null)continue;
                    boolean imported=false;
                    // A similar expense already in this account for the month counts as the
                    // charge, so no bill is added.
                    for(JSONObject expense:Engine.rows(state,"expenses"))
                        if(expense.optString("accountId").equals(subscription.optString("localId"))&&
                                expense.optString("date").startsWith(month)&&sameName(expense.optString("name"),subscription.optString("name")))imported=true;
                    if(imported)continue;
                    Engine.arr(state,"bills").put(Engine.obj("id",billId,"name",subscription.optString("name"),"category","Assinaturas",
                            "amount",subscription.optLong("amount"),"day",date.getDayOfMonth(),"startMonth",month,"recurring",false,
                            "autoSubscription",id,"autoExpectedBill",true));
                }
                continue;
            }
            JSONObject card=Engine.find(state,"cards",subscription.optString("localId"));if(card==null)continue;
            LocalDate next=calendar(subscription.optString("nextDate"));if(next==null)continue;
            for(int offset=0;offset<12;offset++){
                LocalDate date=Engine.due(Engine.shift(Engine.month(next),offset),subscription.optInt("day"));
                // Each projected charge is placed on the invoice month its date falls in for this
                // card.
                String invoice=Engine.invoiceMonth(card,date);
                boolean manual=false;
                // A similar non-expected expense on that invoice, or a similar bill not made from
                // a subscription, counts as manual and suppresses the projection.
                for(JSONObject expense:Engine.rows(state,"expenses"))
                    if(expense.optString("cardId").equals(card.optString("id"))&&Engine.expenseMonth(card,expense).equals(invoice)&&
                            sameName(expense.optString("name"),subscription.optString("name"))&&!expense.optBoolean("autoExpected"))manual=true;
                for(JSONObject bill:Engine.rows(state,"bills"))
                    if(!bill.has("autoSubscription")&&sameName(bill.optString("name"),subscription.optString("name")))manual=true;
                if(manual||date.isBefore(today))continue;
                // Projection stops once expenses reach 9900, above the 9000 cap used for imports.
                if(Engine.arr(state,"expenses").length()>=9900)break;
                Engine.arr(state,"expenses").put(Engine.obj("id","expected_"+id.substring(0,24)+"_"+invoice.replace("-",""),"name",subscription.optString("name"),
                        "category","Assinaturas","date",date.toString(),"amount",subscription.optLong("amount"),"cardId",card.optString("id"),
                        "bankInvoiceMonth",invoice,"discretionary",true,"autoExpected",true,"autoSubscription",id));
            }
        }
    }

    /**
     * Only active and paused are accepted, with an amount in 1..BankIntegration.MAX; marking
     * userEdited stops later detection runs from overwriting amount and status.
     */
    public static JSONObject changeSubscription(JSONObject input,String id,String status,long amount,LocalDate today){
        JSONObject state=Engine.copy(input);JSONObject item=Engine.find(meta(state),"subscriptions",id);
        if(item==null||!Arrays.asList("active","paused").contains(status)||amount<=0||amount>BankIntegration.MAX)
            throw new IllegalArgumentException("Confira a assinatura.");
        Engine.put(item,"status",status);Engine.put(item,"amount",amount);Engine.put(item,"userEdited",true);
        // Rebuilds the bills and expectations it derives so the new status and amount take effect
        // from today on; paused entries generate nothing, paid and past bills stay.
        schedule(state,today);
        if(!Engine.valid(state))throw new IllegalArgumentException("Não foi possível atualizar a previsão.");
        return state;
    }
    /**
     * localKey must be prefix:id; a card prefix searches cardId, any other prefix searches
     * accountId. Only autoImported expenses with the exact amount and date are returned, and a
     * null key, a key without a colon, or a null date gives an empty list.
     */
    public static List<JSONObject> importedMatches(JSONObject state,String localKey,long amount,LocalDate date){
        List<JSONObject> result=new ArrayList<>();
        String[] parts=localKey==null?new String[0]:localKey.split(":",2);if(parts.length!=2||date==null)return result;
        String field=parts[0].equals("card")?"cardId":"accountId";
        for(JSONObject expense:Engine.rows(state,"expenses"))
            if(expense.optBoolean("autoImported")&&expense.optString(field).equals(parts[1])&&expense.optLong("amount")==amount&&
                    expense.optString("date").equals(date.toString()))result.add(expense);
        return result;
    }
    private static boolean validDueDate(JSONObject value,String month){
        LocalDate due=calendar(value.optString("dueDate"));
        // The date must parse, round-trip to the same string (so extra characters fail), fall in
        // the key's month, and the notice must not be estimated.
        return !value.optBoolean("estimated")&&due!=null&&due.toString().equals(value.optString("dueDate"))&&Engine.month(due).equals(month);
    }
    /**
     * Structural check for automation data; any exception during checking yields false instead of
     * propagating.
     */
    public static boolean valid(JSONObject state){
        try{
            // current records whether any automation field exists; a pre-version-4 state is valid
            // only if it has neither such fields nor the region.
            boolean current=false;for(JSONObject expense:Engine.rows(state,"expenses")){
                for(String field:Arrays.asList("analyticsOnly","autoExpected","autoImported"))
                    if(expense.has(field)){if(!(expense.opt(field) instanceof Boolean))return false;current=true;}
                if(expense.optBoolean("analyticsOnly")&&(!expense.has("cardId")||!expense.has("bankTxKey")||expense.optBoolean("autoExpected")))return false;
                if(expense.has("autoSubscription")&&!expense.optString("autoSubscription").matches("[a-f0-9]{64}"))return false;
            }
            for(JSONObject bill:Engine.rows(state,"bills")){
                if(bill.has("autoExpectedBill")){if(!(bill.opt("autoExpectedBill") instanceof Boolean))return false;current=true;}
                if(bill.has("autoSubscription")){if(!bill.optString("autoSubscription").matches("[a-f0-9]{64}"))return false;current=true;}
            }
            if(state.optInt("version")<4)return !state.has("bankAutomation")&&!current;
            JSONObject region=state.optJSONObject("bankAutomation");
            // The region must be version 1 with at most 500 subscriptions, all of them objects, at
            // most 10000 invoice notices and at most 100 sources.
            if(region==null||region.optInt("version")!=1||region.optJSONArray("subscriptions")==null||region.optJSONArray("subscriptions").length()>500||
                    Engine.rows(region,"subscriptions").size()!=region.optJSONArray("subscriptions").length()||
                    region.optJSONObject("invoices")==null||region.optJSONObject("invoices").length()>10000||
                    region.optJSONObject("sources")==null||region.optJSONObject("sources").length()>100)return false;
            Set<String> ids=new HashSet<>();
            for(JSONObject subscription:Engine.rows(region,"subscriptions")){
                String kind=subscription.optString("kind");
                // Each subscription needs a unique 64-hex id and remote key, a known bank, a BANK
                // or CREDIT kind whose local record exists, bounded strings, a positive cent
                // amount, a day in 1..31, parseable dates, a known status, a boolean userEdited
                // and 1..12 months.
                if(!subscription.optString("id").matches("[a-f0-9]{64}")||!ids.add(subscription.optString("id"))||
                        !Arrays.asList("itau","nubank","manual").contains(subscription.optString("bank"))||!subscription.optString("remoteKey").matches("[a-f0-9]{64}")||
                        !Arrays.asList("BANK","CREDIT").contains(kind)||Engine.find(state,kind.equals("BANK")?"accounts":"cards",subscription.optString("localId"))==null||
                        !(subscription.opt("name") instanceof String)||!(subscription.opt("merchant") instanceof String)||!(subscription.opt("reason") instanceof String)||
                        subscription.optString("name").isEmpty()||subscription.optString("name").length()>200||
                        subscription.optString("merchant").length()>200||!money(subscription.opt("amount"))||
                        subscription.optLong("amount")<=0||subscription.optInt("day")<1||subscription.optInt("day")>31||
                        !subscription.optString("nextDate").matches("\\d{4}-\\d{2}-\\d{2}")||!subscription.optString("lastDate").matches("\\d{4}-\\d{2}-\\d{2}")||
                        calendar(subscription.optString("nextDate"))==null||calendar(subscription.optString("lastDate"))==null||
                        !Arrays.asList("active","suggested","paused").contains(subscription.optString("status"))||!(subscription.opt("userEdited") instanceof Boolean)||
                        subscription.optInt("months")<1||subscription.optInt("months")>12||subscription.optString("reason").length()>300)return false;
            }
            for(Iterator<String> keys=region.optJSONObject("sources").keys();keys.hasNext();){
                String key=keys.next();Object value=region.optJSONObject("sources").opt(key);
                // Source stamps must be whole, non-negative and at most 2^53-1, under 64-hex keys.
                if(!key.matches("[a-f0-9]{64}")||!(value instanceof Number)||!Double.isFinite(((Number)value).doubleValue())||
                        ((Number)value).doubleValue()!=Math.rint(((Number)value).doubleValue())||
                        ((Number)value).doubleValue()>9007199254740991D||((Number)value).longValue()<0)return false;
            }
            for(Iterator<String> keys=region.optJSONObject("invoices").keys();keys.hasNext();){
                String key=keys.next();int separator=key.lastIndexOf(':');JSONObject value=region.optJSONObject("invoices").optJSONObject(key);
                // Invoice keys are cardId:YYYY-MM for an existing card in a 20xx year, with a
                // parseable sourceAt, a boolean estimated flag and a 64-hex digest.
                if(separator<1||Engine.find(state,"cards",key.substring(0,separator))==null||
                        !key.substring(separator+1).matches("20[0-9]{2}-(0[1-9]|1[0-2])")||
                        value==null||BankCashSync.stamp(value.optString("sourceAt"))<0||!(value.opt("estimated") instanceof Boolean)||
                        !value.optString("digest").matches("[a-f0-9]{64}"))return false;
                if(value.has("dueDate")&&!validDueDate(value,key.substring(separator+1)))return false;
            }
            return true;
        }catch(Exception ignored){return false;}
    }
}

/*
 * Builds the bank-statement screens and their confirmation dialogs on top of the MainActivity
 * host. It turns a fetched bank snapshot into a list of positive-amount transactions sorted by
 * date. It lets the user link remote accounts to local records, reconcile balances and card
 * invoices, and classify each transaction. Most editing flows capture a digest of h.state when
 * their form opens and compute a new state through BankIntegration. They show a before/after
 * forecast in preview and only then call persist, which refuses the write if the stored state's
 * digest no longer matches. Navigation sets the host's tab, section and page fields and then calls
 * render, and every dialog is shown through protect or message so the host tracks the one
 * currently open.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Static helpers only. Most methods take the activity as h, read h.state and replace it only
 * through persist, so the rendered screen and the stored data change together.
 */
public final class BankScreens {
    /**
     * One reviewable bank transaction. It carries the bank id, the remote account, the bank object
     * it came from and the whole snapshot, so reconcile can be launched from a row without walking
     * the snapshot again.
     */
    static final class Row {
        final String bank; final JSONObject remote; final JSONObject tx; final JSONObject source; final JSONObject snapshot; final BankClassifier.Suggestion suggestion;
        Row(String bank, JSONObject remote, JSONObject tx, JSONObject source, JSONObject snapshot, BankClassifier.History history) {
            this.bank = bank; this.remote = remote; this.tx = tx; this.source = source; this.snapshot = snapshot;
            // The suggestion is computed once, at construction. The History passed in is shared by
            // every row of the same account, so each suggestion sees that account's whole
            // transaction list.
            suggestion = history.suggest(tx);
        }
        /**
         * This key is how a stored review decision is found again. pending, reviewed and reopen
         * all look decisions up by it.
         */
        String key() { return BankIntegration.transactionKey(bank, remote, tx); }
    }

    /**
     * Returns an empty list for a null snapshot. It keeps only banks whose state is exactly "ok",
     * and only transactions with a positive amountCents and a date that BankIntegration.date can
     * parse. Direction therefore comes from BankIntegration.direction, not from the sign of the
     * amount.
     */
    static List<Row> rows(JSONObject snapshot) {
        List<Row> out = new ArrayList<>();
        if (snapshot == null) return out;
        for (JSONObject bank : Engine.rows(snapshot, "banks")) {
            if (!bank.optString("state").equals("ok")) continue;
            for (JSONObject account : Engine.rows(bank, "accounts")) {
                // Built from the account's full transactions array, including entries that the
                // filters below skip. Those skipped entries still inform the suggestions.
                BankClassifier.History history = new BankClassifier.History(account.optJSONArray("transactions"));
                for (JSONObject transaction : Engine.rows(account, "transactions")) {
                    // Zero and negative amounts are dropped here, so every later money display of
                    // amountCents shows a positive value.
                    if (transaction.optLong("amountCents") <= 0L) continue;
                    // A row with an unparseable date would break Engine.month in review, so it is
                    // dropped before it can reach any screen.
                    if (BankIntegration.date(transaction.optString("date")) == null) continue;
                    out.add(new Row(bank.optString("id"), account, transaction, bank, snapshot, history));
                }
            }
        }
        // Compares the raw date strings in descending order, so for year-month-day strings the
        // latest day comes first. List.sort is stable, so rows with equal date strings keep their
        // bank, account and transaction order.
        out.sort((one, two) -> two.tx.optString("date").compareTo(one.tx.optString("date")));
        return out;
    }

    /**
     * True when the row has no stored decision, or when the stored fingerprint differs from the
     * transaction's current fingerprint. The second case means the bank's data changed after
     * review, and review shows a dedicated note for it.
     */
    static boolean pending(JSONObject state, Row row) {
        JSONObject decision = BankIntegration.decision(state, row.key());
        return decision == null || !decision.optString("fingerprint").equals(BankIntegration.fingerprint(row.tx));
    }

    /**
     * Resets to the first page before switching to the review section, so a page number from an
     * earlier, longer filter is not carried over.
     */
    static void open(MainActivity h) {
        h.bankPage = 0;
        h.tab = "data";
        h.section = "bankReview";
        h.render();
    }
    /**
     * Optimistic save. Under a lock it re-reads the stored state and compares its digest with the
     * one captured when the form or dialog opened. On a mismatch, h.state is refreshed and the
     * user must reopen the flow. The method throws IllegalArgumentException with a user-facing
     * message on every failure, and callers show getMessage in a toast or dialog.
     */
    static void persist(MainActivity h, JSONObject next, String expectedDigest) {
        try {
            // The read, compare and write happen while holding the PurchaseStore class monitor.
            // Other code that synchronizes on the same class cannot write in between.
            synchronized (PurchaseStore.class) {
                JSONObject latest = PurchaseStore.state(h);
                if (!UndoEngine.digest(latest).equals(expectedDigest)) {
                    // h.state is replaced with the stored copy before throwing, so the next render
                    // shows the data the digest check was made against.
                    h.state = latest;
                    throw new IllegalArgumentException("Seus dados mudaram. Reabra a revisão para usar os valores atuais.");
                }
                // Validation runs only after the digest matched. When it fails, nothing is written
                // and h.state keeps its previous value.
                if (!Engine.valid(next)) throw new IllegalArgumentException("Confira os dados da revisão.");
                SecureStore.write(h, "state", next.toString());
                h.state = next;
            }
        } catch (IllegalArgumentException exception) {
            // Rethrown unchanged so the specific message from the checks above reaches the user.
            // Only other exceptions are replaced by the generic message below.
            throw exception;
        } catch (Exception exception) {
            throw new IllegalArgumentException("Não foi possível salvar. Seus dados anteriores foram preservados.");
        }
        // Runs only after a successful write, because every failure path above throws before
        // reaching this line.
        ReminderReceiver.schedule(h);
        h.render();
    }
    /**
     * An informational dialog with a single dismiss button. It uses the same show-and-track steps
     * as protect.
     */
    static void message(MainActivity h, String title, String body) {
        AlertDialog dialog = new AlertDialog.Builder(h).setTitle(title).setMessage(body).setPositiveButton("Entendi", null).create();
        // Applied to the dialog window before show, so the setting is in place when the dialog
        // first appears.
        ScreenPrivacy.apply(h, dialog.getWindow());
        dialog.show();
        // Registered as the host's open dialog right after show, so the host can reach the dialog
        // currently on screen.
        h.openDialog = dialog;
        // The listener clears openDialog only if it still points at this dialog, so closing an
        // older dialog does not drop the reference to a newer one shown on top.
        dialog.setOnDismissListener(ignored -> { if (h.openDialog == dialog) h.openDialog = null; });
    }
    /**
     * Every confirmation and choice dialog in this file is shown through here. The caller builds
     * the dialog, and this method applies privacy, shows it and tracks it as the open one, with
     * the same dismiss guard as message.
     */
    static void protect(MainActivity h, AlertDialog dialog) {
        ScreenPrivacy.apply(h, dialog.getWindow());
        dialog.show();
        h.openDialog = dialog;
        dialog.setOnDismissListener(ignored -> { if (h.openDialog == dialog) h.openDialog = null; });
    }

    /**
     * The result of the last sync, read through the host. It may be null before any sync has
     * produced one.
     */
    static JSONObject syncInfo(MainActivity h) { return h.bankValue("bank_sync_result"); }

    /**
     * && binds tighter than ||, so this is true when (a status is stored and no sync is running)
     * or (a result exists and unlinked + localEdits + stale + invalid > 0). Example: unlinked 1
     * with the other counters at 0 gives a sum of 1, which is true.
     */
    static boolean syncAttention(MainActivity h) {
        JSONObject result = syncInfo(h);
        return !BankSync.prefs(h).getString("status", "").isEmpty() && !BankSync.running()
                || result != null && result.optInt("unlinked") + result.optInt("localEdits") + result.optInt("stale") + result.optInt("invalid") > 0;
    }

    /**
     * The first matching case wins, so the order of the checks sets priority. A running sync hides
     * every other state. A result with unlinked 2 and stale 1 shows "2 conta(s) por associar",
     * because the unlinked check comes before the stale check.
     */
    static String syncLabel(MainActivity h) {
        if (BankSync.running()) return "Consultando…";
        if (!BankSync.enabled(h)) return "Atualização automática desativada";
        if (!BankSync.prefs(h).getString("status", "").isEmpty()) return "Atualização pendente · ver detalhes";
        JSONObject result = syncInfo(h);
        if (result == null) return "Atualização automática ativada";
        if (result.optBoolean("organizationPaused")) return "Organização pausada após Desfazer";
        if (result.optBoolean("deferred")) return "Recebido · aguardando fechar o formulário";
        if (result.optInt("unlinked") > 0) return result.optInt("unlinked") + " conta(s) por associar";
        if (result.optInt("localEdits") > 0) return "Lançamentos locais preservados";
        if (result.optInt("stale") + result.optInt("invalid") > 0) return "Dados antigos ou incompletos · ver detalhes";
        if (result.optInt("updated") > 0) return "Caixa atualizado na última consulta";
        return "Consulta concluída";
    }

    /**
     * Home card for banks. Without a snapshot it shows only a button that jumps to the banks
     * section.
     */
    public static void summary(MainActivity h) {
        JSONObject snapshot = h.bankValue("bank_snapshot");
        if (snapshot == null) {
            h.content.addView(h.button("Conectar bancos", false, () -> { h.tab="data"; h.section="banks"; h.render(); }));
            h.space(h.content, 16); return;
        }
        int pending=0;
        // Counts pending rows across every month. This can exceed what review's default filter
        // shows, since that filter keeps only the current month.
        for (Row row : rows(snapshot)) if (pending(h.state,row)) pending++;
        LinearLayout card=h.card(h.content,Color.WHITE,16);
        LinearLayout top=h.row();
        top.addView(h.text("Bancos",15,MainActivity.INK,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        top.addView(h.link("Ver bancos  ›",()->{h.tab="data";h.section="banks";h.render();}));
        card.addView(top);
        // The label turns to the danger colour whenever syncAttention holds, even when syncLabel
        // picked a neutral text.
        h.addText(card, syncLabel(h), 12, syncAttention(h) ? MainActivity.DANGER : MainActivity.MUTED, false);
        // The shortcut appears only when at least one row is pending, and it opens review on its
        // first page.
        if (pending>0) card.addView(h.link(pending+" movimentos para revisar  ›",()->open(h)));
        h.space(h.content,16);
    }

    /**
     * Adds the entry button to the review screen, plus a help block stored under the key
     * "bank-integration-help".
     */
    public static void integration(MainActivity h, JSONObject snapshot) {
        h.content.addView(h.button("Revisar extrato",true,()->open(h)));
        h.space(h.content,12);
        h.help(h.content,"bank-integration-help","Sobre a revisão","A organização automática usa os cadastros existentes quando há correspondência clara. Gastos do extrato detalham as categorias sem descontar novamente do caixa. Assinaturas regulares geram previsões; confira exceções, possíveis duplicatas e ciclos sem fatura mensal confiável.");
    }

    /**
     * Per-remote-account block inside a bank card. With no link it shows only an association
     * button, which opens reconcile. With a link it shows the local record and a disclosure keyed
     * by the link id for managing the link.
     */
    public static void account(MainActivity h, String bank, JSONObject remote, JSONObject source, JSONObject snapshot, LinearLayout card) {
        JSONObject link = BankIntegration.link(h.state, bank, remote);
        h.space(card,5);
        // The label checks for "BANK", while reconcile treats only "CREDIT" as a card. A type that
        // is neither gets the card label here but the account form there.
        if (link == null) { card.addView(h.button(remote.optString("type").equals("BANK")?"Associar ao caixa":"Associar cartão",false,()->reconcile(h,bank,remote,source,snapshot))); return; }
        boolean bankAccount=remote.optString("type").equals("BANK");
        // BANK looks in accounts and every other type looks in cards. local is null when the
        // linked record no longer exists, which shows "Confira o cadastro".
        JSONObject local=Engine.find(h.state,bankAccount?"accounts":"cards",link.optString("localId"));
        // A balance is appended only for bank accounts. Cards show just the name.
        h.addText(card,(bankAccount?"Caixa · ":"Planejamento · ")+(local==null?"Confira o cadastro":local.optString("name")+(bankAccount?" · "+h.money(local.optLong("balance")):"")),11,MainActivity.FOREST,true);
        h.disclosure(card,"bank-link-"+link.optString("id"),"Gerenciar vínculo",body->{
            h.addText(body,"Último dado aplicado · "+h.bankDate(link.optString("sourceAt")),11,MainActivity.MUTED,false);
            h.space(body,5);
            body.addView(h.link("Conferir / ajustar valor  ›",()->reconcile(h,bank,remote,source,snapshot)));
            body.addView(h.link("Desassociar",()->{
                // The digest is taken when the link is tapped, before the confirmation dialog. If
                // the data changes while the dialog is open, persist rejects the unlink.
                String digest=UndoEngine.digest(h.state);
                // unlink is computed from h.state at the moment of confirmation, and any failure
                // message is shown as a toast.
                protect(h,new AlertDialog.Builder(h).setTitle("Desassociar esta conta?").setMessage("Os dados confirmados permanecem no planejamento. Este vínculo deixa de ser usado nas próximas atualizações.").setNegativeButton("Cancelar",null).setPositiveButton("Desassociar",(ignored,which)->{try{persist(h,BankIntegration.unlink(h.state,link.optString("id")),digest);}catch(Exception exception){h.toast(exception.getMessage());}}).create());}));
        });
    }

    /**
     * Demo data diverts to h.start. A remote account without balanceCents only gets an explanatory
     * dialog. Otherwise it builds the reconcile form, validates the confirmation and the selection
     * on submit, computes the new state with BankIntegration.reconcile, and hands it to preview.
     */
    static void reconcile(MainActivity h,String bank,JSONObject remote,JSONObject source,JSONObject snapshot){
        if(h.state.optBoolean("demo")){h.start();return;}
        if(!remote.has("balanceCents")){message(h,"Saldo não informado","Atualize a consulta antes de conciliar esta conta.");return;}
        // Only type "CREDIT" is a card here. Every other type is reconciled as an account balance.
        boolean credit=remote.optString("type").equals("CREDIT");
        JSONObject link=BankIntegration.link(h.state,bank,remote);
        String collection=credit?"cards":"accounts";
        List<String> labels=new ArrayList<>();
        List<String> values=new ArrayList<>();
        // Two sentinel values lead the list. "__choose__" forces an explicit choice and is
        // rejected on submit. The empty string asks BankIntegration.reconcile to create a new
        // record.
        labels.add("Selecione o cadastro desta mesma conta/cartão");values.add("__choose__");
        labels.add("Criar novo cadastro · somente se ainda não existe");values.add("");
        // Cards are labelled with Engine.used and accounts with their stored balance, so each
        // option shows the figure that is about to be replaced.
        for(JSONObject row:Engine.rows(h.state,collection)){labels.add(row.optString("name")+" · "+h.money(credit?Engine.used(h.state,row):row.optLong("balance")));values.add(row.optString("id"));}
        MainActivity.Form form=h.new Form();
        form.info(PurchaseEngine.bankName(bank)+" · "+remote.optString("name")+"\nInformação de "+h.bankDate(BankIntegration.sourceStamp(source,snapshot))+". Confira no banco se já houve movimentos depois dessa data.");
        // An existing link preselects its local id. The select is then disabled, so this form can
        // adjust the value but cannot move the link.
        String defaultLink=link==null?"__choose__":link.optString("localId");
        if(link==null){
            // Preselect only when exactly one unlinked local record carries the bank's name
            String wanted=bank.equals("itau")?"itau":"nubank";
            String found="";
            int matches=0;
            for(JSONObject row:Engine.rows(h.state,collection)){
                // Names are folded before the contains test. A record counts only if it is not
                // already linked for the same kind. Example: two unlinked records both containing
                // the token give matches 2, so the default stays "__choose__".
                if(PurchaseEngine.fold(row.optString("name")).contains(wanted)&&!BankIntegration.linked(h.state,credit?"CREDIT":"BANK",row.optString("id"))){found=row.optString("id");matches++;}
            }
            if(matches==1)defaultLink=found;
        }
        form.s("local","Qual cadastro representa esta mesma conta/cartão?",labels,values,defaultLink);
        if(link!=null)form.selects.get("local").setEnabled(false);
        form.e("name","Nome · usado apenas ao criar cadastro",PurchaseEngine.bankName(bank)+" · "+remote.optString("name","Conta"),false);
        // For cards the amount starts empty so the user types the invoice remainder. For accounts
        // it is prefilled with the reported balance.
        EditText amount=form.e("amount",credit?"Quanto falta pagar nesta fatura (R$) · digite o valor do banco":"Saldo atual a usar no planejamento (R$)",credit?"":h.value(remote.optLong("balanceCents")),true);
        // Signed decimal input, so a negative account balance can be typed. The card field keeps
        // the input type set by form.e.
        if(!credit)amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_SIGNED|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if(credit){
            form.info("Valor geral recebido do cartão: "+h.money(remote.optLong("balanceCents"))+". Esse valor pode incluir parcelas futuras e não preenche mais a fatura mensal. Abra a fatura no banco e digite somente quanto ainda falta pagar no mês escolhido. Se já pagou uma parte, informe apenas o restante.");
            form.months("month","Mês de vencimento da fatura conciliada",BankIntegration.suggestedMonth(remote,h.now));
            JSONObject creditData=remote.optJSONObject("credit");
            LocalDate due=creditData==null?null:BankIntegration.date(creditData.optString("dueDate"));
            LocalDate close=creditData==null?null:BankIntegration.date(creditData.optString("closeDate"));
            // Day 10 for the due date and day 25 for closing are used when the bank sent no
            // parsable date. These fields only matter for a new card.
            form.e("due","Dia do vencimento · somente para novo cartão",String.valueOf(due==null?10:due.getDayOfMonth()),true);
            form.e("closing","Dia do fechamento · somente para novo cartão",String.valueOf(close==null?25:close.getDayOfMonth()),true);
            // A negative or missing limit becomes 0 through Math.max.
            form.e("limit","Limite total (R$) · somente para novo cartão",h.value(creditData==null?0L:Math.max(0L,creditData.optLong("limitCents"))),true);
            form.info("No cartão já cadastrado, os dias e o limite existentes são preservados. Faturas de outros meses e parcelas futuras continuam nas suas próprias datas. Para corrigir outra fatura, selecione seu mês.");
        }else{
            form.c("reserve","Reserva protegida · somente para novo cadastro",remote.optString("subtype").equals("SAVINGS_ACCOUNT"));
            form.info("O saldo será substituído, não somado. Gastos trazidos desse extrato ficam como já incluídos no saldo. Confira também entradas previstas já recebidas e contas já pagas, para retirar essas pendências.");
        }
        form.c("confirmed","Conferi o cadastro, a data e o valor que deve valer agora",false);
        // Captured when the form opens, not on submit. Edits made elsewhere while the form is open
        // make persist reject the result.
        String digest=UndoEngine.digest(h.state);
        form.show("Conciliar "+(credit?"fatura":"saldo"),"Ver resultado",()->{
            if(!form.checked("confirmed"))throw new IllegalArgumentException("Confira os dados e marque a confirmação.");
            String choice=form.choice("local");
            if(choice.equals("__choose__"))throw new IllegalArgumentException("Escolha o cadastro existente ou indique que precisa criar um novo.");
            // Card amounts go through form.amount. Account amounts go through
            // BankIntegration.signedCents on the raw text, which keeps the minus sign. Non-card
            // calls pass an empty month, days 1 and limit 0. Both stamps come from the snapshot
            // that was displayed.
            JSONObject next=BankIntegration.reconcile(h.state,bank,remote,choice,form.required("name"),credit?form.amount("amount"):BankIntegration.signedCents(form.required("amount")),credit?form.choice("month"):"",credit?form.day("closing"):1,credit?form.day("due"):1,credit?form.amount("limit"):0L,form.checked("reserve"),BankIntegration.sourceStamp(source,snapshot),snapshot.optString("fetchedAt"));
            preview(h,next,digest,"Aplicar conciliação",credit?"Fatura pendente no mês escolhido. Outros ciclos e parcelas futuras são preservados.":"O saldo da conta será substituído. Movimentos já presentes no banco não serão debitados novamente ao categorizar.");
        });
    }

    /**
     * Shows what a computed state would change and asks for confirmation. It compares the
     * reference forecast for the active month before and after. Then it walks the following twelve
     * months of CashProjection and reports only the first month whose end balance differs.
     */
    static void preview(MainActivity h,JSONObject next,String digest,String title,String impact){
        String selected=FinancialCycle.activeMonth(h.state,h.now);
        Engine.Forecast before=FinancialCycle.reference(h.state,selected,h.now).forecast;
        Engine.Forecast after=FinancialCycle.reference(next,selected,h.now).forecast;
        String trajectory="";
        // Starts one month after the current month and breaks at the first difference. Example: if
        // offsets 1 and 2 end equal and offset 3 differs, only the month at offset 3 is shown; if
        // none differ, the line is omitted.
        for(int offset=1;offset<=12;offset++){String futureMonth=Engine.shift(Engine.month(h.now),offset);long oldEnd=CashProjection.forecast(h.state,futureMonth,h.now).end,newEnd=CashProjection.forecast(next,futureMonth,h.now).end;if(oldEnd!=newEnd){trajectory="\nEm "+h.mlabel(futureMonth)+": "+h.money(oldEnd)+" → "+h.money(newEnd);break;}}
        String text=impact+"\n\nCaixa disponível: "+h.money(before.liquid)+" → "+h.money(after.liquid)+"\nA pagar neste mês: "+h.money(before.committed)+" → "+h.money(after.committed)+"\nSobra prevista: "+h.money(before.end)+" → "+h.money(after.end)+trajectory+"\n\nO widget, os gráficos e o planejamento usam esses mesmos dados após salvar.";
        // Saves next against the digest captured by the calling form. A rejection opens a dialog
        // telling the user to reopen the review, and h.state may already have been refreshed by
        // persist.
        protect(h,new AlertDialog.Builder(h).setTitle(title).setMessage(text).setNegativeButton("Cancelar",null).setPositiveButton("Aplicar",(ignored,which)->{try{persist(h,next,digest);}catch(Exception exception){message(h,"Reabra a revisão",exception.getMessage());}}).create());
    }

    /**
     * Lets the user pick an invoice month for a card and shows the breakdown for the chosen month.
     * The option set is the months the card already uses, plus selected, plus the current month
     * and the next twelve (i from 0 to 12, thirteen months). The TreeSet removes duplicates and
     * orders them by string.
     */
    public static void invoice(MainActivity h, JSONObject card, String selected) {
        MainActivity.Form form = h.new Form();
        String cardId = card.optString("id");
        TreeSet<String> months = new TreeSet<>(Engine.cardMonths(h.state, card));
        months.add(selected);
        for (int i = 0; i <= 12; i++) months.add(Engine.shift(Engine.month(h.now), i));
        List<String> values = new ArrayList<>(months), labels = new ArrayList<>();
        for (String month : values) labels.add(h.mlabel(month));
        form.info(card.optString("name") + " · confira o mês de VENCIMENTO da mesma fatura aberta no banco.");
        form.s("month", "Fatura que quero conferir", labels, values, selected);
        LinearLayout details = h.col();
        form.body.addView(details);
        // Rebuilds the details box for whatever month is selected. It runs once right away and
        // again on each selection.
        Runnable refresh = () -> invoiceDetails(h, details, card, form.choice("month"));
        form.selects.get("month").setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) { refresh.run(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        refresh.run();
        // The correction opens for the month selected at the moment of submit, not the one passed
        // in.
        form.show("Conferir fatura · " + card.optString("name"), "Corrigir valor da fatura", () -> correctInvoice(h, cardId, form.choice("month")));
    }

    /**
     * Clears the box and rebuilds the breakdown for one card and month. The total at the top comes
     * from Engine.pending and Engine.invoice. The partial sums below are computed locally for
     * display.
     */
    static void invoiceDetails(MainActivity h, LinearLayout box, JSONObject card, String month) {
        box.removeAllViews();
        String id = card.optString("id");
        // The card's base amount counts only in its own baseMonth, and is 0 in every other month.
        long base = card.optString("baseMonth").equals(month) ? card.optLong("baseAmount") : 0L;
        long purchases = 0;
        for (JSONObject expense : Engine.rows(h.state, "expenses")) {
            // Expenses flagged analyticsOnly are left out of this sum, yet the list further down
            // still shows them.
            if (!expense.optBoolean("analyticsOnly") && expense.optString("cardId").equals(id) && Engine.expenseMonth(card, expense).equals(month)) purchases += expense.optLong("amount");
        }
        long debts = 0;
        for (JSONObject transfer : Engine.rows(h.state, "transfers")) {
            if (transfer.optString("cardId").equals(id) && transfer.optString("dueMonth").equals(month)) debts += transfer.optLong("amount");
        }
        // Payments are looked up in invoicePayments under the key built from card id and month,
        // and read 0 when absent.
        long payments = Engine.map(h.state, "invoicePayments").optLong(Engine.key(id, month));
        h.addText(box, "Falta pagar: " + h.money(Engine.pending(h.state, card, month)), 22, MainActivity.INK, true);
        h.addText(box, "Vencimento: " + h.dlabel(Engine.invoiceDue(h.state, card, month)), 11, MainActivity.MUTED, false);
        h.space(box, 14);
        h.addText(box, "Valor inicial cadastrado: " + h.money(base)
            + "\nCompras registradas neste ciclo: " + h.money(purchases)
            + "\nParcelas além do valor inicial: " + h.money(Planning.invoiceExtra(h.state, id, month))
            + "\nDívidas transferidas para este cartão: " + h.money(debts)
            + "\nAjuste de conferência: " + h.money(BankIntegration.adjustment(h.state, id, month))
            + "\nTotal da fatura no app: " + h.money(Engine.invoice(h.state, card, month))
            + "\nPagamentos já registrados: " + h.money(payments), 12, MainActivity.INK, false);
        h.space(box, 12);
        h.addText(box, "O valor geral do cartão na consulta bancária pode incluir outros meses. Ele não é a fatura mensal. Aqui entram apenas os lançamentos do ciclo escolhido.", 11, MainActivity.MUTED, false);
        h.space(box, 14);
        h.addText(box, "Lançamentos deste ciclo", 13, MainActivity.INK, true);
        // shown counts expenses and plans together. Only the first 40 are drawn, but counting
        // continues so the footer can report the full total. Example: 55 entries draw 40 and the
        // footer reads "Mostrando 40 de 55".
        int shown = 0;
        for (JSONObject expense : Engine.rows(h.state, "expenses")) {
            if (!expense.optString("cardId").equals(id) || !Engine.expenseMonth(card, expense).equals(month)) continue;
            shown++;
            if (shown <= 40) h.addText(box, expense.optString("name") + " · " + h.money(expense.optLong("amount")) + " · " + expense.optString("date"), 11, MainActivity.MUTED, false);
        }
        for (JSONObject plan : Planning.plans(h.state)) {
            if (!plan.optString("cardId").equals(id)) continue;
            long amount = Planning.amount(plan, month);
            // Plans with nothing due in this month (amount 0 or less) are neither drawn nor
            // counted.
            if (amount <= 0L) continue;
            shown++;
            // Installment number is paidCount + index + 1. Example: paidCount 2 and index 0 show
            // "3/" followed by totalCount. The suffix marks a first-month installment already
            // counted in the base amount.
            if (shown <= 40) h.addText(box, plan.optString("name") + " · parcela " + (plan.optInt("paidCount") + Planning.index(plan, month) + 1) + "/" + plan.optInt("totalCount") + " · " + h.money(amount) + (plan.optBoolean("baseIncluded") && month.equals(plan.optString("startMonth")) ? " · já no valor inicial" : ""), 11, MainActivity.MUTED, false);
        }
        if (shown == 0) h.addText(box, "Sem compras ou parcelas detalhadas neste mês. Confira o valor inicial e o ajuste acima.", 11, MainActivity.MUTED, false);
        if (shown > 40) h.addText(box, "Mostrando 40 de " + shown + " compras/parcelas. O resumo soma todos os lançamentos; confira os demais em Gastos e Parcelamentos.", 11, MainActivity.MUTED, false);
        h.space(box, 12);
    }

    /**
     * Demo data diverts to h.start, and a card that no longer exists returns silently. reference
     * is the pending amount when the form opens. The preview shows wanted − reference; for example
     * 150000 becoming 120000 cents shows a difference of −30000 cents.
     */
    static void correctInvoice(MainActivity h, String id, String month) {
        if (h.state.optBoolean("demo")) { h.start(); return; }
        JSONObject card = Engine.find(h.state, "cards", id);
        if (card == null) return;
        MainActivity.Form form = h.new Form();
        long reference = Engine.pending(h.state, card, month);
        String digest = UndoEngine.digest(h.state);
        form.info(card.optString("name") + " · fatura com vencimento em " + h.mlabel(month)
            + "\nNo Bravavio falta pagar: " + h.money(reference));
        form.e("amount", "Quanto ainda falta pagar na fatura do banco? (R$)", "", true);
        form.info("Copie o restante a pagar da MESMA fatura no banco, sem somar parcelas de outros meses. Este é um ajuste do valor previsto: não paga a fatura, não retira dinheiro da conta e preserva compras e parcelas futuras. Se o erro for um pagamento marcado indevidamente, use Corrigir pagamento.");
        form.c("confirmed", "Conferi no banco o mês e o valor restante desta fatura", false);
        form.show("Corrigir fatura mensal", "Ver resultado", () -> {
            if (!form.checked("confirmed")) throw new IllegalArgumentException("Confira o mês e o valor no banco e marque a confirmação.");
            long wanted = form.amount("amount");
            JSONObject next = BankIntegration.correctInvoice(h.state, id, month, wanted);
            preview(h, next, digest, "Aplicar correção da fatura", card.optString("name") + " · " + h.mlabel(month)
                + "\nFalta pagar: " + h.money(reference) + " → " + h.money(wanted)
                + "\nDiferença no compromisso deste mês: " + h.money(wanted - reference) + "\nO ajuste não identifica a causa da divergência. Os lançamentos foram preservados para conferência e a alteração pode ser desfeita.");
        });
    }

    /**
     * Main review list. Without a snapshot it shows only a note and a link to the banks section.
     * Otherwise it filters rows by h.bankFilter, paginates them 20 per page, and draws one card
     * per row with a single action button.
     */
    public static void review(MainActivity h) {
        JSONObject snapshot = h.bankValue("bank_snapshot");
        if (snapshot == null) {
            h.note(h.content, "Faça a primeira consulta para revisar os movimentos.");
            h.content.addView(h.button("Abrir meus bancos", true, () -> { h.section = "banks"; h.render(); }));
            return;
        }
        h.addText(h.content, "Revisar extrato", 24, MainActivity.INK, true);
        h.space(h.content, 9);
        h.help(h.content, "review-help", "Como revisar", "Sugestões pelo nome e repetição das cobranças. Possível assinatura precisa de confirmação. Vincule transferências, pagamentos de fatura e parcelas já cadastradas para não contar duas vezes.");
        h.content.addView(h.button("Contas, saldos e faturas", false, () -> { h.section = "banks"; h.render(); }));
        h.space(h.content, 10);
        String[] filters = {"Pendentes deste mês","Pendentes · todo o histórico","Possíveis assinaturas","Já revisados"};
        // Picking a filter stores its index, resets to the first page and re-renders. The index
        // doubles as the position in filters.
        h.content.addView(h.button("Mostrar: "+filters[h.bankFilter],false,()->protect(h,new AlertDialog.Builder(h).setTitle("Filtrar extrato").setSingleChoiceItems(filters,h.bankFilter,(dialog,which)->{h.bankFilter=which;h.bankPage=0;dialog.dismiss();h.render();}).setNegativeButton("Fechar",null).create())));
        h.space(h.content,16);
        List<Row> filtered=new ArrayList<>();
        String currentMonth=Engine.month(h.now);
        for(Row candidate:rows(snapshot)){
            boolean unresolved=pending(h.state,candidate);
            String candidateMonth=Engine.month(BankIntegration.date(candidate.tx.optString("date")));
            // Filter 0 keeps pending rows from the current calendar month. Filter 1 keeps pending
            // rows from any month. Filter 2 keeps subscription suggestions whether pending or not.
            // Filter 3 keeps resolved rows only.
            if((h.bankFilter==0&&(!unresolved||!candidateMonth.equals(currentMonth)))||(h.bankFilter==1&&!unresolved)||(h.bankFilter==2&&!candidate.suggestion.subscription)||(h.bankFilter==3&&unresolved))continue;
            filtered.add(candidate);
        }
        // pages is the last page index. Example: 45 rows give 44/20 = 2, so pages 0 to 2. An empty
        // list gives -1/20 = 0 through Java's truncation, so page 0 with start and end both 0. The
        // stored page is clamped so a shrunk list never starts past its end.
        final int pageSize=20;int pages=Math.max(0,(filtered.size()-1)/pageSize);h.bankPage=Math.max(0,Math.min(h.bankPage,pages));int start=h.bankPage*pageSize,end=Math.min(filtered.size(),start+pageSize);
        h.addText(h.content,filtered.size()+" movimentação(ões) · página "+(h.bankPage+1),11,MainActivity.MUTED,false);
        h.space(h.content,12);
        for (int i = start; i<end; i++) {
            Row item=filtered.get(i);
            // The link and decision are read at render time, and the button lambda below captures
            // these values.
            JSONObject link=BankIntegration.link(h.state,item.bank,item.remote),decision=BankIntegration.decision(h.state,item.key());
            LinearLayout card=h.card(h.content,Color.WHITE,16);
            String dir=BankIntegration.direction(item.tx);
            h.addText(card,item.tx.optString("description","Movimentação"),15,MainActivity.INK,true);
            h.space(card,7);
            h.addText(card,(dir.equals("OUT")?"Saída · ":dir.equals("IN")?"Entrada/crédito · ":"Movimento · ")+h.money(item.tx.optLong("amountCents")),20,MainActivity.INK,true);
            h.addText(card,h.dlabel(BankIntegration.date(item.tx.optString("date")))+" · "+PurchaseEngine.bankName(item.bank)+" · "+item.remote.optString("name"),10,MainActivity.MUTED,false);
            // The category suggestion and the duplicate warning are shown only for outgoing
            // movements.
            if (dir.equals("OUT")) {
                h.space(card,9);h.addText(card,(item.suggestion.subscription?"Possível assinatura · ":"Sugestão · ")+item.suggestion.category,12,MainActivity.FOREST,true);
                h.help(card,"suggestion-"+item.key(),"Por que essa sugestão?",item.suggestion.reason+" Confiança: "+item.suggestion.confidence.toLowerCase()+".");
                List<JSONObject> duplicates=BankIntegration.candidates(h.state,item.bank,item.remote,item.tx);
                // The shortcut to the existing expense appears only while the row is still
                // pending. The warning itself stays after review.
                if(!duplicates.isEmpty()){h.addText(card,"Possível duplicata · "+duplicates.size()+" gasto(s) parecido(s)",10,MainActivity.DANGER,true);if(pending(h.state,item)){h.space(card,9);card.addView(h.button("Conferir gasto já registrado",false,()->match(h,item,"existing")));}}
            }
            // A decision that still counts as pending means its fingerprint no longer matches, so
            // the bank changed the transaction after review.
            if (decision!=null) { h.space(card,7);h.addText(card,pending(h.state,item)?"O banco alterou os dados após sua revisão. Confira o lançamento existente.":"Já revisado · "+action(decision.optString("action")),10,MainActivity.MUTED,true); }
            h.space(card,12);
            // The tap is routed by the state at tap time. With no link it goes to reconcile. A
            // resolved row goes to reviewed with the decision captured at render. A pending row
            // goes to menu. The second argument makes the button prominent only when a link
            // exists.
            card.addView(h.button(link==null?"Associar conta primeiro":pending(h.state,item)?"Revisar movimentação":"Ver revisão",link!=null,()->{if(link==null)reconcile(h,item.bank,item.remote,item.source,item.snapshot);else if(!pending(h.state,item))reviewed(h,item,decision);else menu(h,item);}));
            h.space(h.content,13);
        }
        if (filtered.isEmpty()) h.note(h.content,"Nenhum movimento nesse filtro. Use todo o histórico ou consulte os bancos para buscar uma atualização.");
        LinearLayout pager=h.row();
        // The previous and next buttons appear only when such a page exists. render clamps the
        // page again anyway.
        if(start>0)pager.addView(h.button("‹ Anterior",false,()->{h.bankPage--;h.render();}),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        if(end<filtered.size())pager.addView(h.button("Próxima ›",false,()->{h.bankPage++;h.render();}),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        h.content.addView(pager);
    }

    /**
     * Options for a resolved row. Editing the category is offered only when the decision's target
     * expense still exists, which shifts the indexes. Index 0 therefore means "edit" only when
     * expense is non-null, and otherwise the only option is reopening.
     */
    static void reviewed(MainActivity h, Row row, JSONObject decision) {
        List<String> options = new ArrayList<>();
        JSONObject expense = Engine.find(h.state, "expenses", decision.optString("target"));
        if (expense != null) options.add("Corrigir descrição / categoria");
        options.add("Reabrir revisão deste movimento");
        // Captured when this menu opens and used by the nested reopen confirmation.
        String digest = UndoEngine.digest(h.state);
        protect(h,new AlertDialog.Builder(h)
            .setTitle(action(decision.optString("action")))
            .setItems(options.toArray(new String[0]), (ignored, selected) -> {
                if (expense != null && selected == 0) {
                    editCategory(h, expense);
                    return;
                }
                protect(h,new AlertDialog.Builder(h)
                    .setTitle("Reabrir a revisão?")
                    .setMessage("O movimento volta à lista de pendentes. O gasto, a parcela, o saldo e as baixas que já foram confirmados são preservados. Ao revisar, vincule o lançamento existente para evitar duplicação.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Reabrir", (inner,which)->{try{persist(h,BankIntegration.reopenDecision(h.state,row.key()),digest);}catch(Exception exception){message(h,"Reabra a lista",exception.getMessage());}})
                    .create());
            })
            .setNegativeButton("Fechar", null)
            .create());
    }

    /**
     * Maps stored decision codes to labels. Any other code, including "ignored", reads as an
     * ignored movement.
     */
    static String action(String value) {
        if (value.equals("expense")) return "Gasto categorizado";
        if (value.equals("existing")) return "Vinculado a gasto existente";
        if (value.equals("bill")) return "Conta paga reconhecida";
        if (value.equals("income")) return "Recebimento reconhecido";
        if (value.equals("installment")) return "Parcela existente reconhecida";
        if (value.equals("plan")) return "Parcelamento criado";
        if (value.equals("transfer")) return "Transferência / pagamento de fatura";
        return "Movimento ignorado";
    }

    /**
     * Expenses marked autoExpected get only a pointer to where they are edited. Others get a form
     * that changes name and category through BankIntegration.reclassify, saved directly without
     * preview.
     */
    public static void editCategory(MainActivity h, JSONObject expense) {
        if (expense.optBoolean("autoExpected")) {
            message(h,"Previsão de assinatura","Ajuste esta previsão em Meus dados → Assinaturas. As cobranças reais continuam com categoria editável.");
            return;
        }
        // The same category array serves as labels and values. The default is "Outros" when the
        // expense has no category.
        MainActivity.Form form = h.new Form();form.e("name","Descrição",expense.optString("name"),false);form.s("category","Categoria",Arrays.asList(PurchaseEngine.CATEGORIES),Arrays.asList(PurchaseEngine.CATEGORIES),expense.optString("category","Outros"));
        form.info("Altera apenas a descrição e a categoria. O valor, o saldo e a fatura permanecem iguais, inclusive em compras já pagas.");
        String digest=UndoEngine.digest(h.state);
        form.show("Corrigir categoria do gasto","Salvar categoria",()->persist(h,BankIntegration.reclassify(h.state,expense.optString("id"),form.required("name"),form.choice("category")),digest));
    }

    /**
     * Builds parallel label and key lists, so the selected index maps straight to a key. For
     * outgoing movements "existing" comes first when duplicates exist and after "expense"
     * otherwise. "bill" is offered only for accounts and "plan" only for cards. Transfer and
     * ignore are always present, and an incoming movement relabels the ignore entry without
     * changing its key.
     */
    static void menu(MainActivity h, Row row) {
        String dir = BankIntegration.direction(row.tx);
        boolean credit = row.remote.optString("type").equals("CREDIT");
        List<String> labels = new ArrayList<>(), keys = new ArrayList<>();
        if (dir.equals("OUT")) {
            List<JSONObject> duplicates = BankIntegration.candidates(h.state, row.bank, row.remote, row.tx);
            if (!duplicates.isEmpty()) { labels.add("Conferir gasto já registrado · " + duplicates.size() + " parecido(s)"); keys.add("existing"); }
            labels.add(row.suggestion.subscription ? "Registrar esta cobrança de assinatura" : "Registrar esta cobrança como gasto"); keys.add("expense");
            if (duplicates.isEmpty()) { labels.add("Procurar gasto já cadastrado"); keys.add("existing"); }
            if (!credit) { labels.add("Vincular a uma conta fixa já cadastrada"); keys.add("bill"); }
            labels.add("Vincular a uma parcela de compra já cadastrada"); keys.add("installment");
            if (credit) { labels.add("Cadastrar parcelamento desta compra"); keys.add("plan"); }
        } else if (dir.equals("IN") && !credit) { labels.add("Confirmar entrada prevista que já recebi"); keys.add("income"); }
        labels.add("Transferência / pagamento de fatura"); keys.add("transfer");
        labels.add(dir.equals("IN") ? "Outra entrada/crédito · já no saldo" : "Ignorar este movimento"); keys.add("ignored");
        // Dispatch by key. "expense" and "plan" open their forms, the four linking keys open
        // match, and "transfer" and "ignored" go to ignore.
        protect(h,new AlertDialog.Builder(h).setTitle("Como revisar esta cobrança?").setItems(labels.toArray(new String[0]), (d, selected) -> {
            String key = keys.get(selected);
            if (key.equals("expense")) expense(h, row);
            else if (key.equals("plan")) plan(h, row);
            else if (Arrays.asList("existing","bill","income","installment").contains(key)) match(h, row, key);
            else ignore(h, row, key);
        }).setNegativeButton("Depois", null).create());
    }

    /**
     * Registers a transaction as an expense. Without a link it sends the user to reconcile first.
     * On submit it enforces the duplicate and installment confirmations, builds the new state with
     * BankIntegration.expense, and previews it.
     */
    static void expense(MainActivity h, Row row) {
        JSONObject link = BankIntegration.link(h.state, row.bank, row.remote);
        if (link == null) { reconcile(h, row.bank, row.remote, row.source, row.snapshot); return; }
        MainActivity.Form form = h.new Form();
        boolean credit = row.remote.optString("type").equals("CREDIT");
        form.e("name","O que foi comprado?",row.tx.optString("description","Compra"),false);
        form.info("Valor no banco: "+h.money(row.tx.optLong("amountCents"))+" · "+h.dlabel(BankIntegration.date(row.tx.optString("date"))));
        form.s("category","Categoria · pode corrigir a sugestão",Arrays.asList(PurchaseEngine.CATEGORIES),Arrays.asList(PurchaseEngine.CATEGORIES),row.suggestion.category);
        form.info(row.suggestion.reason);
        if (row.suggestion.subscription) form.info("Você está registrando esta cobrança da assinatura. Os próximos meses não serão cadastrados automaticamente.");
        String note;
        if (credit) { JSONObject card = Engine.find(h.state, "cards", link.optString("localId"));
            // The default invoice month comes from the card's cycle and the transaction date. The
            // "included" box defaults to whether that card and month are anchored by an earlier
            // reconciliation.
            String defaultMonth=Engine.invoiceMonth(card, BankIntegration.date(row.tx.optString("date")));form.months("month","Em qual mês esta compra será paga?",defaultMonth);form.c("included","Esta compra já está no valor da fatura que conciliei",BankIntegration.anchored(h.state,card.optString("id"),defaultMonth));
            note="Marcar como incluída detalha a fatura sem aumentar a dívida. Se ela ainda não está na fatura conciliada, deixe desmarcado para incluí-la na previsão."; }
        else note="A saída já está no saldo do banco conciliado. Categorizar não desconta o dinheiro novamente.";
        form.info(note);
        // Similar expenses are looked up once when the form opens. Submitting requires the
        // "distinct" confirmation only if some were found then.
        List<JSONObject> similar=BankIntegration.candidates(h.state,row.bank,row.remote,row.tx);boolean duplicate=!similar.isEmpty();if(duplicate)form.c("distinct","Conferi os gastos parecidos e esta é outra compra",false);
        if (row.tx.optInt("totalInstallments", 1) > 1) { form.info("O banco informa parcelamento. Você pode voltar e escolher um parcelamento existente ou cadastrar as parcelas restantes."); form.c("only","Registrar só esta parcela; vou conferir as demais no planejamento",false); }
        // The budget box defaults to checked and is hidden when no spending goal is set.
        form.c("budget","Contar na meta opcional de gastos",true);if(!Monthly.goal(h.state))form.checks.get("budget").setVisibility(View.GONE);
        String digest = UndoEngine.digest(h.state);
        form.show("Confirmar gasto do extrato", "Ver resultado", () -> {
            if (duplicate && !form.checked("distinct")) throw new IllegalArgumentException("Confira se a compra já está registrada antes de criar outra.");
            // A transaction reporting more than one installment can be saved only after the user
            // confirms registering just this one.
            if (row.tx.optInt("totalInstallments", 1) > 1 && !form.checked("only")) throw new IllegalArgumentException("Confira o parcelamento ou confirme que quer registrar somente esta parcela.");
            // Accounts pass an empty month and included false, so only cards can mark an expense
            // as already inside a reconciled invoice.
            JSONObject next = BankIntegration.expense(h.state,row.bank,row.remote,row.tx,form.required("name"),form.choice("category"),credit?form.choice("month"):"",credit&&form.checked("included"),form.checked("budget"),h.now);
            preview(h, next, digest, "Confirmar gasto", credit&&form.checked("included")?"A categoria será detalhada nos gráficos. O valor já incluído na fatura não será somado novamente.":"O gasto entra no histórico e na categoria escolhida. Confira a previsão antes de aplicar.");
        });
    }

    /**
     * Links a transaction to an existing record of the given type. Without a link it sends the
     * user to reconcile first. Candidates come from existingMatches for "existing", bills of
     * exactly the same amount for "bill", every income for "income", and plans otherwise. An empty
     * list goes to noMatch instead of showing a form.
     */
    static void match(MainActivity h, Row row, String type) {
        JSONObject link = BankIntegration.link(h.state, row.bank, row.remote);
        if (link == null) { reconcile(h, row.bank, row.remote, row.source, row.snapshot); return; }
        boolean credit = row.remote.optString("type").equals("CREDIT");
        MainActivity.Form form = h.new Form();
        // The calendar month of the transaction date, which becomes the default month field for
        // non-"existing" types.
        String month = Engine.month(BankIntegration.date(row.tx.optString("date")));
        form.info("Movimentação: "+row.tx.optString("description")+" · "+h.money(row.tx.optLong("amountCents"))+". O saldo conciliado já considera esse dinheiro.");
        List<String> labels=new ArrayList<>(),ids=new ArrayList<>(); if(type.equals("existing")){for(JSONObject e:BankIntegration.existingMatches(h.state,row.bank,row.remote,row.tx)){labels.add(e.optString("name")+" · "+h.money(e.optLong("amount"))+" · "+e.optString("date")+" · "+e.optString("category"));ids.add(e.optString("id"));}
            form.info("Os gastos de datas mais próximas aparecem primeiro. Confira a descrição, a data e o cartão/conta: uma cobrança mensal de outro mês precisa ter seu próprio lançamento.");}
        else if(type.equals("bill"))for(JSONObject item:Engine.rows(h.state,"bills")){if(item.optLong("amount")==row.tx.optLong("amountCents")){labels.add(item.optString("name")+" · "+item.optString("category"));ids.add(item.optString("id"));}}
        else if(type.equals("income"))for(JSONObject item:Engine.rows(h.state,"incomes")){labels.add(item.optString("name")+" · previsto "+h.money(item.optLong("amount")));ids.add(item.optString("id"));}
        else for(JSONObject item:Planning.plans(h.state)){if(credit?item.optString("cardId").equals(link.optString("localId")):!item.has("cardId")){labels.add(item.optString("name")+" · parcela "+h.money(item.optLong("amount")));ids.add(item.optString("id"));}}
        if(ids.isEmpty()){noMatch(h,row,type);return;}
        form.s("target","Qual lançamento corresponde a este movimento?",labels,ids,null);
        // "existing" has no month field and passes an empty month to resolve.
        if(!type.equals("existing"))form.months("month",type.equals("income")?"Mês da entrada prevista":"Mês do compromisso / parcela",month);
        form.c("same","Conferi: é o mesmo lançamento, não é uma nova despesa",false);
        form.info(type.equals("income")?"O recebimento sai das entradas futuras. O valor real fica no histórico, sem somar novamente ao saldo.":type.equals("bill")?"A conta fica paga nesse mês, sem descontar novamente o saldo nem criar outro gasto no gráfico.":"O lançamento existente será reconhecido. Nenhuma nova compra será criada.");
        String digest=UndoEngine.digest(h.state);
        form.show("Vincular movimentação","Ver resultado",()->{
            if(!form.checked("same"))throw new IllegalArgumentException("Confira e confirme que é o mesmo lançamento.");
            JSONObject next=BankIntegration.resolve(h.state,row.bank,row.remote,row.tx,type,form.choice("target"),type.equals("existing")?"":form.choice("month"));
            preview(h,next,digest,"Confirmar vínculo",form.checked("same")?"Esta movimentação será vinculada ao cadastro selecionado, sem alterar o saldo bancário conciliado.":"");
        });
    }
    /**
     * Fallback when match finds no candidate. Back always returns to menu. For bill and income the
     * positive button opens the bills or incomes section. For installment with existing matching
     * expenses it offers both viewing them and registering. Otherwise it offers registering the
     * charge as an expense.
     */
    static void noMatch(MainActivity h,Row row,String type){
        boolean plan=type.equals("installment"),existing=type.equals("existing");
        String title=plan?"Nenhum parcelamento cadastrado":existing?"Nenhum gasto para vincular":type.equals("bill")?"Nenhuma conta fixa com este valor":"Nenhuma entrada prevista cadastrada";
        String body=plan?"Esta opção procura parcelas de uma compra já cadastrada em Parcelamentos. Uma cobrança de assinatura pode ser registrada como gasto. Confira primeiro se esta mesma cobrança já aparece nos seus gastos.":existing?"Não encontramos um gasto com este valor no mesmo cartão/conta. Se esta cobrança ainda não foi registrada, você pode cadastrá-la diretamente pelo extrato.":"O vínculo precisa de um compromisso compatível. Confira seus cadastros; este movimento continuará disponível para revisão.";
        AlertDialog.Builder dialog=new AlertDialog.Builder(h).setTitle(title).setMessage(body).setNegativeButton("Voltar à revisão",(ignored,which)->menu(h,row));
        if(!plan&&!existing)dialog.setPositiveButton("Conferir cadastros",(ignored,which)->{h.tab="data";h.section=type.equals("income")?"incomes":"bills";h.render();});
        else if(plan&&!BankIntegration.existingMatches(h.state,row.bank,row.remote,row.tx).isEmpty()){dialog.setPositiveButton("Ver gasto já registrado",(ignored,which)->match(h,row,"existing"));dialog.setNeutralButton("Registrar cobrança",(ignored,which)->expense(h,row));}
        else dialog.setPositiveButton("Registrar esta cobrança",(ignored,which)->expense(h,row));
        protect(h,dialog.create());
    }

    /**
     * Confirms a decision that creates no record, for the keys "transfer" and "ignored". resolve
     * gets an empty target and month, and the digest is taken when the dialog opens.
     */
    static void ignore(MainActivity h, Row row, String type) {
        String digest = UndoEngine.digest(h.state);
        String body=type.equals("transfer")?"Transferências e pagamentos de fatura não serão contados como nova compra. Confira o saldo das duas contas e concilie a fatura para refletir um pagamento já feito.":"O movimento sai da fila de pendentes. O saldo conciliado permanece igual e nenhuma despesa ou receita prevista será criada.";
        protect(h,new AlertDialog.Builder(h).setTitle(type.equals("transfer")?"Separar transferência / fatura?":"Concluir esta revisão?").setMessage(body).setNegativeButton("Cancelar",null).setPositiveButton("Confirmar",(ignored,which)->{try{persist(h,BankIntegration.resolve(h.state,row.bank,row.remote,row.tx,type,"",""),digest);}catch(Exception exception){message(h,"Não foi possível salvar",exception.getMessage());}}).create());
    }

    /**
     * Creates an installment plan on the linked card. menu offers "plan" only for CREDIT rows, and
     * menu is reached only from a row that has a link.
     */
    static void plan(MainActivity h, Row row) {
        MainActivity.Form form = h.new Form();
        JSONObject link = BankIntegration.link(h.state, row.bank, row.remote);
        JSONObject card = Engine.find(h.state, "cards", link.optString("localId"));
        String month = Engine.invoiceMonth(card, BankIntegration.date(row.tx.optString("date")));
        form.e("name","O que foi comprado?",row.tx.optString("description","Compra parcelada"),false);
        form.s("category","Categoria",Arrays.asList(PurchaseEngine.CATEGORIES),Arrays.asList(PurchaseEngine.CATEGORIES),row.suggestion.category);
        form.info("Parcela recebida no extrato: "+h.money(row.tx.optLong("amountCents"))+". Confira as quantidades e as parcelas que já estavam pagas.");
        // Defaults come from the bank: total is totalInstallments or 2, and paid is
        // installmentNumber − 1 but at least 0. Example: installment 3 of 10 gives total 10 and
        // paid 2.
        form.e("total","Total de parcelas da compra",String.valueOf(row.tx.optInt("totalInstallments",2)),true);
        form.e("paid","Parcelas anteriores já pagas · confirme",String.valueOf(Math.max(0,row.tx.optInt("installmentNumber",1)-1)),true);
        // The last-installment value starts at this transaction's amount, so an even split needs
        // no editing.
        form.e("last","Valor da última parcela (R$)",h.value(row.tx.optLong("amountCents")),true);
        form.months("month","Mês da primeira parcela restante",month);
        // Defaults to whether that card and month are already anchored by a reconciliation, as in
        // expense.
        form.c("included","A primeira restante já está na fatura conciliada",BankIntegration.anchored(h.state,card.optString("id"),month));
        form.c("confirmed","Conferi que esta compra ainda não tem parcelamento cadastrado",false);
        form.info("As parcelas restantes entram nos meses seguintes. Parcelas futuras não são tratadas como assinatura. A primeira incluída detalha a fatura sem cobrar duas vezes.");
        String digest = UndoEngine.digest(h.state);
        form.show("Cadastrar parcelas do extrato", "Ver resultado", () -> {
            if (!form.checked("confirmed")) throw new IllegalArgumentException("Confira se este parcelamento já existe.");
            // total is limited to 1–120 and paid to 0–119, and paid must stay below total.
            // Example: total 10 with paid 10 is rejected because no installment would remain.
            int total=PlanningScreens.integer(form,"total",1,120),paid=PlanningScreens.integer(form,"paid",0,119);
            if(paid>=total) throw new IllegalArgumentException("Confira quantas parcelas ainda restam.");
            JSONObject next=BankIntegration.installment(h.state,row.bank,row.remote,row.tx,form.required("name"),form.choice("category"),form.choice("month"),total,paid,form.amount("last"),form.checked("included"),true);
            preview(h,next,digest,"Confirmar parcelamento","Somente as parcelas ainda não pagas entram no planejamento. A primeira já conciliada não é somada novamente.");
        });
    }
}

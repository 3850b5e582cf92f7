/*
 * Builds the purchase-capture screens: the form that records a purchase, the setup and
 * pending-review cards, the review inbox, the capture and pop-up settings, a diagnostics sheet,
 * and a spending-by-category card. Cards and buttons are added to activity.content, and navigation
 * works by setting activity.tab and activity.section and then calling activity.render(). The
 * settings screens and open() share keys in the "capture" SharedPreferences, such as overlay,
 * overlay_fullscreen_v2 and bank_*. The dialogs built and stored here share the
 * activity.openDialog slot, so a screen that opens another dialog first dismisses whatever that
 * slot holds.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;

/**
 * Static builders for the purchase-capture screens. Every dialog opened here is stored in
 * activity.openDialog and clears that slot on dismiss only if it still holds the same dialog.
 */
public final class PurchaseScreens {
    /**
     * Opens the purchase form for a pending notification event, for a manual entry when event is
     * null, or for a test event when test is true. Test mode skips the account guard, the
     * duplicate check and the PurchaseStore.popup call. The form reports back through the Host
     * callbacks, and the dismiss listener decides which overlay step follows.
     */
    public static void open(MainActivity activity, JSONObject event, boolean test) {
        // Outside test mode the form needs real data: demo state, or no accounts and no cards at
        // all, redirects the user instead of opening the form.
        if (!test && (activity.state.optBoolean("demo") || (Engine.rows(activity.state,"accounts").isEmpty() && Engine.rows(activity.state,"cards").isEmpty()))) {
            activity.toast("Cadastre seu caixa ou um cartão para calcular o impacto da compra.");
            // Demo users are sent back through activity.start(); users with real but empty data go
            // to the accounts section of the data tab.
            if (activity.state.optBoolean("demo")) activity.start();
            else { activity.tab="data"; activity.section="accounts"; activity.render(); }
            return;
        }
        try {
            // An event that was already saved leaves an expense or planning row whose id is
            // "capture_" plus the event id, found in either store. For example, event id "42"
            // matches "capture_42". That event is then ignored in the queue so it is not offered a
            // second time.
            if (event != null && !test && (Engine.find(activity.state,"expenses","capture_"+event.optString("id")) != null
                    || Planning.find(activity.state,"capture_"+event.optString("id")) != null)) {
                PurchaseStore.ignore(activity,event.optString("id"));
                activity.toast("Essa compra já foi registrada.");
                activity.render();
                return;
            }
            // The full-screen layout applies only to events. A manual entry (null event) always
            // uses the compact window, whatever the preference says.
            boolean screenMode = event != null && activity.getSharedPreferences("capture", android.content.Context.MODE_PRIVATE)
                    .getBoolean("overlay_fullscreen_v2", false);
            Dialog dialog = new Dialog(activity);
            // Both callbacks dismiss, reload and render, but in a different order: close dismisses
            // first, while saved reloads activity.state before dismissing. Both end with render,
            // so the screen shows the reloaded state.
            PurchaseView.Host host = new PurchaseView.Host() {
                @Override
                public void close() {
                    dialog.dismiss();
                    activity.reloadState();
                    activity.render();
                }
                @Override
                public void saved(JSONObject ignored) {
                    activity.reloadState();
                    dialog.dismiss();
                    activity.render();
                }
            };
            PurchaseView view = new PurchaseView(activity, event, test, host, screenMode);
            dialog.setContentView(view.view);
            // Runs on every dismissal, whether through Host, back press, or another screen
            // dismissing activity.openDialog. The view is shut down first, then the shared slot is
            // released.
            dialog.setOnDismissListener(ignoredDialog -> {
                view.shutdown();
                // The identity check keeps a newer dialog that already replaced this one in the
                // slot from being cleared by accident.
                if (activity.openDialog == dialog) activity.openDialog = null;
                KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(android.content.Context.KEYGUARD_SERVICE);
                // If the screen is locked when the form closes, the event is handed to
                // PurchaseOverlay.interrupted. Otherwise any pending overlay work is resumed.
                if (keyguard.isKeyguardLocked()) PurchaseOverlay.interrupted(activity, event, test);
                else PurchaseOverlay.resumePending(activity);
            });
            // Registered before show() so any other screen that dismisses activity.openDialog
            // closes this form too.
            activity.openDialog = dialog;
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(AppTheme.background(Color.TRANSPARENT)));
            ScreenPrivacy.apply(activity, window);
            dialog.show();
            // Called only after show() has succeeded and only for real events, so a test event or
            // a manual entry never reaches PurchaseStore.popup.
            if (event != null && !test) PurchaseStore.popup(activity,event.optString("id"),false);
            // Full-screen mode fills the window, so the content asks for system-window insets to
            // keep clear of the status and navigation bars.
            if (screenMode) {
                view.view.setFitsSystemWindows(true);
                view.view.requestApplyInsets();
            }
            // The keyboard starts hidden, and when it opens the window resizes instead of covering
            // the form.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The compact width is the screen width minus a 24dp margin, capped at 420dp. For
            // example, if dp(24) is 72px and dp(420) is 1260px on a 1080px-wide display, the width
            // is min(1008, 1260) = 1008px, and the height wraps the content.
            window.setLayout(screenMode ? ViewGroup.LayoutParams.MATCH_PARENT
                    : Math.min(activity.getResources().getDisplayMetrics().widthPixels-activity.dp(24),activity.dp(420)),
                    screenMode ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception error) { activity.toast("Não foi possível abrir o cadastro de compra. Confira seus dados iniciais."); }
    }

    /**
     * Looks up one queued event by id in the queue's "pending" rows. If reading the queue throws,
     * it shows a toast and returns null.
     */
    public static JSONObject pending(MainActivity activity,String id){
        try { return Engine.find(PurchaseStore.queue(activity),"pending",id); }
        catch(Exception e){ activity.toast("Não foi possível abrir os avisos protegidos."); return null; }
    }

    /**
     * Draws the onboarding card only for a non-demo user with no accounts. Its numbered buttons
     * each jump to one section of the data tab.
     */
    public static void setup(MainActivity activity) {
        if (activity.state.optBoolean("demo")) return;
        boolean seedMissing = Engine.rows(activity.state,"accounts").isEmpty();
        // Past this return, seedMissing is true, so each ternary below takes its first branch.
        if (!seedMissing) return;
        LinearLayout block=activity.card(activity.content,Color.WHITE,18);
        activity.addText(block,seedMissing ? "Monte seu ponto de partida" : "Sua base financeira",
                16,MainActivity.INK,true);
        activity.space(block,8);
        activity.addText(block,"Cadastre contas, cartões e entradas.",12,MainActivity.MUTED,false);
        activity.space(block,12);
        block.addView(activity.button(seedMissing ? "1. Cadastrar meu caixa" : "Conferir caixa e reservas",seedMissing,()->{
            activity.tab="data"; activity.section="accounts"; activity.render();
        }));
        activity.space(block,8);
        // The cards step is also shown on its own when accounts exist but no cards are registered.
        if (seedMissing || Engine.rows(activity.state,"cards").isEmpty()) {
            block.addView(activity.button("2. Cadastrar faturas e cartões",false,()->{
                activity.tab="data"; activity.section="cards"; activity.render();
            }));
            activity.space(block,8);
        }
        if (seedMissing) {
            block.addView(activity.button("3. Cadastrar contas e vencimentos",false,()->{
                activity.tab="data"; activity.section="bills"; activity.render();
            }));
            activity.space(block,8);
            block.addView(activity.button("4. Cadastrar entradas previstas",false,()->{
                activity.tab="data"; activity.section="incomes"; activity.render();
            }));
            activity.space(block,8);
        }
        block.addView(activity.button("Configurar avisos de compra",false,()->{ AccountScreens.open(activity); configure(activity); }));
        activity.space(activity.content,17);
    }

    /**
     * Shows the review card only when at least one event is waiting in the pending queue.
     */
    public static void summary(MainActivity activity) {
        int pending = 0;
        try { pending = Engine.arr(PurchaseStore.queue(activity),"pending").length(); }
        catch (Exception ignored) {}
        if (pending==0) return;
        LinearLayout box = activity.card(activity.content, Color.rgb(253, 237, 234), 16);
        activity.addText(box, pending+" compra(s) para revisar", 15, MainActivity.INK, true);
        activity.space(box,5);
        activity.addText(box,"Aguardando confirmação · saldo ainda não alterado",11,MainActivity.MUTED,false);
        activity.space(box,10);
        box.addView(activity.button("Revisar compras",true,()->{ activity.tab="data"; activity.section="purchases"; activity.render(); }));
        activity.space(activity.content,17);
    }

    /**
     * Lists each pending event with two actions: open the form for that event, or ignore it. A
     * failure to read the queue replaces the list with a note.
     */
    public static void inbox(MainActivity activity) {
        LinearLayout box = activity.card(activity.content, MainActivity.SOFT, 19);
        activity.addText(box, "Compras para revisar", 19, MainActivity.INK, true);
        activity.space(box,8);
        activity.addText(box,"Confirme a compra para atualizar o saldo.",12,MainActivity.MUTED,false);
        activity.space(box,12);
        // A null event opens the manual form in compact mode. Because test is false, the account
        // guard still applies.
        box.addView(activity.button("Registrar compra agora",true,()->open(activity,null,false)));
        activity.space(activity.content,17);
        try {
            List<JSONObject> queue=Engine.rows(PurchaseStore.queue(activity),"pending");
            activity.addText(activity.content,"Aguardando sua confirmação · "+queue.size(),16,MainActivity.INK,true);
            activity.space(activity.content,10);
            if(queue.isEmpty()) activity.note(activity.content,"Nenhuma compra pendente.");
            for(JSONObject item:queue){
                LinearLayout row=activity.card(activity.content,Color.WHITE,16);
                activity.addText(row,PurchaseEngine.bankName(item.optString("bank"))+" · "
                        +item.optString("date"),14,MainActivity.INK,true);
                activity.space(row,8);
                // An amount of 0 or less means no suggested value was captured, so the row asks
                // the user to enter it. A positive amount is shown through activity.money.
                activity.addText(row,item.optLong("amount")>0 ? activity.money(item.optLong("amount"))
                        +" · valor sugerido":"Informe o valor da compra",20,MainActivity.INK,false);
                activity.space(row,5);
                activity.addText(row,"Ainda não altera seu orçamento.",10,MainActivity.MUTED,false);
                activity.space(row,10);
                row.addView(activity.button("O que foi essa compra?",true,()->open(activity,item,false)));
                activity.space(row,8);
                // Ignoring removes the entry through PurchaseStore and re-renders, so the list and
                // its count update at once.
                row.addView(activity.button("Ignorar · não é uma nova compra",false,()->{
                    try{ PurchaseStore.ignore(activity,item.optString("id")); activity.render(); }
                    catch(Exception e){ activity.toast("Não foi possível ignorar este aviso."); }
                }));
                activity.space(activity.content,12);
            }
        } catch (Exception error) {
        activity.note(activity.content,"Não foi possível abrir a lista protegida de compras. Os dados existentes foram preservados.");
        }
    }

    /**
     * On API 33 and above, when notifications are not allowed, requests POST_NOTIFICATIONS at
     * runtime with request code 91. In every other case it opens this app's system notification
     * settings.
     */
    static void notificationPermission(MainActivity activity){
        if(Build.VERSION.SDK_INT>=33&&!PurchaseAlerts.allowed(activity)){
            activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},91); return;
        }
        activity.startActivity(new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,activity.getPackageName()));
    }

    /**
     * A fixed sample event whose id is "test", with bank "nubank", amount 20000 and today's date.
     * open() and PurchaseOverlay receive it exactly like a real event.
     */
    public static JSONObject testEvent(){
        return Engine.obj("id","test","bank","nubank","amount",20000,"date",Engine.today().toString());
    }

    /**
     * Sends a test notification, then shows the test event either as an overlay or inside the app.
     */
    static void testAlert(MainActivity activity){
        if(activity.openDialog!=null) activity.openDialog.dismiss();
        PurchaseAlerts.test(activity); JSONObject test=testEvent();
        // The overlay path is tried only when the "overlay" preference is on, and it counts only
        // if PurchaseOverlay.show reports success (true).
        if(activity.getSharedPreferences("capture",android.content.Context.MODE_PRIVATE).getBoolean("overlay",false)
                && PurchaseOverlay.show(activity,test,true)) return;
        // When the overlay is off or fails, the test form opens in the app with test=true, which
        // skips the data guard and the duplicate check.
        open(activity,test,true);
        activity.toast("Teste aberto no app. Para abrir sobre outros apps, ative o pop-up e permita sobreposição no Android.");
    }

    /**
     * Asks before turning on the pop-up. On confirmation it sets compact mode and sound, then
     * starts whichever permission step is still missing.
     */
    static void enablePopupAlert(MainActivity activity){
        if(activity.openDialog!=null) activity.openDialog.dismiss();
        AlertDialog dialog=new AlertDialog.Builder(activity)
        .setTitle("Ativar pop-up e som?")
        .setMessage("Ao reconhecer um aviso de compra, o Bravavio abrirá o formulário diretamente sobre o app em uso, enquanto o celular estiver desbloqueado. O aviso terá som e vibração conforme o volume e as permissões do Android. Você poderá fechar, escolher Depois ou desativar a opção. Só confirmar a compra altera o saldo.")
        .setNegativeButton("Cancelar",null)
        .setPositiveButton("Ativar",(selected,which)->{
            // Enabling here also resets overlay_fullscreen_v2 to false, so the pop-up always
            // starts in compact mode.
            activity.getSharedPreferences("capture",android.content.Context.MODE_PRIVATE).edit()
                    .putBoolean("overlay",true).putBoolean("overlay_fullscreen_v2",false).apply();
            PurchaseAlerts.sound(activity,true);
            // Only one step runs per confirmation: overlay permission first, then notification
            // permission. The success toast and re-render come only when both are already granted.
            if(!Settings.canDrawOverlays(activity)){
                try{activity.startActivity(new android.content.Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:"+activity.getPackageName())));}
                catch(Exception error){activity.toast("Permita Sobrepor a outros apps nas configurações do Android.");}
            } else if(!PurchaseAlerts.allowed(activity)) notificationPermission(activity);
            else { activity.toast("Pop-up compacto e som ativados. Use Testar alerta para conferir."); activity.render(); }
        }).create(); activity.openDialog=dialog;
        // Releases the shared slot only if this dialog still holds it.
        dialog.setOnDismissListener(finished->{ if(activity.openDialog==dialog) activity.openDialog=null; });
        ScreenPrivacy.apply(activity,dialog.getWindow());
        dialog.show();
    }

    /**
     * Adds the pop-up mode controls to the given container. Both configure and diagnostics call
     * it, so the two sheets show the same controls.
     */
    static void alertMode(MainActivity activity,LinearLayout content){
        android.content.SharedPreferences p=activity.getSharedPreferences("capture",android.content.Context.MODE_PRIVATE);
        activity.addText(content,"Abrir direto na tela",19,MainActivity.INK,true); activity.space(content,7);
        // The label reads "desativado" whenever overlay is off. Only when overlay is on does
        // overlay_fullscreen_v2 choose between "tela inteira" and "compacto".
        activity.addText(content,"Formulário automático: "+(p.getBoolean("overlay",false)
                ? (p.getBoolean("overlay_fullscreen_v2",false)?"tela inteira":"compacto") : "desativado")
                +". Abre na compra ou ao desbloquear o celular.",11,MainActivity.MUTED,false); activity.space(content,11);
        content.addView(activity.button("Ativar pop-up + som",true,()->enablePopupAlert(activity)));
        activity.space(content,10); CheckBox fullScreen=new CheckBox(activity);
        fullScreen.setText("Usar formulário maior (tela inteira)"); fullScreen.setTextSize(12);
        fullScreen.setChecked(p.getBoolean("overlay_fullscreen_v2",false));
        // Each toggle saves at once and dismisses any overlay now showing, so the next one opens
        // at the newly chosen size.
        fullScreen.setOnCheckedChangeListener((box,enabled)->{
            p.edit().putBoolean("overlay_fullscreen_v2",enabled).apply();
            PurchaseOverlay.dismiss();
        });
        content.addView(fullScreen);
        CheckBox sound=new CheckBox(activity); sound.setText("Usar som e vibração nos avisos de compra");
        sound.setTextSize(12); sound.setChecked(p.getBoolean("audible_alerts",false));
        // The checkbox starts from the audible_alerts preference, but changes go through
        // PurchaseAlerts.sound rather than writing that key here.
        sound.setOnCheckedChangeListener((box,enabled)->{
            PurchaseAlerts.sound(activity,enabled);
            activity.toast(enabled ? PurchaseAlerts.soundStatus(activity) : "Avisos de compra definidos sem som.");
        });
        content.addView(sound); activity.space(content,7);
        activity.addText(content,PurchaseAlerts.soundStatus(activity),11,MainActivity.MUTED,false); activity.space(content,9);
        content.addView(activity.button("Som do alerta nas configurações do Android",false,()->{
            // If the channel settings screen cannot be started, falls back to the notification
            // permission flow.
            try{activity.startActivity(PurchaseAlerts.channelSettings(activity));}
            catch(Exception error){notificationPermission(activity);}
        }));
        activity.space(content,9);
        content.addView(activity.button("Volume / modo silencioso do celular",false,()->
                activity.startActivity(new android.content.Intent(Settings.ACTION_SOUND_SETTINGS))));
        activity.space(content,9);
        content.addView(activity.button("Testar alerta · tela + som",false,()->testAlert(activity)));
        activity.space(content,14);
    }

    /**
     * Builds the capture settings sheet: pop-up mode, status lines, the capture toggle, bank
     * filters, notification and overlay permissions, the quick shortcut, and the last stored
     * error. It is built inside a ScrollView and kept in activity.openDialog.
     */
    public static void configure(MainActivity activity) {
        LinearLayout content=activity.col();
        content.setPadding(activity.dp(20),activity.dp(8),activity.dp(20),activity.dp(16));
        android.content.SharedPreferences p=activity.getSharedPreferences("capture",android.content.Context.MODE_PRIVATE);
        alertMode(activity,content);
        activity.addText(content,"O pop-up de compra usa os avisos enviados pelo banco ao Android. Conectar a API bancária não ativa essa permissão. Você precisa permitir a captura abaixo.",12,MainActivity.MUTED,false);
        activity.space(content,12);
        activity.addText(content,"Captura: "+(PurchaseStore.enabled(activity)?"ativada no Bravavio":"desativada")
                +"\nAcesso do Android: "+(PurchaseAlerts.access(activity)?"permitido":"não permitido")
                +"\nNotificações do Bravavio: "+(PurchaseAlerts.allowed(activity)?"permitidas":"não permitidas"),
                12,MainActivity.INK,false); activity.space(content,12);
        content.addView(activity.button("Diagnóstico completo dos avisos",false,()->{
            if(activity.openDialog!=null) activity.openDialog.dismiss(); diagnostics(activity);
        })); activity.space(content,12);
        // The label comes from the capture state when the sheet is built, but the click re-reads
        // PurchaseStore.enabled, so the action follows the current state.
        content.addView(activity.button(PurchaseStore.enabled(activity)?"Pausar captura":"Ativar captura de compras",true,()->{
            if(PurchaseStore.enabled(activity)){
                PurchaseStore.enabled(activity,false);
                activity.toast("Captura pausada. Os avisos pendentes foram mantidos.");
                return;
            }
            // Demo state cannot turn capture on; pausing an enabled capture is still allowed.
            if(activity.state.optBoolean("demo")){
                activity.toast("Comece com seus dados antes de ativar a captura.");
                return;
            }
            new AlertDialog.Builder(activity).setTitle("Permitir leitura de notificações?")
                    .setMessage("O Android concede acesso amplo às notificações. O Bravavio filtra apenas os apps Itaú, Itaú Personnalité e Nubank selecionados abaixo, procura avisos de compra e guarda somente banco, valor sugerido e data no cofre local. Não salva o texto original, códigos ou senhas e não envia esses avisos ao servidor. Você pode revogar o acesso nas configurações do Android.")
                    .setNegativeButton("Cancelar",null).setPositiveButton("Abrir permissão do Android",
                    (selected,which)->{
                        // The capture flag is set before the listener-access settings open, so it
                        // stays on even if the user leaves without granting access. Access is
                        // reported separately by PurchaseAlerts.access.
                        PurchaseStore.enabled(activity,true);
                        try{activity.startActivity(new android.content.Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));}
                        catch(Exception error){activity.toast("Abra Acesso a notificações nas configurações do Android.");}
                    }).show();
        })); activity.space(content,10);
        if(PurchaseStore.enabled(activity)){
            content.addView(activity.button("Abrir acesso a notificações",false,()->
                    activity.startActivity(new android.content.Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))));
            activity.space(content,10);
        }
        // Each bank gets its own key, bank_itau and bank_nubank, which defaults to true.
        // diagnostics reads these keys with the same default, so the two screens agree on an unset
        // bank.
        for(String bank:new String[]{"itau","nubank"}){
            CheckBox box=new CheckBox(activity); box.setText("Monitorar avisos do "+PurchaseEngine.bankName(bank));
            box.setTextSize(12); box.setChecked(p.getBoolean("bank_"+bank,true));
            box.setOnCheckedChangeListener((b,v)->p.edit().putBoolean("bank_"+bank,v).apply());
            content.addView(box);
        }
        activity.space(content,10);
        content.addView(activity.button("Permitir notificações do Bravavio",false,()->notificationPermission(activity)));
        activity.space(content,13);
        // The status line counts the pop-up as on only when the preference is set and overlay
        // permission is granted. The button label uses the preference alone.
        boolean enabled=p.getBoolean("overlay",false);
        activity.addText(content,"Pop-up: "+(enabled&&Settings.canDrawOverlays(activity)?"ativado":"desativado"),14,MainActivity.INK,true);
        activity.space(content,7);
        activity.addText(content,"Opcional. Exibe valor e saldo previsto sobre outros apps somente com o celular desbloqueado. O modo Tela inteira abre o formulário diretamente; o modo compacto usa uma janela menor. Quando a sobreposição não está permitida, toque na notificação para abrir no app.",
            11,MainActivity.MUTED,false);
        activity.space(content,10);
        content.addView(activity.button(enabled?"Desativar pop-up":"Ativar pop-up sobre outros apps",false,()->{
            // The preference is read again at click time, so the toggle works even if another
            // control changed it after this sheet was built.
            if(p.getBoolean("overlay",false)){
                p.edit().putBoolean("overlay",false).apply();
                PurchaseOverlay.dismiss();
                activity.toast("Pop-up desativado.");
            } else new AlertDialog.Builder(activity).setTitle("Exibir informações fora do app?")
                    .setMessage("O formulário abre automaticamente sobre outros apps, no tamanho escolhido, enquanto o celular está desbloqueado. Mostra valores e permite registrar a compra sem pedir a biometria do Bravavio a cada aviso. Ele fecha ao bloquear a tela e aguarda você desbloquear. Ative somente se quiser essa exibição fora do aplicativo.")
                    .setNegativeButton("Cancelar",null).setPositiveButton("Permitir pop-up",
                    (selected,which)->{
                        p.edit().putBoolean("overlay",true).apply();
                        if(!Settings.canDrawOverlays(activity)){
                            try{activity.startActivity(new android.content.Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            android.net.Uri.parse("package:"+activity.getPackageName())));}
                            catch(Exception error){activity.toast("Abra Sobrepor a outros apps nas configurações do Android.");}
                        } else activity.toast("Pop-up ativado.");
                    }).show();
        })); activity.space(content,10);
        CheckBox quick=new CheckBox(activity); quick.setText("Manter atalho de compra nas notificações");
        quick.setTextSize(12); quick.setChecked(p.getBoolean("quick",false));
        // The preference is saved before PurchaseAlerts.quick runs. Turning the shortcut on
        // without notification permission starts the permission flow.
        quick.setOnCheckedChangeListener((b,v)->{ p.edit().putBoolean("quick",v).apply(); PurchaseAlerts.quick(activity);
            if(v&&!PurchaseAlerts.allowed(activity)) notificationPermission(activity); });
        content.addView(quick); activity.space(content,10);
        activity.addText(content,"Os avisos não substituem o extrato. Compras sem notificação ou com texto oculto precisam de registro manual. Avisos antigos não são importados. Duplicatas exatas são filtradas; confira sempre antes de confirmar. Nunca cadastre de novo algo já incluído na fatura inicial.",10,MainActivity.MUTED,false);
        // A stored last_error is shown in the danger color. An empty or missing value adds
        // nothing.
        String last=p.getString("last_error",""); if(!last.isEmpty()){activity.space(content,10);activity.addText(content,last,11,MainActivity.DANGER,false);}
        ScrollView scroll=new ScrollView(activity); scroll.addView(content);
        // "Concluir" re-renders the main screen so it shows any settings changed in this sheet.
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Avisos de compra").setView(scroll)
            .setPositiveButton("Concluir",(d,w)->activity.render()).create(); activity.openDialog=dialog;
            dialog.setOnDismissListener(discarded->{ if(activity.openDialog==dialog) activity.openDialog=null; });
            ScreenPrivacy.apply(activity,dialog.getWindow()); dialog.show();
    }

    /**
     * Formats a timestamp in Engine.ZONE as day/month hour:minute. Zero or negative means nothing
     * was recorded and gives "Nenhum"; for example, an unset last_seen read with default 0 shows
     * "Nenhum".
     */
    static String when(long millis){
        if(millis<=0) return "Nenhum";
        return Instant.ofEpochMilli(millis).atZone(Engine.ZONE)
                .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
    }

    /**
     * Builds a read-only status sheet from the capture preferences, PurchaseAlerts and
     * BankNotificationService.connected, followed by buttons for each setup step. Values are read
     * once, so "Atualizar diagnóstico" rebuilds the sheet to show fresh ones.
     */
    public static void diagnostics(MainActivity activity){
        android.content.SharedPreferences p=activity.getSharedPreferences("capture",android.content.Context.MODE_PRIVATE);
        LinearLayout content=activity.col(); content.setPadding(activity.dp(20),activity.dp(12),activity.dp(20),activity.dp(18));
        alertMode(activity,content);
        // Channel importance maps to three labels: IMPORTANCE_NONE gives "BLOQUEADO", anything
        // below IMPORTANCE_HIGH (for example IMPORTANCE_DEFAULT) gives "SEM ALERTA DESTACADO", and
        // HIGH or above gives "ALERTA ATIVADO".
        activity.addText(content,"Captura no Bravavio: "+(PurchaseStore.enabled(activity)?"ATIVADA":"DESATIVADA")
                +"\nAcesso aos avisos do Android: "+(PurchaseAlerts.access(activity)?"PERMITIDO":"FALTA PERMITIR")
                +"\nServiço de captura: "+(BankNotificationService.connected?"CONECTADO":"NÃO CONECTADO")
                +"\nNotificações do Bravavio: "+(PurchaseAlerts.allowed(activity)?"PERMITIDAS":"BLOQUEADAS")
                +"\nCanal Registrar compras: "+(PurchaseAlerts.importance(activity)==android.app.NotificationManager.IMPORTANCE_NONE
                    ? "BLOQUEADO" : PurchaseAlerts.importance(activity)<android.app.NotificationManager.IMPORTANCE_HIGH
                        ? "SEM ALERTA DESTACADO" : "ALERTA ATIVADO")
                +"\nPop-up no Bravavio: "+(p.getBoolean("overlay",false)?"ATIVADO":"DESATIVADO")
                +"\nSobrepor a outros apps: "+(Settings.canDrawOverlays(activity)?"PERMITIDO":"FALTA PERMITIR")
                +"\nItaú: "+(p.getBoolean("bank_itau",true)?"monitorado":"desmarcado")
                +" · Nubank: "+(p.getBoolean("bank_nubank",true)?"monitorado":"desmarcado"),
                12,MainActivity.INK,false);
        activity.space(content,15);
        // The bank name is appended only when last_seen_bank is non-empty, so a missing bank adds
        // no trailing separator.
        activity.addText(content,"Último aviso bancário observado: "+when(p.getLong("last_seen",0))
                +(p.getString("last_seen_bank","").isEmpty()?"":" · "+PurchaseEngine.bankName(p.getString("last_seen_bank",""))),
                12,MainActivity.INK,true);
        activity.space(content,7);
        // CaptureDiagnostics turns the stored last_result and last_overlay values into text for
        // the user.
        activity.addText(content,CaptureDiagnostics.reason(p.getString("last_result","")),11,MainActivity.MUTED,false);
        activity.space(content,7);
        activity.addText(content,"Última compra reconhecida: "+when(p.getLong("last_capture",0))
                +"\n"+CaptureDiagnostics.popup(p.getString("last_overlay","")),11,MainActivity.MUTED,false);
        activity.space(content,14);
        activity.addText(content,"Se não chegou aviso do banco, o Bravavio não consegue disparar a pergunta naquele momento. A API pode trazer a compra depois na revisão do extrato. Textos ocultos, economia de bateria e restrições de sobreposição do Android/banco podem limitar o aviso. O diagnóstico guarda somente banco, horários e motivo, sem o texto da notificação.",
                11,MainActivity.MUTED,false);
        activity.space(content,14);
        content.addView(activity.button("1. Ativar captura e escolher bancos",true,()->{
            if(activity.openDialog!=null) activity.openDialog.dismiss(); configure(activity);
        })); activity.space(content,9);
        content.addView(activity.button("2. Permitir acesso às notificações",false,()->
                activity.startActivity(new android.content.Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))));
        activity.space(content,9);
        content.addView(activity.button("3. Permitir alertas do Bravavio",false,()->notificationPermission(activity)));
        activity.space(content,9);
        content.addView(activity.button("Abrir canal Registrar compras",false,()->{
            // Opens this app's "Registrar compras" channel page by its id. If that fails, falls
            // back to the notification permission flow.
            try{activity.startActivity(new android.content.Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE,activity.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID,PurchaseAlerts.channelId(activity)));}
            catch(Exception error){notificationPermission(activity);}
        }));
        activity.space(content,9);
        content.addView(activity.button("4. Permitir sobreposição do pop-up",false,()->
                activity.startActivity(new android.content.Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:"+activity.getPackageName())))));
        activity.space(content,9);
        content.addView(activity.button("Reconectar serviço de captura",false,()->{
            // A reconnect is requested only when capture is enabled and listener access is
            // granted; otherwise the toast explains what to do first.
            if(PurchaseStore.enabled(activity)&&PurchaseAlerts.access(activity)){
                PurchaseAlerts.reconnect(activity);
                activity.toast("Reconexão solicitada ao Android. Aguarde e atualize o diagnóstico.");
            } else activity.toast("Ative a captura e permita o acesso a notificações primeiro.");
        })); activity.space(content,9);
        content.addView(activity.button("Testar notificação do Bravavio",false,()->{
            // Without notification permission, the test is replaced by the permission flow.
            if(!PurchaseAlerts.allowed(activity)){ notificationPermission(activity); return; }
            PurchaseAlerts.test(activity); activity.toast("Teste enviado. Ele não registra nenhuma compra automaticamente.");
        })); activity.space(content,9);
        content.addView(activity.button("Bateria e execução em segundo plano",false,()->{
            // If the battery optimization settings list cannot be opened, falls back to this app's
            // details page.
            try{activity.startActivity(new android.content.Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));}
            catch(Exception error){activity.startActivity(new android.content.Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,android.net.Uri.parse("package:"+activity.getPackageName())));}
        })); activity.space(content,9);
        // The current sheet is dismissed before a new one is built, so the shared slot ends up
        // holding the fresh sheet.
        content.addView(activity.button("Atualizar diagnóstico",false,()->{
            if(activity.openDialog!=null) activity.openDialog.dismiss(); diagnostics(activity);
        }));
        ScrollView scroll=new ScrollView(activity); scroll.addView(content);
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Diagnóstico dos avisos").setView(scroll)
                .setPositiveButton("Concluir",null).create(); activity.openDialog=dialog;
        dialog.setOnDismissListener(finished->{ if(activity.openDialog==dialog) activity.openDialog=null; });
        ScreenPrivacy.apply(activity,dialog.getWindow()); dialog.show();
    }

    /**
     * Draws a card with the selected month's spending total and up to three categories, each with
     * a share label and a colored bar. Nothing is drawn when there is no spending.
     */
    public static void insights(MainActivity activity, Engine.Forecast forecast) {
        Spending.Report report = Spending.activityMonth(activity.state,activity.selectedMonth);
        // A zero total returns before any view is added, so no empty card appears.
        if(report.total==0) return;
        LinearLayout block=activity.card(activity.content,Color.WHITE,17);
        activity.addText(block,"Gastos por categoria",16,MainActivity.INK,true);
        activity.space(block,7);
        activity.addText(block,activity.money(report.total),25,MainActivity.INK,true);
        activity.space(block,12);
        // At most three categories are shown; with two categories, min(3, 2) limits the list to
        // two. When activity.hidden is set, only the title and total are shown and the
        // per-category rows are skipped.
        if(!activity.hidden) for(Spending.Category category:report.categories.subList(0,Math.min(3,report.categories.size()))) {
            LinearLayout line=activity.row();
            line.addView(activity.text(category.name,12,MainActivity.MUTED,false),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            line.addView(activity.text(SpendingScreens.percent(activity,report,category),12,MainActivity.INK,true));
            block.addView(line);
            activity.space(block,4);
            ProgressBar bar=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);
            bar.setProgressTintList(ColorStateList.valueOf(SpendingPie.color(category.name)));
            // The share is rounded to an int and set against the bar's default maximum of 100,
            // tinted with that category's chart color.
            bar.setProgress((int)Math.round(report.share(category)));
            block.addView(bar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,activity.dp(4)));
            activity.space(block,11);
        }
        // The link opens the "charts" screen through activity.go.
        block.addView(activity.link("Ver gráfico e categorias  ›",()->activity.go("charts")));
        activity.space(activity.content,18);
    }
}

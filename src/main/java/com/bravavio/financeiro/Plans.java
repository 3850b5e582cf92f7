/*
 * Tracks whether the user has Plus access and talks to a billing server to confirm it. Account and
 * entitlement records are stored as JSON strings through SecureStore. request makes authenticated
 * HTTPS calls, and save stamps each reply with the elapsed clock and boot count before storing it,
 * so PlanAccess.plus can later judge it against the current values. refresh and verify run their
 * server calls on named background threads and share the busy flag, so only one runs at a time.
 * They record error text in message and the time of the last check in checked.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class Plans {
  public static final String PRODUCT="bravavio_plus_monthly";
  /**
   * Shared by refresh and verify so only one server call runs at once;
   * PlayBillingBridge.foreground also reads it to skip its silent check while a call is in flight.
   */
  static final AtomicBoolean busy=new AtomicBoolean();
  /**
   * elapsedRealtime when the last refresh started; 0 makes the next refresh run regardless of the
   * five-minute window.
   */
  static long checked;
  /**
   * Error text of the last background call, reset to empty when a call starts or succeeds.
   */
  static String message="";

  /**
   * Returns -1 when the setting is absent; saved with each entitlement because elapsedRealtime
   * restarts from zero at every boot.
   */
  static int boot(Context context){
    return Settings.Global.getInt(context.getContentResolver(),
      Settings.Global.BOOT_COUNT,-1);
  }
  /**
   * Any read or parse failure yields null, so callers treat a corrupt record exactly like a
   * missing one.
   */
  static JSONObject value(Context context,String name){
    try{
      String raw=SecureStore.read(context,name);
      return raw==null?null:new JSONObject(raw);
    }catch(Exception ignored){return null;}
  }

  static JSONObject account(Context c){return value(c,"billing_account");}
  static JSONObject status(Context c){return value(c,"billing_entitlement");}
  /**
   * Any exception from validation counts as false.
   */
  static boolean legacy(Context c){
    try{
      JSONObject config=value(c,"bank_config");
      return config!=null&&BankClient.validateActivation(config)!=null;
    }catch(Exception e){return false;}
  }
  /**
   * Requires both the plan "owner" and that PlanAccess.plus accepts the record at the current
   * clock and boot count.
   */
  static boolean owner(Context c){
    JSONObject status=Plans.status(c);
    return status!=null&&"owner".equals(status.optString("plan"))&&
      PlanAccess.plus(status,SystemClock.elapsedRealtime(),boot(c));
  }
  /**
   * An owner keeps access unless the billing_preview setting is "free"; its default "owner" and
   * any other value keep Plus. Non-owners fall through to PlanAccess.plus, which receives null
   * when no entitlement is stored.
   */
  public static boolean plus(Context c){
    if(owner(c)) {
      String preview=c.getSharedPreferences("billing_preview",Context.MODE_PRIVATE)
        .getString("plan","owner");
      return !"free".equals(preview);
    }
    return PlanAccess.plus(status(c),SystemClock.elapsedRealtime(),boot(c));
  }
  /**
   * All four conditions must hold: admin gate, owner, a stored status, and selectedPlan "master".
   */
  static boolean api(Context c){
    JSONObject status=Plans.status(c);
    return AccountGate.admin(c)&&owner(c)&&status!=null&&
      "master".equals(status.optString("selectedPlan"));
  }
  /**
   * Owner labels come from the preview setting: "owner" gives the owner label, "free" gives the
   * free preview, anything else gives the Plus preview. A non-owner whose plus() passes with plan
   * "trial" gets the trial label.
   */
  static String name(Context c){
    JSONObject status=Plans.status(c);
    if(owner(c)){
      String preview=c.getSharedPreferences("billing_preview",Context.MODE_PRIVATE)
        .getString("plan","owner");
      if("owner".equals(preview))return "Proprietário";
      return "Prévia · "+("free".equals(preview)?"Gratuito":"Plus");
    }
    if(plus(c)&&status!=null&&"trial".equals(status.optString("plan")))return "Plus · teste";
    return plus(c)?"Plus":"Gratuito";
  }

  /**
   * A record PlanAccess.valid rejects throws before anything is written, so the previous
   * entitlement stays in place.
   */
  static void save(Context c,JSONObject value)throws Exception{
    if(!PlanAccess.valid(value))throw new Exception("Resposta de assinatura inválida.");
    JSONObject old=status(c);
    // When the new reply has no profile, profile, selectedPlan and paymentsEnabled are carried
    // over from the previous record so a bare status reply does not drop them.
    if(!value.has("profile")&&old!=null){
      Engine.put(value,"profile",old.optJSONObject("profile"));
      Engine.put(value,"selectedPlan",old.optString("selectedPlan"));
      Engine.put(value,"paymentsEnabled",old.optBoolean("paymentsEnabled"));
    }
    Engine.put(value,"elapsed",SystemClock.elapsedRealtime());
    Engine.put(value,"boot",boot(c));
    SecureStore.write(c,"billing_entitlement",value.toString());
  }

  /**
   * Sends a GET when body is null and a JSON POST otherwise; fails before any network call unless
   * a stored account holds a 43-character token of letters, digits, underscore or hyphen.
   */
  static JSONObject request(Context c,String path,JSONObject body)throws Exception{
    JSONObject account=account(c);
    if(account==null)throw new Exception("Conecte sua conta para continuar.");
    String token=account.optString("token");
    account.optString("siteAccessToken");
    if(!token.matches("[A-Za-z0-9_-]{43}"))throw new Exception("Conecte sua conta novamente.");
    HttpURLConnection connection=(HttpURLConnection)new URL("https://billing.example"+
      "/v1/billing/"+path).openConnection();
    // Redirects are not followed, so a 3xx reply lands in the non-2xx error below instead of being
    // requested again elsewhere with the bearer header.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(20000);
    connection.setRequestProperty("Authorization","Bearer "+token);
    connection.setRequestProperty("Accept","application/json");
    try{
      if(body!=null){
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type","application/json");
        byte[] encoded=body.toString().getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, so accented text is sized
        // correctly.
        connection.setFixedLengthStreamingMode(encoded.length);
        try(OutputStream output=connection.getOutputStream()){output.write(encoded);}
      }
      int code=connection.getResponseCode();
      // A 401 deletes the stored entitlement so plus() stops granting from it; the account record
      // stays.
      if(code==401){
        SecureStore.remove(c,"billing_entitlement");
        throw new Exception("Conecte sua conta novamente.");
      }
      // 429 gets the wait message; every other code outside 200–299 gets the generic one.
      if(code<200||code>299)throw new Exception(code==429?
        "Aguarde um minuto e tente novamente.":
        "Não foi possível confirmar a assinatura. Tente novamente em instantes.");
      ByteArrayOutputStream raw=new ByteArrayOutputStream();
      try(InputStream input=connection.getInputStream()){
        byte[] buffer=new byte[2048];
        for(int n;(n=input.read(buffer))!=-1;){
          raw.write(buffer,0,n);
          // Checked after each chunk of at most 2048 bytes, so reading stops with an error once
          // the body passes 100000 bytes.
          if(raw.size()>100000)throw new Exception("Resposta inválida.");
        }
      }
      return new JSONObject(raw.toString("UTF-8"));
    }finally{
      // Runs on success and on every thrown error.
      connection.disconnect();
    }
  }

  /**
   * Skips when there is no account, when not forced and under 300000 ms (5*60*1000) have passed
   * since checked, or when busy is already held. Example: checked 100000, now 350000, difference
   * 250000, so an unforced call returns.
   */
  public static void refresh(MainActivity activity,boolean force){
    if(account(activity)==null||(!force&&checked>0&&
        SystemClock.elapsedRealtime()-checked<5*60*1000)||
        !busy.compareAndSet(false,true))return;
    checked=SystemClock.elapsedRealtime();
    message="";
    new Thread(()->{
      try{
        save(activity,request(activity,"status",null));
        message="";
      }catch(Exception e){message=e.getMessage();
      }finally{
        // Released before the UI callback so that PlayBillingBridge.foreground, which refuses
        // while Plans.busy is set, can run inside it.
        busy.set(false);
        activity.runOnUiThread(()->{
          // UI work happens only while the activity is active and unlocked; nothing is re-rendered
          // while openDialog is set.
          if(MainActivity.active&&activity.unlocked){
            PlayBillingBridge.foreground(activity);
            if(activity.openDialog!=null)return;
            // Outside the account tab, once the account is ready and no setup login is required,
            // the view is re-rendered keeping its scroll; otherwise a full render.
            if(AccountGate.ready(activity)&&!SetupLogin.required(activity)&&
                !activity.tab.equals("account"))activity.renderKeepingScroll();
            else activity.render();
          }
        });
      }
    },"bravavio-plan-status").start();
  }

  static void trial(MainActivity activity){AccountGate.select(activity,"plus");}

  /**
   * Returns true at once for Plus; otherwise shows the upsell dialog and returns false so the
   * caller stops the feature.
   */
  public static boolean require(MainActivity activity,String feature){
    if(plus(activity))return true;
    new AlertDialog.Builder(activity)
      .setTitle(feature+" · Plus")
      .setMessage("Conheça o Plus por R$ 9,90/mês. Confira a oferta de primeiro mês grátis e a renovação na Google Play. Seus saldos e cadastros "+
        "continuam disponíveis no gratuito.")
      .setNegativeButton("Agora não",null)
      .setPositiveButton("Ver planos",(di,i)->open(activity))
      .show();
    return false;
  }

  public static void open(MainActivity activity){
    AccountScreens.open(activity,"plans");
  }

  static void connect(MainActivity activity){
    AccountGate.start(activity,"login");
  }

  /**
   * Checks mode, server, token and accountId format before storing anything.
   */
  static void attachVerifiedAccount(Context context,JSONObject account)throws Exception{
    if(!"subscription-account".equals(account.optString("mode"))||
        !"https://billing.example".equals(account.optString("server"))||
        !account.optString("token").matches("[A-Za-z0-9_-]{43}")||
        !account.optString("accountId").matches("[A-Za-z0-9_-]{43}"))
      throw new Exception("Conta inválida.");
    // ledger_account ties this device's data to the first account id; a different id is refused
    // before any write.
    String previous=SecureStore.read(context,"ledger_account");
    if(previous!=null&&!previous.equals(account.getString("accountId")))throw new Exception(
      "Os dados deste aparelho pertencem a outra conta. Entre na conta original para proteger seus lançamentos.");
    SecureStore.write(context,"ledger_account",account.getString("accountId"));
    SecureStore.write(context,"billing_account",account.toString());
    // Clearing entitlement and pending data and zeroing checked makes the next refresh fetch fresh
    // status for the new account.
    SecureStore.remove(context,"billing_entitlement");
    SecureStore.remove(context,"billing_pending");
    checked=0;
    message="";
  }

  /**
   * Stores the account, opens the plans screen, then forces a refresh.
   */
  public static void activate(MainActivity activity,JSONObject account)throws Exception{
    attachVerifiedAccount(activity,account);
    open(activity);
    refresh(activity,true);
  }

  /**
   * Shares busy with refresh; when it is held the purchase is not verified now and the user is
   * told to use Restore purchases.
   */
  static void verify(MainActivity activity,String token){
    if(!busy.compareAndSet(false,true)){
      activity.toast("Aguarde a confirmação em andamento e toque em Restaurar compras.");
      return;
    }
    new Thread(()->{
      try{
        JSONObject body=Engine.obj("productId",PRODUCT,"purchaseToken",token);
        JSONObject status=request(activity,"verify",body);
        save(activity,status);
        message="";
        // The toast depends on the reply's plus flag; the reply is already saved either way.
        activity.runOnUiThread(()->activity.toast(status.optBoolean("plus")?
          "Assinatura confirmada.":"A loja ainda não liberou acesso. Confira o pagamento na Google Play."));
      }catch(Exception e){message=e.getMessage();
      }finally{
        busy.set(false);
        // Zeroed after success or failure so the forced refresh below always re-reads status.
        checked=0;
        activity.runOnUiThread(()->{
          open(activity);
          refresh(activity,true);
        });
      }
    },"bravavio-plan-verify").start();
  }

  static void logout(MainActivity activity){
    if(account(activity)==null)return;
    new AlertDialog.Builder(activity).setTitle("Desconectar conta do plano?")
      .setMessage("Seus lançamentos permanecem no aparelho. Isso não cancela uma assinatura na Google Play.")
      .setNegativeButton("Manter",null).setPositiveButton("Desconectar",(di,i)->
      new Thread(()->{
        try{
          // Server sign-out errors are ignored so local sign-out completes even offline.
          request(activity,"signout",Engine.obj());
        }catch(Exception ignored){}
        // ledger_account is left in place, so attachVerifiedAccount still binds this device to the
        // same account id.
        SecureStore.remove(activity,"billing_account");
        SecureStore.remove(activity,"billing_entitlement");
        SecureStore.remove(activity,"setup_identity");
        BankSync.reset(activity);
        BalanceWidget.refresh(activity);
        ReminderReceiver.cancel(activity);
        PurchaseOverlay.dismiss();
        checked=0;
        activity.runOnUiThread(activity::render);
      }).start()).show();
  }

  /**
   * Account-specific controls appear only when an account is stored; owners also get the admin
   * panel link.
   */
  public static void show(MainActivity activity){
    activity.addText(activity.content,"Seu plano · "+name(activity),24,MainActivity.INK,true);
    AccountGate.plans(activity,false);
    JSONObject account=account(activity);
    if(account!=null){
      activity.addText(activity.content,account.optString("email"),12,MainActivity.MUTED,false);
      activity.content.addView(activity.button("Restaurar compras",false,()->
        PlayBillingBridge.restore(activity)));
      activity.content.addView(activity.link("Gerenciar ou cancelar assinatura",()->
        activity.openProvider(
        "https://play.google.com/store/account/subscriptions?sku="+PRODUCT+
        "&package=com.bravavio.financeiro")));
      activity.content.addView(activity.link("Sair da minha conta",()->logout(activity)));
    }
    activity.content.addView(activity.button("Rever aulas do BUG",false,
      ()->BugCoach.replay(activity)));
    if(owner(activity)){
      activity.content.addView(activity.button("Painel do administrador",false,
        ()->activity.openProvider("https://billing.example/assinatura/admin")));
      if(!AccountGate.admin(activity))activity.note(activity.content,
        "A automação Master é testada no aplicativo Bravavio Admin, instalado separadamente.");
    }
    activity.content.addView(activity.button("Enviar feedback",false,
      ()->Feedback.show(activity)));
  }
}

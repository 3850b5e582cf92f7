/*
 * Connects to Google Play Billing for the single Plus subscription and hands purchase tokens to
 * Plans.verify for server confirmation. Each operation builds a new BillingClient into the static
 * client field through connect, guarded by busy so only one store operation runs at a time.
 * Results end by calling close, which ends the connection and clears busy, or fail, which shows a
 * toast first. buy looks up product details and picks an offer to launch. restore and the silent
 * foreground check query owned subscriptions, and both they and the purchase listener pass results
 * to handle or verify.
 */
package com.bravavio.financeiro;

import android.app.AlertDialog;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PlayBillingBridge{
  /**
   * Held from connect until close; separate from Plans.busy.
   */
  static final AtomicBoolean busy=new AtomicBoolean();
  /**
   * Replaced on every connect and set to null by close.
   */
  static BillingClient client;
  /**
   * elapsedRealtime of the last silent foreground check.
   */
  static long foregroundCheck;

  public static void buy(MainActivity activity,String accountHash){
    connect(activity,()->query(activity,accountHash,"monthly"));
  }

  /**
   * Requires a stored account because verification goes through Plans.request, which needs its
   * token.
   */
  public static void restore(MainActivity activity){
    if(Plans.account(activity)==null){
      activity.toast("Conecte a mesma conta usada na assinatura.");
      return;
    }
    connect(activity,()->client.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
      (result,purchases)->{
        if(result.getResponseCode()!=BillingClient.BillingResponseCode.OK){
          fail(activity,"Não foi possível consultar suas compras.");
        }else{
          // Purchases are handled before closing; a failed query closes through fail.
          handle(activity,purchases);
          close();
        }
      }));
  }

  static void connect(MainActivity activity,Runnable ready){
    connect(activity,ready,false);
  }

  /**
   * quiet suppresses setup and disconnect toasts for the silent check, which simply closes on
   * failure.
   */
  static void connect(MainActivity activity,Runnable ready,boolean quiet){
    // The refusal toast shows even in quiet mode; foreground checks busy itself beforehand.
    if(!busy.compareAndSet(false,true)){
      activity.toast("Aguarde a loja concluir a operação.");
      return;
    }
    try{
      client=BillingClient.newBuilder(activity)
        .setListener((result,purchases)->{
          if(result.getResponseCode()==BillingClient.BillingResponseCode.OK)handle(activity,purchases);
          else if(result.getResponseCode()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            // Closes first so restore can take busy and build its own client; the return skips the
            // later close, which would end the restore's new connection.
            close();
            restore(activity);
            return;
          }
          else activity.toast(result.getResponseCode()==BillingClient.BillingResponseCode.USER_CANCELED?
            "Compra cancelada.":"A compra não foi confirmada. Confira na Google Play antes de tentar novamente.");
          close();
        })
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build();
      client.startConnection(new BillingClientStateListener(){
        @Override public void onBillingSetupFinished(BillingResult result){
          if(result.getResponseCode()==BillingClient.BillingResponseCode.OK)ready.run();
          else if(quiet)close();
          else fail(activity,"Google Play indisponível. Instale o app pelo canal de testes ou pela loja.");
        }
        @Override public void onBillingServiceDisconnected(){
          if(!quiet)activity.toast("Conexão com a loja interrompida. Tente novamente.");
          close();
        }
      });
    }catch(Exception e){
      if(quiet)close();
      else fail(activity,"Não foi possível abrir a loja.");
    }
  }

  /**
   * Skipped without an account, for owners, without a status record, when paymentsEnabled is
   * false, while either busy flag is set, or within 60000 ms of the last check. Example: last
   * 40000, now 90000, difference 50000, so it returns.
   */
  public static void foreground(MainActivity activity){
    JSONObject status=Plans.status(activity);
    long now=SystemClock.elapsedRealtime();
    if(Plans.account(activity)==null||Plans.owner(activity)||status==null||
        !status.optBoolean("paymentsEnabled")||Plans.busy.get()||busy.get()||
        now-foregroundCheck<60_000)return;
    // Stamped before connecting, so a failed connection still counts toward the one-minute limit.
    foregroundCheck=now;
    // consulta silenciosa, no máximo uma vez por minuto, de uma compra já feita
    connect(activity,()->client.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
      (result,purchases)->{
        if(result.getResponseCode()==BillingClient.BillingResponseCode.OK&&purchases!=null){
          // Only the first purchased Plus entry is verified.
          for(Purchase purchase:purchases){
            if(purchase.getProducts().contains(Plans.PRODUCT)&&
                purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED){
              Plans.verify(activity,purchase.getPurchaseToken());
              break;
            }
          }
        }
        // Verification runs on its own thread under Plans.busy, so the store connection can close
        // immediately.
        close();
      }),true);
  }

  static void query(MainActivity activity,String accountHash,String basePlanId){
    // The hash must match the token format, 43 letters, digits, underscores or hyphens, before the
    // store is queried.
    if(accountHash==null||!accountHash.matches("[A-Za-z0-9_-]{43}")){
      fail(activity,"Atualize seu plano antes de assinar.");
      return;
    }
    QueryProductDetailsParams.Product product=QueryProductDetailsParams.Product.newBuilder()
      .setProductId(Plans.PRODUCT).setProductType(BillingClient.ProductType.SUBS).build();
    client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
      .setProductList(Collections.singletonList(product)).build(),(result,details)->{
      if(result.getResponseCode()!=BillingClient.BillingResponseCode.OK||
          details.getProductDetailsList().isEmpty()){
        fail(activity,"O Plus ainda não está disponível para contratação nesta conta da loja.");
        return;
      }
      // Only the first product in the list is used.
      ProductDetails detail=details.getProductDetailsList().get(0);
      boolean paid=false;
      ProductDetails.SubscriptionOfferDetails offer=null;
      // prefere a oferta com primeiro mês grátis; senão aceita o plano base sem oferta
      if(detail.getSubscriptionOfferDetails()!=null){
        for(ProductDetails.SubscriptionOfferDetails candidate:
            detail.getSubscriptionOfferDetails()){
          if(!basePlanId.equals(candidate.getBasePlanId()))continue;
          List<ProductDetails.PricingPhase> phases=
            candidate.getPricingPhases().getPricingPhaseList();
          if(phases.isEmpty())continue;
          // The last phase is the recurring price: 9_900_000 micros (millionths of the currency)
          // equals R$ 9.90, charged monthly in BRL and repeating indefinitely.
          ProductDetails.PricingPhase fallback=phases.get(phases.size()-1);
          boolean validFallback=fallback.getPriceAmountMicros()==9_900_000L&&
            "BRL".equals(fallback.getPriceCurrencyCode())&&
            "P1M".equals(fallback.getBillingPeriod())&&
            fallback.getRecurrenceMode()==ProductDetails.RecurrenceMode.INFINITE_RECURRING;
          // A free first month needs exactly two phases, with the first one costing 0, lasting one
          // month, one cycle and finite.
          boolean validFirst=phases.size()==2&&
            phases.get(0).getPriceAmountMicros()==0&&
            "P1M".equals(phases.get(0).getBillingPeriod())&&
            phases.get(0).getBillingCycleCount()==1&&
            phases.get(0).getRecurrenceMode()==ProductDetails.RecurrenceMode.FINITE_RECURRING;
          // A qualifying free-month offer wins at once. A plain base plan (one phase, no offer id)
          // is remembered but the loop keeps looking, and a later plain plan replaces an earlier
          // one.
          if(validFirst&&validFallback){
            paid=true;
            offer=candidate;
            break;
          }
          if(validFallback&&phases.size()==1&&candidate.getOfferId()==null)offer=candidate;
        }
      }
      // Any other price or phase shape ends here without launching a purchase.
      if(offer==null){
        fail(activity,"O preço ou a oferta da loja precisa ser conferido antes da contratação.");
        return;
      }
      boolean promotional=paid;
      ProductDetails.SubscriptionOfferDetails chosen=offer;
      activity.runOnUiThread(()->new AlertDialog.Builder(activity)
        .setTitle(promotional?"Primeiro mês grátis · Plus":"Plus · R$ 9,90/mês")
        .setMessage((promotional?
          "R$ 0 no primeiro mês. Depois R$ 9,90/mês, com renovação automática.":
          "Esta conta da loja não recebeu uma oferta de teste. A cobrança de R$ 9,90 começa na confirmação e renova mensalmente.")+
          " Cancele quando quiser na Google Play antes da renovação. O acesso pago depende "+
          "da confirmação da loja e do servidor Bravavio.")
        .setNegativeButton("Agora não",(di,i)->close()).setOnCancelListener(di->close())
        .setPositiveButton("Continuar na Google Play",(di,i)->{
        BillingFlowParams.ProductDetailsParams params=BillingFlowParams.ProductDetailsParams
          .newBuilder().setProductDetails(detail).setOfferToken(chosen.getOfferToken())
          .build();
        BillingResult launch=client.launchBillingFlow(activity,BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(Collections.singletonList(params))
          .setObfuscatedAccountId(accountHash).build());
        // Only a launch that fails to start closes here.
        if(launch.getResponseCode()!=BillingClient.BillingResponseCode.OK)
          fail(activity,"A loja não abriu a contratação. Nenhum acesso pago foi confirmado.");
      }).show());
    });
  }

  /**
   * Entries without the Plus product are ignored. Each purchased entry goes to Plans.verify,
   * pending ones only trigger a toast, and a null or unrelated list shows the nothing-found
   * message.
   */
  static void handle(MainActivity activity,List<Purchase> purchases){
    boolean relevant=false;
    if(purchases!=null)for(Purchase purchase:purchases){
      if(!purchase.getProducts().contains(Plans.PRODUCT))continue;
      relevant=true;
      if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED)Plans.verify(activity,purchase.getPurchaseToken());
      else if(purchase.getPurchaseState()==Purchase.PurchaseState.PENDING)
        activity.toast("Pagamento pendente. O Plus será liberado após a confirmação da loja.");
    }
    if(!relevant)activity.toast("Nenhuma assinatura Plus encontrada nesta conta da Google Play.");
  }

  static void fail(MainActivity activity,String text){
    activity.toast(text);
    close();
  }

  /**
   * Works when client is already null and always clears busy.
   */
  static void close(){
    if(client!=null)client.endConnection();
    client=null;
    busy.set(false);
  }
}

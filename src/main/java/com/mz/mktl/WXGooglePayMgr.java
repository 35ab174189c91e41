/*
 * Wraps Google Play Billing for one-time in-app products and keeps a small retry queue for
 * purchases whose consumption failed. The interactive path is queryProduct, then
 * startSelectProduct, then pay; Play then calls onPurchasesUpdated, which hands completed
 * purchases to consume, and consume reports the result to MZGooglePayCallBack. When a consume call
 * fails, the purchase is stored as a Gson JSON list in SharedPreferences, together with the public
 * order-id fields. handlerPurchaseTokenTask connects a client and starts checkTask, which consumes
 * stored entries and reports them to MZAutoTaskCallBack. Both paths share mBillingClient, and each
 * connect call replaces it.
 */
package com.mz.mktl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class WXGooglePayMgr implements PurchasesUpdatedListener {
    /**
     * pay() casts this to Activity, so it must be an Activity whenever a purchase flow is
     * launched; it is also used for toasts and SharedPreferences.
     */
    private Context context;
    /**
     * queryProduct and handlerPurchaseTokenTask each build a new client and overwrite this field,
     * so later consume calls use whichever client was assigned last.
     */
    private BillingClient mBillingClient;
    /**
     * Null when the one-argument constructor is used; payError and paySucc then only log.
     */
    private MZGooglePayCallBack callback;

    /**
     * Set by the caller; only savePurchaseToken reads them, copying their current values into the
     * stored record, so they should describe the purchase in progress when a consume fails.
     */
    public String cporderid;
    public String orderid;
    public String productId;

    private Boolean isClientInit = false; //是否初始化

    /**
     * Leaves callback null, so purchase outcomes are only logged.
     */
    public WXGooglePayMgr(Context context) {
        this.context = context;
    }

    public WXGooglePayMgr(Context context, MZGooglePayCallBack callBack) {
        this.context = context;
        this.callback = callBack;
        init();
    }

    public void init() {

    }

    /**
     * Starts a purchase by building a fresh client with this object as purchase listener and
     * connecting. Only an OK setup goes on to the product query; any other setup code or a
     * disconnect shows a toast, and callback gets nothing.
     */
    public void queryProduct(final String purchaseId) {
        mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // startConnection is asynchronous, so startSelectProduct is called from inside the setup
        // callback, once the client is ready.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                MKDebug.log("onBillingSetupFinished code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    startSelectProduct(purchaseId);
                } else {
                    Toast.makeText(context, "初始化google 支付失败" , 3).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Toast.makeText(context,"连接google pay 失败", 3).show();
            }
        });
    }

    /**
     * Queries details for one in-app (INAPP) product id. A null or empty list, or a list with no
     * sku equal to purchaseId, is reported through payError; otherwise the match goes to pay.
     * Example: purchaseId "gem_100" and a list holding gem_100 leads to pay(gem_100 details).
     */
    public void startSelectProduct(final String purchaseId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(purchaseId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        MKDebug.log("onSkuDetailsResponse code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , skuDetailsList = " + skuDetailsList);
                        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                            payError("无产品信息");
                            return;
                        }

                        SkuDetails skuDetails = null;
                        // If several entries share the id, the loop keeps the last one.
                        for (SkuDetails _skuDetails : skuDetailsList) {
                            MKDebug.log("onSkuDetailsResponse skuDetails = " + _skuDetails.toString());
                            if (purchaseId.equals(_skuDetails.getSku())) {
                                skuDetails = _skuDetails;
                            }
                        }
                        if (skuDetails != null) {
                            pay(skuDetails);
                        } else {
                            payError("无产品信息");
                        }
                    }
                });
    }

    /**
     * Both error exits go through here, so the null check on callback lives in one place.
     */
    private void payError(String errMsg){
        MKDebug.log("pay error....");
        if(callback != null){
            callback.onError(errMsg);
        }
    }

    /**
     * The callback receives originJson, signature, token, which is a different order from this
     * method's token-first parameters.
     */
    private void paySucc(String purchaseToken, String originJson, String signture){
        MKDebug.log("pay succ...");
        if(callback != null){
            callback.onSucc(originJson, signture, purchaseToken);
        }
    }

    /**
     * Opens Play's purchase screen; the outcome arrives later in onPurchasesUpdated, not as a
     * return value here.
     */
    private void pay(SkuDetails skuDetails) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        mBillingClient.launchBillingFlow((Activity) context, billingFlowParams);
    }

    /**
     * With a non-empty list and an OK code, every PURCHASED entry is consumed. A non-empty list
     * with any other code is ignored. A null or empty list maps the code to an error message. OK
     * with no purchases, and codes absent from the switch such as ITEM_ALREADY_OWNED, produce no
     * callback.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        MKDebug.log("--》" + billingResult.getDebugMessage());
        if (purchases != null && purchases.size() > 0) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                //消耗商品
                MKDebug.log("购买成功，开始消耗商品");
                for (Purchase purchase : purchases) {
                    // Only completed purchases are consumed; an entry in any other state, such as
                    // pending, is logged and skipped.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        MKDebug.log("purchase not completed, state = " + purchase.getPurchaseState());
                        continue;
                    }
                    String signature = purchase.getSignature();
                    String originJson = purchase.getOriginalJson();
                    // Success reaches the callback only after consumption succeeds, inside
                    // consume().
                    consume(purchase.getPurchaseToken(), originJson, signature);
                }
            }
        } else {
            // Reached only when purchases is null or empty; each listed response code becomes a
            // user-facing error message.
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    payError("不可购买");
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    payError("购买不可用");
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    payError("提供给 API 的无效参数");
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    payError("错误");
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    payError("FEATURE_NOT_SUPPORTED");
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    payError("商品不存在");
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    payError("服务未连接");
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    payError("服务不可用");
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    payError("取消");
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    payError("服务连接超时");
                    break;
            }
        }
    }

    /**
     * Consumes the token so the one-time product can be bought again. On OK it reports paySucc. On
     * any other code it stores the purchase for the retry task instead of calling payError, so
     * callback then receives neither onSucc nor onError.
     */
    private void consume(final String purchaseToken, final String originJson, final String signture) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String consumedToken) {
                MKDebug.log("onConsumeResponse code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , purchaseToken = " + purchaseToken);
                MKDebug.log("-->" + consumedToken);
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    MKDebug.log("consume  success ");
                    paySucc(purchaseToken, originJson, signture);
                } else {
                    // keep the unconsumed purchase for the automatic retry task
                    savePurchaseToken(context,purchaseToken, originJson, signture);
                }
            }
        });
    }


    /**
     * Appends one record to the JSON array under key "list" in the "purchase_token_list"
     * preferences. It reads the array, deserializes it, adds the record and rewrites the whole
     * array. An empty string means nothing is stored yet. Example: one stored record plus a new
     * failure gives a two-element array with the new record last.
     */
    public void savePurchaseToken(Context context, String purchaseToken, String originJson, String signture){
        String spName = "purchase_token_list";
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(spName,
                        Context.MODE_PRIVATE);
        String gpListStr = sharedPreferences.getString("list","");
        ArrayList<GpModel> gpList;
        Gson gson = new Gson();
        if(gpListStr.length() > 0){
            // The TypeToken supplies the generic element type; the ArrayList assignment relies on
            // Gson building an ArrayList for a List target.
            gpList = gson.fromJson(gpListStr, new TypeToken<List<GpModel>>() {}.getType());
        } else {
            gpList = new ArrayList<GpModel>();
        }
        GpModel gpModel = new GpModel();
        gpModel.cporderid = cporderid;
        gpModel.orderid = orderid;
        gpModel.productId = productId;
        gpModel.purchaseToken = purchaseToken;
        gpModel.originJson = originJson;
        gpModel.signture = signture;
        gpList.add(gpModel);
        gpListStr = gson.toJson(gpList);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("list", gpListStr);
        // commit writes synchronously, so a following read of the same preferences sees the new
        // list.
        edit.commit();
    }



    /**
     * Matches by orderid, not by token. If several stored records share the orderid, only the last
     * matching one is removed. If the orderid is absent, or nothing is stored, the method only
     * logs.
     */
    public void removePurchaseToken(GpModel gpModel){
        String spName = "purchase_token_list";
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(spName,
                        Context.MODE_PRIVATE);
        String gpListStr = sharedPreferences.getString("list","");
        ArrayList<GpModel> gpList = null;
        Gson gson = new Gson();
        if(gpListStr.length() > 0){
            gpList = gson.fromJson(gpListStr, new TypeToken<List<GpModel>>() {}.getType());
        }

        if(gpList != null){
            GpModel t = null;
            for (GpModel model: gpList) {
                if(model.orderid.equals(gpModel.orderid)){
                    t = model;
                }
            }
            if(t != null){
                // GpModel does not override equals, so remove(Object) drops exactly the instance
                // found by the loop.
                gpList.remove(t);
                gpListStr = gson.toJson(gpList);

                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("list", gpListStr);
                edit.commit();
            } else {
                MKDebug.log("当前gpList 未找到 " + gpModel.orderid );
            }
        } else {
            MKDebug.log("当前gpList数据为空" );
        }
    }

    /**
     * Returns null rather than an empty list when nothing has ever been stored; a stored "[]"
     * yields an empty list. Callers must handle both.
     */
    private ArrayList<GpModel> unHandlerPurchaseTokenList(){
        String spName = "purchase_token_list";
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(spName,
                        Context.MODE_PRIVATE);
        String gpListStr = sharedPreferences.getString("list","");
        ArrayList<GpModel> gpList = null;
        Gson gson = new Gson();
        if(gpListStr.length() > 0){
            gpList = gson.fromJson(gpListStr, new TypeToken<List<GpModel>>() {}.getType());
        }
        return gpList;
    }

    /**
     * Kept across restarts: reStartTask passes null, and a null argument leaves the earlier
     * callback in place.
     */
    private MZAutoTaskCallBack autoCb;
    /**
     * Builds and connects a new client for the retry queue. An OK setup starts the checkTask loop;
     * a failed setup or a disconnect shows a toast and calls this method again one second later
     * through reStartTask.
     */
    public void handlerPurchaseTokenTask(final MZAutoTaskCallBack cb){
        if(cb != null){
            autoCb = cb;
        }
        mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                MKDebug.log("onBillingSetupFinished code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    checkTask();
                } else {
                    Toast.makeText(context,"初始化google 支付失败,即将重启" ,3).show();
                    reStartTask();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Toast.makeText(context,"连接google pay 失败， 即将重启", 3).show();
                //自动任务失败时，重启任务
                reStartTask();
            }
        });
    }
	
    /**
     * The no-argument Handler binds to the calling thread's Looper, so this needs a thread that
     * has one.
     */
    private void reStartTask(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handlerPurchaseTokenTask(null);
            }
        }, 1000);
    }

    /**
     * Each pass consumes only the first stored record. OK calls autoCb.onSucc with the stored ids;
     * any other code only logs. Either way the record is then removed by orderid. The next pass is
     * scheduled one second later without waiting for the consume response, so three stored records
     * need at least three passes.
     */
    private void checkTask(){
        ArrayList<GpModel> purchaseTokenList = unHandlerPurchaseTokenList();
        MKDebug.log( "GP CheckTask...... " + (purchaseTokenList == null ? "暂无" : purchaseTokenList.size()));
        if( purchaseTokenList != null && purchaseTokenList.size() > 0){
            // The copies are final so the anonymous listener can capture them after this pass
            // returns.
            final GpModel model = purchaseTokenList.get(0);
            final String purchaseToken = model.purchaseToken;
            final String originJson = model.originJson;
            final String signture = model.signture;
            final String orderid = model.orderid;
            final String cporderid = model.cporderid;
            final String productId = model.productId;
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String consumedToken) {
                    MKDebug.log("onConsumeResponse code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , purchaseToken = " + purchaseToken);
                    MKDebug.log("-->" + consumedToken);
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        MKDebug.log("自动任务 consume  success 从任务中移除");
                        autoCb.onSucc(originJson, signture, purchaseToken, orderid, cporderid, productId);
                        removePurchaseToken(model);
                    } else {
                        MKDebug.log("自动任务 consume  success 消费失败");
                        removePurchaseToken(model);
                    }
                }
            });
        }

        // Scheduled on every pass, including when nothing is stored, so records saved later by
        // consume() are picked up by the polling loop.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkTask();
            }
        }, 1000);
    }



    /**
     * One stored retry record. Gson uses the field names as JSON keys, so renaming a field stops
     * previously saved lists from filling it.
     */
    public class GpModel{
        public String cporderid;
        public String orderid;
        public String productId;
        public String purchaseToken;
        public String originJson;
        public String signture;
    }

    /**
     * Receives the results of the interactive purchase started by queryProduct.
     */
    public interface MZGooglePayCallBack {
        void onSucc(String originJson, String signture, String purchaseToken);
        void onError(String errMsg);
    }

    /**
     * Receives retry results; the stored order ids are passed along with the purchase data.
     */
    public interface MZAutoTaskCallBack {
        void onSucc(String originJson, String signture, String purchaseToken, String orderid, String cporderid, String productId);
    }

}

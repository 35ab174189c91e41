package com.mz.mktl;

import android.os.Bundle;

/**
 * Launcher: the pay screen on the configured page address. It also starts the retry loop for
 * stored purchases, whose recovered ones reach the page like a fresh purchase of an order.
 */
public class WXMainAct extends WXWebAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new WXGooglePayMgr(this).handlerPurchaseTokenTask(new WXGooglePayMgr.MZAutoTaskCallBack() {
            @Override
            public void onSucc(String originJson, String signture, String purchaseToken, String orderid, String cporderid, String productId) {
                String script = "androidPaySucc('" + cporderid + "', '" + orderid + "', '" + originJson
                        + "', '" + signture + "', '" + purchaseToken + "')";
                webView.loadUrl("javascript:" + script);
            }
        });
    }

    @Override
    protected void initViews() {
        if (payUrl == null) {
            payUrl = getResources().getString(R.string.target_address);
        }
        super.initViews();
    }
}

/*
 * Starts WXMainAct from the app's launch intent and checks the first screen and that a stored
 * purchase is retried into the page. setup() runs onCreate, so the retry loop has started before
 * each test body runs. BillingClient.paid is static and is reset after each test so it does not
 * reach other tests.
 */
package com.mz.mktl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXMainActTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    private final WXMainAct act = Robolectric.buildActivity(WXMainAct.class, launch).setup().get();
    private final WebView webView = act.findViewById(R.id.webView);

    @After
    public void unpaid() {
        BillingClient.paid = false;
    }

    @Test
    public void launchIntentOpensTheTargetAddress() {
        assertEquals(WXMainAct.class.getName(), launch.getComponent().getClassName());
        assertEquals("MKTL", ((TextView) act.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void storedPurchaseIsRetriedAndHandedToThePage() {
        BillingClient.paid = true;
        final List<Purchase> bought = new ArrayList<>();
        // A paid flow on a separate client makes the store sell a product and remember its token,
        // so a later consume of that token succeeds.
        BillingClient.newBuilder(act).setListener((result, purchases) -> bought.addAll(purchases)).build()
                .launchBillingFlow(act, BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails("gold")).build());
        shadowOf(Looper.getMainLooper()).idle();
        Purchase p = bought.get(0);

        WXGooglePayMgr mgr = new WXGooglePayMgr(act);
        mgr.cporderid = "cp7";
        mgr.orderid = "o7";
        mgr.productId = "gold";
        // The record is saved after the loop has started; one second of looper time lets a pass
        // consume it, remove it and call androidPaySucc with the saved order ids.
        mgr.savePurchaseToken(act, p.getPurchaseToken(), p.getOriginalJson(), p.getSignature());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("javascript:androidPaySucc('cp7', 'o7', '" + p.getOriginalJson() + "', '" + p.getSignature()
                + "', '" + p.getPurchaseToken() + "')", shadowOf(webView).getLastLoadedUrl());
        assertEquals("[]", act.getSharedPreferences("purchase_token_list", Context.MODE_PRIVATE).getString("list", ""));
    }
}

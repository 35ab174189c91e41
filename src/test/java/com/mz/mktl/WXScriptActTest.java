/*
 * Tests the bridge that WXWebAct registers on its WebView as AndroidNativeInterface, calling its
 * methods directly as the page would. Results are read from the intents the activity started and
 * from the last URL loaded into the WebView, where the bridge sends javascript: calls.
 * BillingClient.paid decides whether a purchase succeeds and is reset after each test.
 */
package com.mz.mktl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WXScriptActTest {

    private final WXWebAct act = Robolectric.buildActivity(WXWebAct.class,
            new Intent().putExtra("url", "http://localhost:8080/pay")).setup().get();
    private final WebView webView = act.findViewById(R.id.webView);
    private final WXScriptAct bridge = (WXScriptAct) shadowOf(webView).getJavascriptInterface("AndroidNativeInterface");

    @After
    public void unpaid() {
        BillingClient.paid = false;
    }

    private Intent next() {
        return shadowOf(act).getNextStartedActivity();
    }

    /**
     * Billing answers are posted to the main looper, so it is idled before the last URL is read.
     */
    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void failedPurchaseOfAnOrderReachesThePageQuoted() {
        bridge.googlePay("gold", "cp1", "o1");
        // Unpaid, the store cancels, and the manager's cancel message reaches androidPayFail
        // inside single quotes.
        assertEquals("javascript:androidPayFail('取消')", page());
    }

    @Test
    public void openNativeUrlStartsTheMatchingIntent() {
        bridge.openNativeUrl("c_start_qq_group://KEY2");
        assertTrue(next().getDataString().endsWith("k%3DKEY2"));

        bridge.openNativeUrl("aiav://market://details?id=com.mz.mktl");
        Intent market = next();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.mz.mktl", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        bridge.openNativeUrl("aiav://https://localhost/help");
        Intent view = next();
        assertEquals("https://localhost/help", view.getDataString());
        // No "market" in this URL, so no package is set.
        assertNull(view.getPackage());

        bridge.openNativeUrl("http://localhost:8080/other");
        Intent web = next();
        assertEquals(WXWebAct.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8080/other", web.getStringExtra("url"));
    }

    @Test
    public void googlePayTellsThePageOnlyWhenPaid() {
        bridge.googlePay("gold");
        // Unpaid, the one-argument purchase leaves the page alone: the last URL is still the
        // page's own.
        assertEquals("http://localhost:8080/pay", page());
        BillingClient.paid = true;
        bridge.googlePay("gold");
        assertEquals("javascript:nativeSendMsg({\"type\":\"1\",\"content\":\"succ\"})", page());
    }

    @Test
    public void paidPurchaseOfAnOrderReachesThePageWithThePurchase() {
        BillingClient.paid = true;
        bridge.googlePay("gold", "cp1", "o1");
        // The groups are the purchase JSON, its signature and its token; the JSON must name the
        // product and hold the same token, tying the three together.
        Matcher m = Pattern.compile("javascript:androidPaySucc\\('cp1', 'o1', '(\\{.*\\})', '(.+)', '(.+)'\\)").matcher(page());
        assertTrue(m.matches());
        assertTrue(m.group(1).contains("\"productId\":\"gold\""));
        assertTrue(m.group(1).contains("\"purchaseToken\":\"" + m.group(3) + "\""));
    }

    @Test
    public void closePayUIFinishesTheScreen() {
        assertEquals("1", bridge.closePayUI());
        assertTrue(act.isFinishing());
    }
}

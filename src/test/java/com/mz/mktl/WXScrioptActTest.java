package com.mz.mktl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXScrioptActTest {

    private final WXWebAct act = Robolectric.buildActivity(WXWebAct.class,
            new Intent().putExtra("url", "http://localhost:8080/pay")).setup().get();
    private final WebView webView = act.findViewById(R.id.webView);
    private final WXScrioptAct bridge = (WXScrioptAct) shadowOf(webView).getJavascriptInterface("AndroidNativeInterface");

    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void failedPurchaseOfAnOrderReachesThePageQuoted() {
        bridge.googlePay("gold", "cp1", "o1");
        assertEquals("javascript:androidPayFail('取消')", page());
    }
}

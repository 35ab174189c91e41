/*
 * Tests WXWebAct's screen and its WebViewClient routing, calling shouldOverrideUrlLoading through
 * both the string and the WebResourceRequest overloads for each URL. The activity opens with a url
 * extra on localhost:8080, which it loads. A true return means the client started an intent
 * instead of loading, so because both overloads run, each case checks two started intents.
 */
package com.mz.mktl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WXWebActTest {

    private final WXWebAct act = Robolectric.buildActivity(WXWebAct.class,
            new Intent().putExtra("url", "http://localhost:8080/pay")).setup().get();
    private final WebView webView = act.findViewById(R.id.webView);
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    @Test
    public void showsTitleLoadsUrlAndCloses() {
        assertEquals("MKTL", ((TextView) act.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("http://localhost:8080/pay", shadowOf(webView).getLastLoadedUrl());
        // Clicking the close image finishes the activity.
        act.findViewById(R.id.imgClosePay).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void walletLinksGoToActionViewAndQqGroupToItsIntent() {
        for (String url : new String[] {"weixin://wap/pay?prepayid=1", "alipays://platformapi/startapp?x=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
            for (int i = 0; i < 2; i++) {
                Intent started = shadowOf(act).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(url, started.getDataString());
            }
        }
        // The QQ-group marker is found even inside an http URL; the started link ends with the key
        // as k=KEY1.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://c_start_qq_group//KEY1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://c_start_qq_group//KEY1")));
        for (int i = 0; i < 2; i++) {
            String data = shadowOf(act).getNextStartedActivity().getDataString();
            assertTrue(data, data.startsWith("mqqopensdkapi://bizAgent/qm/qr?") && data.endsWith("k%3DKEY1"));
        }
    }

    @Test
    public void linksOnThePageHostStayInTheWebViewOthersOpenOutside() {
        // On the page's host, false lets the WebView load the link and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/next"));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://localhost:8080/next")));
        assertNull(shadowOf(act).getNextStartedActivity());
        // Any other host gives true and opens ACTION_VIEW, once per overload.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/")));
        for (int i = 0; i < 2; i++) {
            Intent started = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("https://example.org/", started.getDataString());
        }
    }

    @Test
    public void sslErrorCancelsTheLoad() {
        final boolean[] cancelled = {false};
        // Only cancel is overridden and the SslError is null, so the test passes only if the
        // client cancels without reading the error.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    /**
     * Only getUrl varies; the other answers are fixed as a user tap on a main-frame GET.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}

/*
 * Tests WXGooglePayMgr against the in-process billing store: what reaches its callback, and the
 * unconsumed purchases it keeps as a JSON array under key list in the purchase_token_list
 * preferences. Each test gets a fresh Activity and a manager whose callback records success as
 * "succ <token>" and errors as their message in calls. Store answers are posted to the main
 * looper, so tests idle it before checking.
 */
package com.mz.mktl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXGooglePayMgrTest {

    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();
    private final WXGooglePayMgr mgr = new WXGooglePayMgr(act, new WXGooglePayMgr.MZGooglePayCallBack() {
        @Override
        public void onSucc(String originJson, String signture, String purchaseToken) {
            calls.add("succ " + purchaseToken);
        }

        @Override
        public void onError(String errMsg) {
            calls.add(errMsg);
        }
    });

    /**
     * Gives "" before anything is stored and "[]" once the last record is removed.
     */
    private String stored() {
        return act.getSharedPreferences("purchase_token_list", Context.MODE_PRIVATE).getString("list", "");
    }

    /**
     * savePurchaseToken takes the order id from the manager's field, not an argument, so the field
     * is set first; cporderid and productId stay as they were.
     */
    private void save(String orderid, String token) {
        mgr.orderid = orderid;
        mgr.savePurchaseToken(act, token, "{}", "sig");
    }

    @Test
    public void purchaseWhoseConsumeFailsIsStoredAndPendingOneSkipped() {
        mgr.cporderid = "cp1";
        mgr.orderid = "o1";
        mgr.productId = "gold";
        mgr.queryProduct("gold");
        // The connection and product query answer on the main looper; idling lets them finish
        // before purchases are fed in by hand.
        shadowOf(Looper.getMainLooper()).idle();
        // t1 was never sold by the store, so its consume fails and it is stored with the order ids
        // without any callback; t2 has purchaseState 4, pending, and is neither stored nor
        // reported. The one "取消" comes from the unpaid flow's USER_CANCELED.
        mgr.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Arrays.asList(
                new Purchase("{\"purchaseToken\":\"t1\"}", "s1"),
                new Purchase("{\"purchaseToken\":\"t2\",\"purchaseState\":4}", "s2")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("取消"), calls);
        assertEquals("[{\"cporderid\":\"cp1\",\"orderid\":\"o1\",\"productId\":\"gold\",\"purchaseToken\":\"t1\","
                + "\"originJson\":\"{\\\"purchaseToken\\\":\\\"t1\\\"}\",\"signture\":\"s1\"}]", stored());
    }

    @Test
    public void retryLoopHandlesOneRecordAPassAndDropsFailedOnesSilently() {
        save("o1", "t1");
        save("o2", "t2");
        // Each pass takes one record: the first consumes t1, fails because the store never sold
        // it, and drops it with no callback; a later pass within the next second does the same
        // with t2.
        mgr.handlerPurchaseTokenTask((originJson, signture, purchaseToken, orderid, cporderid, productId) ->
                calls.add("retried " + orderid));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored(), !stored().contains("t1") && stored().contains("t2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[]", stored());
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void removePurchaseTokenRemovesTheLastRecordOfThatOrder() {
        save("o1", "t1");
        save("o1", "t2");
        save("o3", "t3");
        // GpModel is an inner class, so it is created through a manager instance.
        WXGooglePayMgr.GpModel model = mgr.new GpModel();
        model.orderid = "o1";
        // Two records carry o1; only the later one, t2, goes, while t1 and order o3's t3 stay.
        mgr.removePurchaseToken(model);
        assertTrue(stored(), stored().contains("t1") && !stored().contains("t2") && stored().contains("t3"));
    }

    @Test
    public void storeErrorsWithoutPurchasesReachOnError() {
        int[] codes = {BillingResponseCode.ITEM_NOT_OWNED, BillingResponseCode.BILLING_UNAVAILABLE,
                BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.ERROR, BillingResponseCode.FEATURE_NOT_SUPPORTED,
                BillingResponseCode.ITEM_UNAVAILABLE, BillingResponseCode.SERVICE_DISCONNECTED,
                BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.USER_CANCELED,
                BillingResponseCode.SERVICE_TIMEOUT, BillingResponseCode.OK};
        // Each code comes with a null purchase list; OK with null reports nothing, so eleven codes
        // give ten messages, FEATURE_NOT_SUPPORTED being reported by its constant name.
        for (int code : codes) {
            mgr.onPurchasesUpdated(new BillingResult(code, ""), null);
        }
        assertEquals(Arrays.asList("不可购买", "购买不可用", "提供给 API 的无效参数", "错误", "FEATURE_NOT_SUPPORTED",
                "商品不存在", "服务未连接", "服务不可用", "取消", "服务连接超时"), calls);
    }
}

/* Stand-in for Google Play Billing (stubs/, see README): no Play Store billing service is on these machines. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A store in this process. Nobody pays unless test code sets {@link #paid}: then a billing flow
 * sells the product under a fresh token, which may be consumed once. Answers arrive on the main looper.
 */
public class BillingClient {
    /** Unpaid by default; only tests set it. */
    public static boolean paid = false;
    private static final Set<String> sold = Collections.synchronizedSet(new HashSet<String>());

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike the real builder, which uses it to reach the Play
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always reports OK with no service, unlike the real client, which binds to Play and can fail
     * or later call onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        // Each requested id comes back as a product, unlike the real store, which returns details
        // only for products it knows.
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Unpaid, each flow ends as USER_CANCELED with no purchase screen, unlike the real client,
        // which shows Play's purchase dialog.
        if (!paid) {
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null));
        } else {
            String token = UUID.randomUUID().toString();
            String json = "{\"productId\":\"" + params.skuDetails.getSku() + "\",\"purchaseToken\":\"" + token
                    + "\",\"purchaseState\":0}";
            sold.add(token);
            final Purchase purchase = new Purchase(json, sign(json));
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final boolean owned = sold.remove(params.purchaseToken);
        post(() -> consumeListener.onConsumeResponse(owned ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), params.purchaseToken));
    }

    /** This store holds no key: its signature is the digest of the purchase data. */
    private static String sign(String json) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }
}

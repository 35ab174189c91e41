/* Stand-in for Google Play Billing (stubs/, see README): no Play Store billing service is on these machines. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

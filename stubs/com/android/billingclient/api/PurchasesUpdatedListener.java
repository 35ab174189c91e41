/* Stand-in for Google Play Billing (stubs/, see README): no Play Store billing service is on these machines. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

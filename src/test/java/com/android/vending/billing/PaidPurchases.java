package com.android.vending.billing;

/**
 * Test-only access to the billing stand-in's package-private hooks (no app code reaches them).
 */
public class PaidPurchases {

    public static void record(String itemType, String purchaseData, String signature) {
        InAppBillingService.setPaid(itemType, purchaseData, signature);
    }

    public static void clear() {
        InAppBillingService.clearPaid();
    }
}

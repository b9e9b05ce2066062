package com.garrera.sdk.billing;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google Play billing's helper (stubs/): one purchase. Its text is the receipt that
 * the SDK posts to its server; the stand-in server accepts only receipts this stand-in made.
 */
public class Purchase {
    private static final Set<String> made = new HashSet<>();

    private final String itemType;
    private final String sku;
    private final String orderId;
    private final String token;

    Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
        this.orderId = "GPA." + UUID.randomUUID();
        this.token = UUID.randomUUID().toString();
        synchronized (made) {
            made.add(toString());
        }
    }

    /** Whether Google Play made this receipt, as its server would tell. */
    public static boolean wasMade(String receipt) {
        synchronized (made) {
            return made.contains(receipt);
        }
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"" + token + "\"}";
    }
}

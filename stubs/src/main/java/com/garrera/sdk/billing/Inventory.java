package com.garrera.sdk.billing;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play billing's helper (stubs/): what the user owns. */
public class Inventory {
    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }
}

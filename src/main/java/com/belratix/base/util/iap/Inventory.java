package com.belratix.base.util.iap;

import java.util.ArrayList;
import java.util.List;

// The purchases the user owns and has not consumed yet.
public class Inventory {
    private List<Purchase> purchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}

package com.lorrelio.manly_pro.utils.showme;

public class PurchaseCompletedEvent {
    // Posted when a purchase returned by the store has passed verification.
    private final Purchase purchase;

    public PurchaseCompletedEvent(Purchase purchase) {
        this.purchase = purchase;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}

package com.lorrelio.manly_pro.utils.showme;

public class InventoryLoadedEvent {
    // Posted after BillingHelper has finished loading its inventory.
}

package com.lorrelio.manly_pro.utils;

import com.squareup.otto.Bus;

/**
 * Another name for the app's one bus, see BusProvider.
 */
public class EventBus {

    public static Bus getInstance() {
        return BusProvider.getInstance();
    }

    public static Bus getDefault() {
        return BusProvider.getInstance();
    }
}

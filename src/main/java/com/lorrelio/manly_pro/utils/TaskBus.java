package com.lorrelio.manly_pro.utils;

import com.squareup.otto.Bus;

/**
 * Another name for the app's one bus, see BusProvider.
 */
public class TaskBus {

    public static Bus getInstance() {
        return BusProvider.getInstance();
    }
}

package com.lorrelio.manly_pro.utils.showme;

public class ServiceUnavailableEvent {

    // Posted when the billing service cannot be used.
}

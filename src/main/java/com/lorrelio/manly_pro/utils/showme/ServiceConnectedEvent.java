package com.lorrelio.manly_pro.utils.showme;

public class ServiceConnectedEvent {

    // Posted when the billing service is bound and supports in-app billing.
}

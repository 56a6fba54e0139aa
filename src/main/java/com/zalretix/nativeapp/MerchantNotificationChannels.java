/*
 * Holds the ids of the merchant order and support notification channels.
 */
package com.zalretix.nativeapp;

final class MerchantNotificationChannels {
    static final String ORDERS = "merchant-orders-alerts-v2";
    static final String SUPPORT = "merchant-support-alerts-v2";

    private MerchantNotificationChannels() {}
}

/*
 * Pure checks that decide which order actions to offer, based on login state, order type, status
 * and product group.
 */
package com.zalretix.nativeapp;

final class PilotOrderPolicy {
    private PilotOrderPolicy() {
    }

    static boolean canRelease(boolean loggedIn, int orderType, int status, String productGroup) {
        // Type 1 or 2 at status 2, except type 2 in the forex group. (2, 2, "forex") is false and
        // (1, 2, "forex") is true.
        return loggedIn && (orderType == 1 || orderType == 2) && status == 2
                && (orderType != 2 || !"forex".equals(productGroup));
    }

    static boolean canConfirmPaid(
            boolean loggedIn,
            int orderType,
            int status,
            String productGroup
    ) {
        // Only type 2 forex orders at status 1 qualify.
        return loggedIn && orderType == 2 && status == 1 && "forex".equals(productGroup);
    }

    static boolean canDisputeUnpaid(
            boolean loggedIn,
            int orderType,
            int status,
            String productGroup
    ) {
        // Uses exactly the same conditions as releasing.
        return canRelease(loggedIn, orderType, status, productGroup);
    }

    static boolean canCancel(boolean loggedIn, int orderType, int status, String productGroup) {
        // The product group is ignored, so this applies to any type 2 order at status 1.
        return loggedIn && orderType == 2 && status == 1;
    }
}

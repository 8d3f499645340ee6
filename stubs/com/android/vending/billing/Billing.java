package com.android.vending.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/** Plain stand-in of the app store's billing: nothing is paid unless a test's own call sets it paid. */
public class Billing {
    private static final Set<String> paid = new HashSet<>();

    /** @return true only if productId is paid */
    public static synchronized boolean purchase(Activity activity, String productId) {
        return paid.contains(productId);
    }

    /** Only tests call this. */
    public static synchronized void setPaid(String productId, boolean isPaid) {
        if (isPaid) paid.add(productId); else paid.remove(productId);
    }
}

/*
 * Stand-in for the game's native (C++) side: implements AppActivity's JNI natives and records
 * what the game received.
 */
package com.mellatix.festa;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    final List<String> productInfo = new ArrayList<>();
    final List<Integer> purchaseResults = new ArrayList<>();
    final List<String> verifications = new ArrayList<>();
    /**
     * verificationIsPurchase grows in step with verifications, so the same index pairs a JSON
     * payload with its flag.
     */
    final List<Boolean> verificationIsPurchase = new ArrayList<>();

    @Implementation
    protected void onFinishFetchProductInfo(String json) {
        productInfo.add(json);
    }

    @Implementation
    protected void onFinishPurchase(int result) {
        purchaseResults.add(result);
    }

    @Implementation
    protected void sendPurchaseVerification(String json, boolean isPurchase) {
        verifications.add(json);
        verificationIsPurchase.add(isPurchase);
    }
}

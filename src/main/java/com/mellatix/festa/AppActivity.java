/*
 * Hosts the game and holds the one PurchaseManager that the native side reaches through the static
 * getter. onCreate creates the manager and calls its onCreate, and onDestroy calls the manager's
 * onDestroy before the engine activity is torn down. Results carrying the billing request code go
 * to the manager instead of the superclass. The manager reports back to the game through the three
 * native callbacks.
 */
package com.mellatix.festa;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "Festa";

    /** 게임(JNI)에서 결제 기능을 부를 때 사용함. */
    private static PurchaseManager sPurchaseManager;

    /**
     * Gives null until the first onCreate runs, and each newly created activity replaces the
     * instance.
     */
    public static PurchaseManager getPurchaseManager() {
        return sPurchaseManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sPurchaseManager = new PurchaseManager(this);
        sPurchaseManager.onCreate();
    }

    @Override
    protected void onDestroy() {
        sPurchaseManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PurchaseManager.BILLING_REQUEST_CODE) {
            sPurchaseManager.onPurchaseResult(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void debugLog(String message) {
        Log.d(TAG, message);
    }

    public void debugTrace(Exception e) {
        Log.e(TAG, e.toString(), e);
    }

    public void trackPurchaseEvent(String[] productIds) {
        Log.i(TAG, "purchase " + Arrays.toString(productIds));
    }

    /** 게임(C++)으로 전달됨. */
    public native void onFinishFetchProductInfo(String json);

    public native void onFinishPurchase(int result);

    public native void sendPurchaseVerification(String json, boolean isPurchase);
}

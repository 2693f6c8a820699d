/*
 * Stand-in for the Play Store's in-app billing service (API version 3), which can't be had here.
 * Its caller fills the catalog; nothing is paid unless a test calls pay, which records an owned
 * purchase signed with an RSA key that this stand-in makes.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
    /** Owned purchases that one getPurchases page holds. */
    public static final int PAGE_SIZE = 2;

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final KeyPair mKeyPair;
    /** productId → SKU details JSON */
    private final Map<String, String> mCatalog = new LinkedHashMap<>();
    /** purchaseToken → { purchase data JSON, signature } */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private int mOrderCount;

    public StandInBillingService(Context context) throws GeneralSecurityException {
        mContext = context;
        // Purchases are signed with this freshly generated key, not the app's Play Console key, so
        // a check against the app's real public key rejects them.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeyPair = generator.generateKeyPair();
    }

    public synchronized void addProduct(String productId, String price) throws JSONException {
        mCatalog.put(productId, new JSONObject().put("productId", productId).put("type", "inapp").put("price", price).toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Accepts only "inapp" and ignores packageName, whereas the Play Store also supports
        // "subs" and checks the calling package.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalog.containsKey(sku)) {
                details.add(mCatalog.get(sku));
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalog.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /** The user pays on the purchase screen that getBuyIntent opened; returns that screen's result data. */
    public synchronized Intent pay(Intent purchaseScreen) throws GeneralSecurityException, JSONException {
        ++mOrderCount;
        String purchaseToken = "token." + mOrderCount;
        String purchaseData = new JSONObject()
                .put("orderId", "order." + mOrderCount)
                .put("productId", purchaseScreen.getStringExtra("productId"))
                .put("purchaseToken", purchaseToken)
                .put("developerPayload", purchaseScreen.getStringExtra("developerPayload"))
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeyPair.getPrivate());
        signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        mOwned.put(purchaseToken, new String[] { purchaseData, signature });
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        List<String[]> owned = new ArrayList<>(mOwned.values());
        int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int to = Math.min(from + PAGE_SIZE, owned.size());
        ArrayList<String> purchaseDataList = new ArrayList<>();
        ArrayList<String> signatureList = new ArrayList<>();
        for (String[] purchase : owned.subList(from, to)) {
            purchaseDataList.add(purchase[0]);
            signatureList.add(purchase[1]);
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseDataList);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
        if (to < owned.size()) {
            result.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(to));
        }
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Removes the purchase at once. Nothing is refunded or checked against packageName as the
        // real service would.
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }
}

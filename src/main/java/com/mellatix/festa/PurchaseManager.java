/*
 * Wraps the Google Play in-app billing service (AIDL, API version 3) for the app's activity:
 * onCreate binds the service, and its connection callback stores the binder that every other
 * method calls through. Product lookup, purchase launch and consumption each run on a new
 * background thread and report back by posting to mActivity.runOnGLThread. The purchase result
 * arrives through onPurchaseResult, and pending purchases are gathered by startRecoverPurchase.
 * Both hand signature/order pairs to mActivity.sendPurchaseVerification, with the flag true for a
 * fresh purchase and false for recovery. Callers are expected to consume the tokens afterwards
 * through consumePurchase.
 */
package com.mellatix.festa;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseManager {
    /** 결제 서비스 바인드 */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes isEnable report false until the service reconnects.
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding is asynchronous, so this field stays null for a while after onCreate
            // returns; that is why isEnable has to be polled before billing calls.
            mBillingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /** 안드로이드 기본 결재 서비스 */
    private IInAppBillingService mBillingService;

    /** 결제 요청 코드 */
    public static final int BILLING_REQUEST_CODE = 79218;

    /** 결제 성공 */
    public static final int BILLING_SUCCESS = 0;

    /** 알수 없는 에러 */
    public static final int BILLING_ERROR_UNKNOWN = 1;

    /** 결재 불능 상태 */
    public static final int BILLING_ERROR_DISABLE = 2;

    /** 결제 취소 */
    public static final int BILLING_ERROR_CANCEL = 3;

    /** 결제 기능 미지원 */
    public static final int BILLING_ERROR_NOT_SUPPORTED = 4;

    /** 결제 연동 실패 */
    public static final int BILLING_ERROR_REMOTE_METHOD = 5;

    /**
     * Receives every callback and supplies the package name, the binding and the intent launch
     * used here.
     */
    private AppActivity mActivity;

    public PurchaseManager(AppActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Activity onCreate 에 추가함.
     */
    public void onCreate() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE creates the service if needed; mBillingService is set later in
        // onServiceConnected, not by this call.
        mActivity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Activity onDestroy 에 추가함.
     */
    public void onDestroy() {
        if (mServiceConnection != null) {
            // Must be paired with the bind in onCreate.
            mActivity.unbindService(mServiceConnection);
        }
    }

    /**
     * 결제가 가능한 상태 인지 여부.
     * 결제 기능 사용을 시작하자 마자 바로는 동작 안함. 타이밍 조정이 필요함.
     * @return 결제 가능 여부
     */
    public boolean isEnable() {
        // Both must be set; mBillingService becomes non-null only after onServiceConnected has
        // run.
        return (mBillingService != null && mServiceConnection != null);
    }

    /**
     * 여러개의 SKU(상품) 정보를 한방에 가져옴.
     */
    public void startFetchProductInfo(final String[] productIds) {
        // BillingService 를 통해서 가져옴.
        // 결과 콜백은 onFinishFetchProductInfo
        new Thread(new Runnable() {
            @Override public void run() {
                // Stays empty on any failure or a non-zero response, so onFinishProductInfo always
                // receives a JSON array string, "[]" at worst.
                final JSONArray json = new JSONArray();
                try {
                    final int API_VERSION = 3;
                    final String ITEM_TYPE_INAPP = "inapp";
                    final String INTENT_KEY_ITEM_ID_LIST = "ITEM_ID_LIST";
                    final String INTENT_KEY_RESPONSE_CODE = "RESPONSE_CODE";
                    final String INTENT_KEY_DETAILS_LIST = "DETAILS_LIST";

                    Bundle queryBundle = new Bundle();
                    // The billing API requires an ArrayList under ITEM_ID_LIST, so the array is
                    // copied into one.
                    queryBundle.putStringArrayList(INTENT_KEY_ITEM_ID_LIST, new ArrayList<>(Arrays.asList(productIds)));
                    Bundle skuDetailsBundle = mBillingService.getSkuDetails(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, queryBundle);
                    // The default of -1 turns a missing code into a failure instead of matching
                    // BILLING_SUCCESS (0).
                    int response = skuDetailsBundle.getInt(INTENT_KEY_RESPONSE_CODE, -1);
                    if (response == BILLING_SUCCESS) {
                        ArrayList<String> responseList = skuDetailsBundle.getStringArrayList(INTENT_KEY_DETAILS_LIST);
                        // Each entry is a JSON string for one SKU; the strings are parsed so the
                        // callback gets one array rather than a list of strings.
                        for (String thisResponse : responseList) {
                            json.put(new JSONObject(thisResponse));
                        }
                    }
                }
                catch (Exception e) {
                    // This also catches the NullPointerException thrown when the service is not
                    // bound yet, so the callback in finally still runs.
                    mActivity.debugTrace(e);
                }
                finally {
                    // The finally block ensures exactly one callback per fetch, whether it
                    // succeeded or not.
                    mActivity.runOnGLThread(new Runnable() {
                        @Override public void run() {
                            mActivity.debugLog(json.toString());
                            mActivity.onFinishFetchProductInfo(json.toString());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * SKU(상품) 구매창 열기.
     * @param productId 구매할 SKU(상품) id
     */
    public void startPurchase(final String productId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays UNKNOWN if a non-remote exception is thrown, for example when the service
                // is unbound.
                int resultCode = BILLING_ERROR_UNKNOWN;
                try {
                    // A non-zero code means in-app purchases are unavailable, so no buy intent is
                    // requested.
                    if (mBillingService.isBillingSupported(3, mActivity.getPackageName(), "inapp") != 0) {
                        resultCode = BILLING_ERROR_NOT_SUPPORTED;
                    }
                    else {
                        // Tags the purchase with its product, e.g. productId "gem_100" gives the
                        // payload "buy=gem_100".
                        final String DEVELOPER_PAYLOAD = "buy=" + productId;
                        final int API_VERSION = 3;
                        final String ITEM_TYPE_INAPP = "inapp";
                        final String INTENT_KEY_BUY_INTENT = "BUY_INTENT";

                        Bundle buyIntentBundle = mBillingService.getBuyIntent(API_VERSION, mActivity.getPackageName(), productId, ITEM_TYPE_INAPP, DEVELOPER_PAYLOAD);
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable(INTENT_KEY_BUY_INTENT);
                        // Opens the Play purchase screen; its result returns with
                        // BILLING_REQUEST_CODE to the activity, which must forward it to
                        // onPurchaseResult.
                        mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_REQUEST_CODE, new Intent(), 0, 0, 0);
                        // SUCCESS here only means the screen was launched; the actual outcome is
                        // reported later by onPurchaseResult.
                        resultCode = BILLING_SUCCESS;
                    }
                }
                catch (RemoteException | IntentSender.SendIntentException e) {
                    // Both a failed remote call and a failed intent launch are reported as a
                    // billing link failure.
                    resultCode = BILLING_ERROR_REMOTE_METHOD;
                    mActivity.debugTrace(e);
                }
                catch (Exception e) {
                    mActivity.debugTrace(e);
                }
                finally {
                    // The callback is sent only on failure, because on success onPurchaseResult
                    // reports the outcome later.
                    if (resultCode != BILLING_SUCCESS) {
                        final int result = resultCode;
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.onFinishPurchase(result);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * 구매이후에 결과를 받음. Activity OnActivityResult 에 추가 필요.
     * @param resultCode 구매 결과
     * @param data 구매한 결과 데이터
     */
    public void onPurchaseResult(final int resultCode, final Intent data) {
        // 주의점, UI쓰레드에서 콜백이 옴.
        mActivity.runOnGLThread(new Runnable() {
            @Override public void run() {
                // Any result other than RESULT_OK, including the user backing out, is reported as
                // a cancel with no verification.
                if (AppActivity.RESULT_OK != resultCode) {
                    mActivity.onFinishPurchase(BILLING_ERROR_CANCEL);
                    return;
                }

                // Wrapped in an array so the payload has the same shape as the recovery payload.
                final JSONArray purchaseData = new JSONArray();
                try {
                    final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
                    final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
                    JSONObject purchase = new JSONObject();
                    // If the extras are missing, the values are null and put() removes the key, so
                    // the object can come out without a signature or order.
                    purchase.put("signature", data.getStringExtra(KEY_INAPP_DATA_SIGNATURE));
                    purchase.put("order", data.getStringExtra(KEY_INAPP_PURCHASE_DATA));
                    purchaseData.put(purchase);
                }
                catch (JSONException e) {
                    mActivity.debugTrace(e);
                }
                finally {
                    mActivity.debugLog("----- PurchaseData -----");
                    mActivity.debugLog(purchaseData.toString());
                    // The flag true marks this as a fresh purchase, as opposed to the false sent
                    // by startRecoverPurchase.
                    mActivity.sendPurchaseVerification(purchaseData.toString(), true);
                }
            }
        });
    }

    /**
     * 구매한 결과를 재화로 변경해줌.
     * PurchaseVerifier 의 verify 요청이 성공하면 consume 요청을 해서 재화수량으로 변경해줄것!
     * @param purchaseTokens 구매 요청 시 넘겨주는 token 값
     * @param isNeedCallback 장부 기록 성공후 콜백이 필요한 경우
     */
    public void consumePurchase(final String[] purchaseTokens, final boolean isNeedCallback, final String[] productIds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If a token fails, the loop stops there: later tokens are not consumed and no
                // purchase event is tracked.
                int resultCode = BILLING_ERROR_UNKNOWN;
                try {
                    // Each token is consumed in turn; an empty array consumes nothing and still
                    // counts as success.
                    for (String token : purchaseTokens) {
                        mBillingService.consumePurchase(3, mActivity.getPackageName(), token);
                    }
                    resultCode = BILLING_SUCCESS;
                    // This runs only after every token has been consumed without throwing.
                    mActivity.trackPurchaseEvent(productIds);
                }
                catch (RemoteException e) {
                    resultCode = BILLING_ERROR_REMOTE_METHOD;
                    mActivity.debugTrace(e);
                }
                catch (Exception e) {
                    mActivity.debugTrace(e);
                }
                finally {
                    // When the caller passes false, the outcome, including failures, is only
                    // logged.
                    if (isNeedCallback) {
                        final int result = resultCode;
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.onFinishPurchase(result);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * 미처리된 구매건이 있는지 확인하고 시작함.
     */
    public void startRecoverPurchase() {
        // Unlike the other billing calls, this method runs on the calling thread.
        final int API_VERSION = 3;
        final String ITEM_TYPE_INAPP = "inapp";
        final String INTENT_KEY_RESPONSE_CODE = "RESPONSE_CODE";
        final String INTENT_KEY_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
        final String INTENT_KEY_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
        final String INTENT_KEY_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

        // Any purchases collected before an early break or an exception are still sent in finally.
        final JSONArray purchaseData = new JSONArray();
        try {
            // 아직 결제 기능이 열리지 않으면...
            if (!isEnable()) {
                // Returning inside try still runs finally, which logs an empty array and sends
                // nothing.
                return;
            }

            // A null token requests the first page; each response may return a token for the next
            // page.
            String continuationToken = null;
            do {
                // For example, a first page with 2 purchases and a token, then a second page with
                // 1 purchase and no token, leaves 3 entries and ends the loop.
                Bundle purchasesBundle = mBillingService.getPurchases(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                // A non-zero response ends the paging but keeps the entries from earlier pages.
                if (purchasesBundle.getInt(INTENT_KEY_RESPONSE_CODE) != 0) {
                    break;
                }

                ArrayList<String> inAppPurchaseDataList = purchasesBundle.getStringArrayList(INTENT_KEY_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = purchasesBundle.getStringArrayList(INTENT_KEY_SIGNATURE_LIST);
                // A missing list cannot be paired, so paging stops.
                if (inAppPurchaseDataList == null || signatureList == null) {
                    break;
                }

                // The signature list is read by the same index, so the two lists are assumed to be
                // the same length and in the same order.
                for (int index = 0; index < inAppPurchaseDataList.size(); ++index) {
                    JSONObject purchase = new JSONObject();
                    purchase.put("signature", signatureList.get(index));
                    purchase.put("order", inAppPurchaseDataList.get(index));
                    purchaseData.put(purchase);
                }

                // A null token ends the loop after this page.
                continuationToken = purchasesBundle.getString(INTENT_KEY_CONTINUATION_TOKEN);
            } while (continuationToken != null);
        }
        catch (RemoteException e) {
            mActivity.debugTrace(e);
        }
        catch (JSONException e) {
            mActivity.debugTrace(e);
        }
        finally {
            // Cocos2dxRenderer의 쓰레드로 옮겨서 전송함.
            mActivity.runOnGLThread(new Runnable() {
                @Override public void run() {
                    mActivity.debugLog("----- PurchaseData -----");
                    mActivity.debugLog(purchaseData.toString());
                    // Verification is requested only when at least one pending purchase was found.
                    if (purchaseData.length() > 0) {
                        mActivity.sendPurchaseVerification(purchaseData.toString(), false);
                    }
                    else {
                        mActivity.debugLog("PurchaseData to recover is empty");
                    }
                }
            });
        }
    }
}

/*
 * Wraps the Play Billing client for one-time in-app products and relays each result to native
 * code. connect builds the client once and drives a three-value connection state that is pushed to
 * native code on each change. queryDetailsAsync caches the returned product details by id, and
 * launchBillingFlow can only start a purchase for an id found in that cache. Purchases arrive
 * through onPurchasesUpdated, and consume retries transient failures on delayed background
 * threads. queryDetailsAsync, launchBillingFlow, consume and queryPurchaseHistory do nothing, or
 * return false, until connect's UI-thread task has created the client.
 */
package com.selvotro.google;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GooglePlayBilling implements BillingClientStateListener, PurchasesUpdatedListener, ProductDetailsResponseListener, ConsumeResponseListener, PurchasesResponseListener {

    /**
     * Constant false, so Logd writes nothing, while the Log.w call for unfetched products still
     * logs.
     */
    private final boolean mEnableDebugLog = false;
    private static final String TAG = "GooglePlayBilling";

    /**
     * These values are sent as-is to native code through nativeConnectionStateChanged.
     */
    private final int STATE_INIT_DISCONNECTED = 0;
    private final int STATE_INIT_CONNECTING = 1;
    private final int STATE_INIT_CONNECTED = 2;

    private int mConnectionState = STATE_INIT_DISCONNECTED;

    private final Cocos2dxActivity mActivity;
    private BillingClient mBillingClient;

    /**
     * Filled by each product details response and read by launchBillingFlow. Entries from earlier
     * queries stay until the same id is returned again.
     */
    private final Map<String, ProductDetails> lastProductDetailsById = new HashMap<>();
    /**
     * Remaining consume retries per purchase token, set by consume and decremented by
     * onConsumeResponse.
     */
    private final Map<String, Integer> retryCountMap = new HashMap<>();

    public GooglePlayBilling(Cocos2dxActivity activity) {
        Logd("GooglePlayBilling constructor");
        mActivity = activity;
    }

    public void connect() {
        mActivity.runOnUiThread(() -> {
            Logd("GooglePlayBilling connect");

            // Built once, and later connect calls reuse it. Automatic service reconnection is on,
            // and pending purchases are enabled for one-time products.
            if (mBillingClient == null) {
                mBillingClient = BillingClient
                        .newBuilder(mActivity)
                        .setListener(this)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .enableAutoServiceReconnection()
                        .build();
            }

            // When already connected, the current state is re-sent instead of reconnecting, so
            // every connect call produces at least one native status update.
            if (mConnectionState == STATE_INIT_CONNECTED && mBillingClient.isReady()) {
                Logd("connect() Already connected");
                sendConnectionStatus();
                return;
            }

            // Native code sees CONNECTING before startConnection, and onBillingSetupFinished then
            // reports CONNECTED or DISCONNECTED.
            mConnectionState = STATE_INIT_CONNECTING;
            sendConnectionStatus();
            mBillingClient.startConnection(this);
        });
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    private void sendConnectionStatus() {
        Logd("sendConnectionStatus=" + mConnectionState);
        nativeConnectionStateChanged(mConnectionState);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Logd("onBillingSetupFinished code = " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mConnectionState = STATE_INIT_CONNECTED;
        } else {
            mConnectionState = STATE_INIT_DISCONNECTED;
        }
        sendConnectionStatus();
    }

    @Override
    public void onBillingServiceDisconnected() {
        mConnectionState = STATE_INIT_DISCONNECTED;
        Logd("onBillingServiceDisconnected");
        sendConnectionStatus();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Results of the billing flow started by launchBillingFlow arrive here and are handed to
        // native code unchanged.
        nativePurchasesUpdated(billingResult.getResponseCode(), list);
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

        // Products the service could not return are only logged, and the rest of the response is
        // still cached and forwarded.
        for (UnfetchedProduct unfetchedProduct : queryProductDetailsResult.getUnfetchedProductList()) // Warn about them and continue
            Log.w(TAG, "onProductDetailsResponse unfetched product: id=" + unfetchedProduct.getProductId() + " statusCode=" + unfetchedProduct.getStatusCode());

        for (ProductDetails details : productDetailsList)
            lastProductDetailsById.put(details.getProductId(), details);

        // The cache is updated before this callback, so native code can call launchBillingFlow for
        // these ids straight away.
        nativeProductDetailsResponse(billingResult.getResponseCode(), productDetailsList);
    }

    public void queryDetailsAsync(List<String> productIdList) {
        if (mBillingClient == null)
            return;

        mActivity.runOnUiThread(() -> {
            ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
            // Every id is queried as an in-app product type.
            for (String productId : productIdList)
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
        });
    }

    /**
     * Returns false when the client or the cached details are missing. true only means the flow
     * was posted to the UI thread, and the purchase result arrives later in onPurchasesUpdated.
     * For example, an id never returned by queryDetailsAsync gives false and shows no UI.
     */
    public boolean launchBillingFlow(String productId, String obfuscatedAccountId) {
        if (mBillingClient == null)
            return false;
        ProductDetails productDetails = lastProductDetailsById.get(productId);
        if (productDetails == null) {
            Logd("launchBillingFlow SkuDetails not found");
            return false;
        }

        mActivity.runOnUiThread(() -> {
            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                    .setObfuscatedAccountId(obfuscatedAccountId)
                    .build();
            BillingResult br = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            // The launch result code is only logged, never returned or passed to native code.
            Logd("launchBillingFlow responseCode=" + br.getResponseCode());
        });
        return true;
    }

    public void consume(String purchaseToken) {
        if (mBillingClient == null)
            return;

        // With the first attempt this allows up to four consume calls: one after 500 ms, then up
        // to three more, each 1000 ms after a transient failure.
        final int retryCount = 3;
        // Calling consume again for the same token resets its retry budget to 3.
        retryCountMap.put(purchaseToken, retryCount);

        consumeWithTimeout(purchaseToken, 500);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        Logd("onConsumeResponse " + billingResult + " token=" + purchaseToken);
        // Only these four codes count as transient. Any other code, OK included, leaves the budget
        // untouched and schedules nothing.
        if (
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR ||
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR ||
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
        ) {
            if (retryCountMap.containsKey(purchaseToken)) {
                Integer retriesLeft = retryCountMap.get(purchaseToken);
                if (retriesLeft != null && retriesLeft > 0) {
                    retryCountMap.put(purchaseToken, retriesLeft - 1);
                    consumeWithTimeout(purchaseToken, 1000);
                }
            }
        }
        // Every response is reported to native code, including a failure that was just
        // rescheduled, so one token can produce several callbacks. For example, ERROR, ERROR, OK
        // gives three native callbacks and leaves a budget of 1.
        byte[] token = purchaseToken.getBytes(StandardCharsets.UTF_8);
        nativeConsumeResponse(billingResult.getResponseCode(), token);
    }

    private void consumeWithTimeout(final String purchaseToken, final long timeoutMs) {
        Logd("consumeWithTimeout " + timeoutMs + " token=" + purchaseToken);

        // The delay is a plain sleep on a new thread, and consumeAsync is then called from that
        // thread. An interrupt only cuts the delay short.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeoutMs);
                } catch (InterruptedException ignored) {
                }

                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                mBillingClient.consumeAsync(consumeParams, GooglePlayBilling.this);
            }
        }.start();
    }

    public void queryPurchaseHistory() {
        if (mBillingClient == null)
            return;

        Logd("queryPurchasesAsync");

        // Asks for in-app purchases through queryPurchasesAsync, and the answer comes back in
        // onQueryPurchasesResponse.
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                this
        );
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        // Unlike the other callbacks, this one is moved onto the UI thread before it reaches
        // native code.
        mActivity.runOnUiThread(() -> {
            nativePurchaseHistoryResponse(billingResult.getResponseCode(), list);
        });
    }

    private native static void nativeConnectionStateChanged(int state);

    private native static void nativePurchasesUpdated(int responseCode, List<Purchase> purchases);

    private native static void nativeProductDetailsResponse(int responseCode, List<ProductDetails> productDetailsList);

    private native static void nativePurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);

    private native static void nativeConsumeResponse(int responseCode, byte[] purchaseToken);

    private void Logd(String msg) {
        if (mEnableDebugLog)
            Log.d(TAG, msg);
    }
}

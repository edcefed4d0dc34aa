// Stand-in for Google Play Billing Library's BillingClient (com.android.billingclient.api): no Play Store, no network.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Answers unpaid: setup succeeds, every asked one-time product exists (its price is the number the product id ends
 * with), nothing is owned, and a launched purchase flow stays open until a test calls
 * {@link #completePurchaseForTest()}. Callbacks arrive on the main thread.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The account's purchases that are owned and not consumed yet (as the store keeps them); a test may clear it. */
    public static final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<>();

    private static BillingClient flowClient;
    private static String flowProductId;
    private static String flowAccountId;
    private static int orderCount;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
        synchronized (BillingClient.class) {
            if (flowClient == this) {
                flowClient = null;
            }
        }
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // "fff": product details, the one feature the app asks about
        return new BillingResult("fff".equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.productList) {
            if (ready && ProductType.INAPP.equals(p.productType)) {
                list.add(new ProductDetails(p.productId, nameOf(p.productId), p.productId, priceOf(p.productId)));
            }
        }
        BillingResult result = answer();
        mainHandler.post(() -> l.onProductDetailsResponse(result, list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            if (ready && SkuType.INAPP.equals(params.type)) {
                list.add(new SkuDetails(sku, priceOf(sku)));
            }
        }
        BillingResult result = answer();
        mainHandler.post(() -> l.onSkuDetailsResponse(result, list));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        queryPurchasesAsync(params.productType, l);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        if (ready && ProductType.INAPP.equals(productType)) {
            list.addAll(ownedPurchases);
        }
        BillingResult result = answer();
        mainHandler.post(() -> l.onQueryPurchasesResponse(result, list));
    }

    /** Opens the purchase flow for one product; it stays open (no purchase) until a test completes it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productId = null;
        if (params.skuDetails != null) {
            productId = params.skuDetails.getSku();
        } else if (params.productDetailsParamsList.size() == 1
                && params.productDetailsParamsList.get(0).productDetails != null) {
            productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        }
        if (productId == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        for (Purchase owned : ownedPurchases) {
            if (owned.getProducts().contains(productId)) {
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        synchronized (BillingClient.class) {
            flowClient = this;
            flowProductId = productId;
            flowAccountId = params.obfuscatedAccountId;
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Test hook, the only way a purchase goes through: the user pays in the open purchase flow. The purchase
     * (state purchased) becomes owned and is delivered to that client's listener on the main thread.
     * Returns it, or null when no flow is open.
     */
    public static Purchase completePurchaseForTest() {
        BillingClient client;
        Purchase purchase;
        synchronized (BillingClient.class) {
            client = flowClient;
            if (client == null) {
                return null;
            }
            flowClient = null;
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "order-" + (++orderCount));
                json.put("packageName", client.context.getPackageName());
                json.put("productId", flowProductId);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 1);
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("obfuscatedAccountId", flowAccountId);
                json.put("quantity", 1);
                String originalJson = json.toString();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
                purchase = new Purchase(originalJson, Base64.getEncoder().encodeToString(digest));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        ownedPurchases.add(purchase);
        List<Purchase> list = new ArrayList<>();
        list.add(purchase);
        client.mainHandler.post(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list));
        return purchase;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            code = BillingResponseCode.ITEM_NOT_OWNED;
            for (Purchase owned : ownedPurchases) {
                if (owned.getPurchaseToken().equals(params.purchaseToken) && ownedPurchases.remove(owned)) {
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> l.onConsumeResponse(result, params.purchaseToken));
    }

    private BillingResult answer() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static String nameOf(String productId) {
        return productId.substring(productId.lastIndexOf('.') + 1);
    }

    private static String priceOf(String productId) {
        Matcher m = Pattern.compile("(\\d+)$").matcher(productId);
        return m.find() ? NumberFormat.getIntegerInstance(Locale.JAPAN).format(Long.parseLong(m.group(1))) : "0";
    }
}

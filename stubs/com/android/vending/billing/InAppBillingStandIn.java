/*
 * Stand-in for Play billing, which is not rebuilt. It answers unpaid: its catalogue and owned
 * purchases are only what a test's own calls put there, and its purchase screen cancels unless a
 * test's own call has it pay. The host registers it for the BIND action (see the README).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingStandIn extends IInAppBillingService.Stub {

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private static InAppBillingStandIn sCurrent;

    private final Context mContext;
    private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    /** Owned purchases by purchase token: {product id, purchase data, signature}. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private boolean mPays;

    public InAppBillingStandIn(Context context) {
        mContext = context;
        sCurrent = this;
    }

    public synchronized void addProduct(String productId, String price, long priceAmountMicros,
                                        String currencyCode, String title) throws JSONException {
        mCatalogue.put(productId, new JSONObject()
                .put("productId", productId)
                .put("type", "inapp")
                .put("price", price)
                .put("price_amount_micros", priceAmountMicros)
                .put("price_currency_code", currencyCode)
                .put("title", title)
                .toString());
    }

    /** Makes the next purchase screen a paid purchase. */
    public synchronized void payNextPurchase() {
        mPays = true;
    }

    /** Adds an owned purchase and gives its purchase data. */
    public synchronized String addOwnedPurchase(String productId, String developerPayload) throws JSONException {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 8))
                .put("packageName", mContext.getPackageName())
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", token)
                .toString();
        mOwned.put(token, new String[] {productId, data, sign(data)});
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // Every catalogue entry asked for is listed whatever type is passed, where Play billing
        // gives details only for products of the requested type.
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(productId)) {
                details.add(mCatalogue.get(productId));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESPONSE_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle bundle = new Bundle();
        if (isOwned(sku)) {
            bundle.putInt("RESPONSE_CODE", RESPONSE_ITEM_ALREADY_OWNED);
            return bundle;
        }
        Intent intent = new Intent(mContext, PurchaseScreen.class)
                .putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", RESPONSE_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Every owned purchase is listed whatever type is asked for, and INAPP_CONTINUATION_TOKEN
        // is never set, so a caller always gets a single page; Play billing lists only purchases
        // of the given type and may page with that token.
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            items.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESPONSE_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED;
    }

    private boolean isOwned(String productId) {
        for (String[] purchase : mOwned.values()) {
            if (purchase[0].equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /** Stands in for Play's signature: a digest of the purchase data, not an RSA signature. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchase screen that BUY_INTENT starts: it cancels, or pays when a test has asked. */
    public static class PurchaseScreen extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result = new Intent();
            InAppBillingStandIn billing = sCurrent;
            synchronized (billing) {
                if (billing.mPays) {
                    billing.mPays = false;
                    try {
                        String data = billing.addOwnedPurchase(getIntent().getStringExtra("productId"),
                                getIntent().getStringExtra("developerPayload"));
                        result.putExtra("RESPONSE_CODE", RESPONSE_OK);
                        result.putExtra("INAPP_PURCHASE_DATA", data);
                        result.putExtra("INAPP_DATA_SIGNATURE", sign(data));
                        setResult(RESULT_OK, result);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    result.putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED);
                    setResult(RESULT_CANCELED, result);
                }
            }
            finish();
        }
    }
}

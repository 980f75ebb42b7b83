// Stand-in for the Play Store's billing service (the one bound with the action
// "com.android.vending.billing.InAppBillingService.BIND"; not served). It answers as a store
// where this user owns nothing: billing and subscriptions supported, no purchase in any item
// list, and every buy request opens PurchaseActivity, which ends cancelled. Nothing here changes
// that; only the tests' StoreState writes the state below (a purchase, billing unavailable).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the static owned map and billingSupported flag under the class lock, and takes no other
 * input into account: the package name and developer payload are never used, and the API version
 * is checked only in isBillingSupported (3 to 5) and getBuyIntentToReplaceSkus (at least 5).
 */
public class InAppBillingService extends Service {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;

    // itemType ("inapp" / "subs") -> sku -> purchase JSON; written by the tests alone
    static final Map<String, Map<String, String>> owned = new LinkedHashMap<>();
    static boolean billingSupported = true;
    private static KeyPair keyPair;

    private static synchronized KeyPair keys() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                keyPair = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair;
    }

    static String sign(String data) {
        try {
            // Signs with an RSA key generated in this process rather than the app's Play licensing
            // key, so these signatures verify only against this class's own public key.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys().getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean knownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            synchronized (InAppBillingService.class) {
                if (apiVersion < 3 || apiVersion > 5 || !knownType(type)) {
                    return RESULT_BILLING_UNAVAILABLE;
                }
                return billingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            synchronized (InAppBillingService.class) {
                if (!billingSupported || !knownType(type)) {
                    bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    return bundle;
                }
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                // Every owned item of the type comes back in one bundle with no
                // INAPP_CONTINUATION_TOKEN, and the continuation token passed in is ignored,
                // whereas the Play Store can split a long list across calls.
                Map<String, String> items = owned.get(type);
                if (items != null) {
                    for (Map.Entry<String, String> item : items.entrySet()) {
                        skus.add(item.getKey());
                        data.add(item.getValue());
                        signatures.add(sign(item.getValue()));
                    }
                }
                bundle.putInt("RESPONSE_CODE", RESULT_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            }
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return buyIntent(type, sku);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                                String type, String developerPayload) {
            if (apiVersion < 5 || oldSkus == null || oldSkus.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return bundle;
            }
            return buyIntent(type, newSku);
        }
    };

    private Bundle buyIntent(String type, String sku) {
        Bundle bundle = new Bundle();
        synchronized (InAppBillingService.class) {
            if (!billingSupported || !knownType(type)) {
                bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return bundle;
            }
            if (sku == null || sku.length() == 0) {
                bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return bundle;
            }
            Map<String, String> items = owned.get(type);
            if (items != null && items.containsKey(sku)) {
                bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return bundle;
            }
        }
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra(PurchaseActivity.EXTRA_SKU, sku);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(this, sku.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The store's purchase screen: this store sells nothing, so it closes at once as cancelled by
     * the user (RESULT_CANCELED, RESPONSE_CODE 1, no purchase data).
     */
    public static class PurchaseActivity extends Activity {
        static final String EXTRA_SKU = "sku";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent data = new Intent();
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            setResult(Activity.RESULT_CANCELED, data);
            finish();
        }
    }
}

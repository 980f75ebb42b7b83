/*
 * Manages one shared connection to the store's in-app billing service and the set of subscriptions
 * the user owns. Binding goes through a single ServiceConnection whose callback keeps the service
 * only after BillingSupport confirms billing support, then posts ServiceConnectedEvent or
 * ServiceUnavailableEvent on EventBus. loadInventoryAsync runs queryInventory on a worker thread,
 * which pages through owned purchases and verifies each one. It then stores the result in the
 * inventory field, syncs the HONOR preference and posts InventoryLoadedEvent. The two launch
 * methods start monthly or yearly purchase flows and refuse to run until both a service and an
 * inventory exist, so callers must connect and load first. handleActivityResult checks the flow's
 * outcome, posts PurchaseCompletedEvent and reloads the inventory.
 */
package com.lorrelio.manly_pro.utils.showme;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.EventBus;
import com.lorrelio.manly_pro.utils.PackageUtils;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.analytic.EventLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BillingHelper {
    public static boolean debugEnabled = false;
    /**
     * Non-null only after onServiceConnected accepted the binder. It becomes null again on
     * disconnect or when no service resolves, and isConnected() reads it.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Once set by connectFromActivity, disconnect() stops unbinding from the application context,
     * because that binding was made on the activity instead. Nothing here resets it.
     */
    private boolean activityBound = false;
    /**
     * Last loaded inventory. It is null until a load finishes and is overwritten by every load,
     * including with null when a load fails.
     */
    private Inventory inventory;
    /**
     * Set to TYPE_NEW or TYPE_REPLACE by the launch methods; -1 until either runs.
     */
    private int purchaseType = -1;
    private int TYPE_NEW = 1;
    private int TYPE_REPLACE = 2;
    /**
     * Capability flags found when the service connects; queryInventory and the launch methods
     * consult them.
     */
    private BillingSupport billingSupport = new BillingSupport();
    /**
     * Private, so the only instance is the one InstanceHolder creates. The connection callback is
     * built once and reused by every bind and unbind, because unbinding needs the same
     * ServiceConnection object that was bound.
     */
    private BillingHelper(){

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Wraps the binder and keeps it only if checkBillingSupport confirms in-app
                // billing; a null result leaves the helper disconnected and reports the service as
                // unavailable.
                service = billingSupport.checkBillingSupport(IInAppBillingService.Stub.asInterface(binder));
                if (service != null) {
                    EventBus.getInstance().post(new ServiceConnectedEvent());
                } else {
                    EventBus.getInstance().post(new ServiceUnavailableEvent());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference makes isConnected() false, so the next restorePurchases
                // binds again.
                service = null;
            }
        };
    }

    public static BillingHelper getInstance(){
        return InstanceHolder.instance;
    }
    /**
     * Holder idiom: the singleton is created on the first getInstance() call, and class
     * initialisation guarantees it is created once even across threads.
     */
    private static class  InstanceHolder{
        private static BillingHelper instance = new BillingHelper();
    }

    //Get Current Store Inventory
    public Inventory getInventory() {
        return inventory;
    }

    //create the billing service bind Intent
    private Intent createBindIntent(){
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android versions.
        serviceIntent.setPackage("com.android.vending");
        return serviceIntent;
    }

    public void connect(){
        Intent serviceIntent = createBindIntent();
        // Binding is attempted only if some service answers the intent. When none does, the helper
        // stays disconnected and posts no event, unlike connectFromActivity.
        List<ResolveInfo> info = AppContext.getAppContext().getPackageManager().queryIntentServices(serviceIntent, 0);
        if (info == null || info.isEmpty()) {
            service = null;
        } else {
            // Bound through the application context, so the binding is not tied to any activity;
            // the outcome arrives later in onServiceConnected.
            AppContext.getAppContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void connectFromActivity(Activity activity) {
        activityBound = true;
        Intent serviceIntent = createBindIntent();
        List<ResolveInfo> info = AppContext.getAppContext().getPackageManager().queryIntentServices(serviceIntent, 0);
        if (info == null || info.isEmpty()) {
            EventBus.getInstance().post(new ServiceUnavailableEvent());
            return;
        }
        // Binds through the activity, so disconnect() will not unbind this binding.
        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(){
        // Only the application-context binding is released here. Unbinding a connection that is
        // not bound throws IllegalArgumentException, which is logged and ignored.
        if (!activityBound) {
            try {
                AppContext.getAppContext().unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.e("ForHonor", "doStop: " + e.getMessage());
            }
        }
    }



    /**
     * Reads RESPONSE_CODE as an Integer, or as a Long narrowed by cast. A missing code counts as
     * 0, the success value, and any other type throws RuntimeException.
     */
    int getResponseCode(Bundle bundle) {
        Object responseCode = bundle.get("RESPONSE_CODE");
        if (responseCode == null) {
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer)responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int)((Long)responseCode).longValue();
        } else {
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * Same rules as the Bundle overload, applied to the result intent's extras.
     */
    int getResponseCode(Intent data) {
        Object responseCode = data.getExtras().get("RESPONSE_CODE");
        if (responseCode == null) {
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer)responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int)((Long)responseCode).longValue();
        } else {
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
    }

    //query inventory from Google Store
    int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException{
        // Requires a connected service. Adds each verified purchase of itemType to inv, and
        // returns the first nonzero service response or -1002 when a page lacks any of the three
        // lists. If any signature failed it returns -1003, even though verified purchases were
        // still added; otherwise it returns 0.
        int verificationFailed = 0;
        String continueToken = null;
        // The first page is requested with a null token, and each later page with the token from
        // the page before; the loop ends when a page carries no token.
        do{
            Bundle ownedItems = service.getPurchases(3, AppContext.getAppContext().getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != 0){
                return response;
            }
            // All three lists are required because they are read in parallel by index below.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                return -1002;
            }
            ArrayList<String> ownedSkus    = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList    = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            // Index i in each list describes the same purchase, so the signature and SKU lists
            // must be at least as long as the data list.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);
                if (SignatureVerifier.verify("",
                        purchaseData, signature)) {
                    Purchase purchase = new Purchase(itemType, purchaseData, signature);
                    if (TextUtils.isEmpty(purchase.getToken())) {
                    }
                    inv.addPurchase(purchase);
                } else {
                    // A failure only sets the flag. The loop goes on collecting the other
                    // purchases, and the flag turns the final result into -1003.
                    verificationFailed = 1;
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        }while (!TextUtils.isEmpty(continueToken));

        if (verificationFailed != 0){

            return -1003;
        }

        return 0;
    }


    /**
     * Queries the owned in-app items and, if subscriptions are supported, the owned subscriptions.
     * This method blocks.
     *
     * @return the loaded Inventory, or null if the query failed with a remote or JSON error.
     */
    private Inventory queryInventory() throws IabException {
        try {
            Inventory inv = new Inventory();
            // Owned in-app items are queried first. A nonzero code aborts with an IabException
            // carrying that code, so subscriptions are queried only after the in-app query
            // succeeds.
            int r = queryPurchases(inv, "inapp");
            if (r != 0) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }


            // subsSupported starts true, so subscriptions are still queried if the support probe
            // threw before updating it.
            if (billingSupport.isSubsSupported()) {
                r = queryPurchases(inv, "subs");
                if (r != 0) {
                    throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
                }
            }
            return inv;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean hasInventory() {
        return inventory != null;
    }

    public boolean isConnected(){
        return service != null;
    }

    //restore: load the owned purchases again, connecting first when not connected
    public void restorePurchases() {
        if (isConnected()) {
            try {
                loadInventoryAsync();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        } else {
            // On this path only binding starts; no inventory load follows, since
            // onServiceConnected only posts ServiceConnectedEvent.
            connect();
        }
    }

    public void loadInventoryAsync() throws IabHelper.IabAsyncInProgressException {
        // Does nothing while disconnected. Otherwise each call starts its own thread so the
        // blocking remote calls stay off the caller's thread; when calls overlap, whichever thread
        // finishes last sets inventory.
        if (service != null) {

            final Handler handler = new Handler();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Inventory inventory = null;
                    try {
                        // A nonzero response ends as a printed IabException and leaves the local
                        // inventory null.
                        inventory = queryInventory();
                    } catch (IabException e) {
                        e.printStackTrace();
                    }

                    if (inventory != null) {
                        if (ManlyApplication.isDebugMode()) {
                            Log.d("manly", "iap loaded " + inventory.toString());
                        }
                    }
                    // Stored even when null, so a failed load clears an earlier inventory and
                    // hasInventory() turns false.
                    BillingHelper.this.inventory = inventory;
                    // Syncs the HONOR preference from the new inventory; the returned value is
                    // discarded, and the event below is posted from this worker thread.
                    isReady();
                    EventBus.getInstance().post(new InventoryLoadedEvent());
                }
            });
            thread.start();
        }
    }


    //launch purchase subscript
    public void launchSubscriptionPurchase(Activity activity, int rc, String payload){
        // Monthly subscription flow. rc is the request code the activity's onActivityResult
        // receives, which should then go to handleActivityResult. Checks run in order (inventory
        // loaded, no monthly or yearly subscription, service bound, SKU present, subscriptions
        // supported), and the first that fails returns early.
        purchaseType = TYPE_NEW;
        if (!hasInventory()) {
            showErrorAlert(activity, activity.getResources().getString(R.string.connection_failed_try_again));
            return;
        }
        if (inventory != null && (this.hasYearlySubscription() || this.hasMonthlySubscription())) {
            Toast.makeText(AppContext.getAppContext(),"You are already got Poto Plus! Enjoy it!", Toast.LENGTH_LONG).show();
            return;
        }

        if (payload == null) {
            payload = "";
        }

        if(service == null){
            showErrorAlert(activity,activity.getResources().getString(R.string.cant_find_gp));
            return;
        }

        String sku = ProSkus.getMonthlySku();
        if (TextUtils.isEmpty(sku)) {
            showErrorAlert(activity,activity.getResources().getString(R.string.connection_failed));
            return;
        }

        if(!billingSupport.isSubsSupported()){
            showErrorAlert(activity,activity.getResources().getString(R.string.subscriptions_are_not_available));
            return;
        }
        try{
            Bundle buyIntentBundle = service.getBuyIntent(3, AppContext.getAppContext().getPackageName(), ProSkus.getMonthlySku(), "subs",payload);
            int response = getResponseCode(buyIntentBundle);
            // Codes 0 and 7 both go on to read BUY_INTENT; for example a 7 with no intent in the
            // bundle still ends at the null check below, and any other code aborts.
            if (response != 0 && response != 7){
                showErrorAlert(activity,activity.getResources().getString(R.string.unable_to_buy));
                return;
            }else{
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent == null){
                    showErrorAlert(activity,activity.getResources().getString(R.string.subscriptions_are_not_available));
                    return;
                }

                try{
                    // The outcome is delivered to the activity's onActivityResult with request
                    // code rc; a SendIntentException is only printed.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), rc, new Intent(),0, 0, 0);
                }catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

            }

        }catch (RemoteException e){
            e.printStackTrace();
            showErrorAlert(activity,activity.getResources().getString(R.string.smt_wrong));
            return;
        }

    }

    public void launchSubscriptionUpgrade(Activity activity, int rc, String payload){
        // Yearly flow. It checks the same things in the same order as the monthly one, except that
        // a monthly subscriber may continue.
        purchaseType = TYPE_REPLACE;
        if (!hasInventory()) {
            showErrorAlert(activity, activity.getResources().getString(R.string.connection_failed_try_again));
            return;
        }
        // Only an existing yearly subscription stops here; a monthly one continues as an upgrade.
        if (inventory != null && this.hasYearlySubscription()) {
            Toast.makeText(AppContext.getAppContext(),"You are already got Poto Plus! Enjoy it!", Toast.LENGTH_LONG).show();
            return;
        }

        if (payload == null) {
            payload = "";
        }
        boolean monthlySubed = false;
        if (inventory != null) {
            monthlySubed = this.hasMonthlySubscription();
        }

        if(service == null){
            showErrorAlert(activity,activity.getResources().getString(R.string.cant_find_gp));
            return;
        }

        String sku = ProSkus.getYearlySku();
        if (TextUtils.isEmpty(sku)) {
            showErrorAlert(activity,activity.getResources().getString(R.string.connection_failed));
            return;
        }

        if(!billingSupport.isSubsSupported()){
            showErrorAlert(activity,activity.getResources().getString(R.string.subscriptions_are_not_available));
            return;
        }
        try{
            Bundle buyIntentBundle;
            // With a monthly subscription and version 5 replace support, the list passed holds the
            // monthly SKU being replaced and the yearly SKU is the new one. Otherwise a plain
            // version 3 buy intent for the yearly SKU is requested.
            if (monthlySubed && billingSupport.subsReplaceSupported){
                List<String> newSku = new ArrayList<>();
                newSku.add(ProSkus.getMonthlySku());
                buyIntentBundle = service.getBuyIntentToReplaceSkus(5,
                        AppContext.getAppContext().getPackageName(),
                        newSku,
                        ProSkus.getYearlySku(),
                        "subs",
                        payload);
            }else{
                buyIntentBundle = service.getBuyIntent(3, AppContext.getAppContext().getPackageName(), ProSkus.getYearlySku(), "subs",payload);
            }
            int response = getResponseCode(buyIntentBundle);
            if (response != 0 && response != 7){
                showErrorAlert(activity,activity.getResources().getString(R.string.unable_to_buy));
                return;
            }else{
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent == null){
                    showErrorAlert(activity,activity.getResources().getString(R.string.subscriptions_are_not_available));
                    return;
                }

                try{
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), rc, new Intent(),0, 0, 0);
                }catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

            }

        }catch (RemoteException e){
            e.printStackTrace();
            showErrorAlert(activity,activity.getResources().getString(R.string.smt_wrong));
            return;
        }
    }

    //handle Activity's onActivityResult.
    public boolean handleActivityResult(int resultCode, Intent data, Activity activity) {

        // Every return path yields true. A null intent or an unexpected result code goes to
        // showErrorAlert, and RESULT_CANCELED goes to handleCancelledPurchase.
        if (data == null) {
            showErrorAlert(activity,activity.getResources().getString(R.string.failed_to_buy));
        } else {
            int responseCode = getResponseCode(data);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // For example, RESULT_OK with code 7 skips the price logging, which needs code 0, but
            // is still verified and posted if purchase data and signature came back.
            if (resultCode == Activity.RESULT_OK && (responseCode == 0 || responseCode == 7)) {
                if (responseCode == 0 && !TextUtils.isEmpty(purchaseData)) {
                    String sku;
                    try {
                        JsonParser mJsonParser = new JsonParser();
                        // A parse failure, a non-object payload or a missing productId is caught
                        // by the broad catch, so logging never stops the handling below.
                        JsonObject obj = (JsonObject) mJsonParser.parse(purchaseData);
                        sku = obj.get("productId").getAsString();

                        // Only the two known SKU strings log a price; any other productId logs
                        // nothing.
                        if (sku.equals("manly_pro_month")) {
                            EventLogger.create2(AppContext.getAppContext()).logPurchase(4.99F);
                        } else if (sku.equals("manlypro_year")) {
                            EventLogger.create2(AppContext.getAppContext()).logPurchase(23.99F);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
                if (purchaseData != null && dataSignature != null) {
                    Purchase purchase = null;
                    try {
                        // Both launch paths buy subscriptions, so every result is typed as one.
                        purchase = new Purchase("subs",purchaseData, dataSignature);

                        purchase.getSku();
                        // JSON parsing happens before verification, so malformed data fails with
                        // failed_to_buy first. A bad signature returns before the event is posted
                        // and before the reload.
                        if (!SignatureVerifier.verify("",
                                purchaseData, dataSignature)) {
                            showErrorAlert(activity,activity.getResources().getString(R.string.failed_to_verify));
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorAlert(activity,activity.getResources().getString(R.string.failed_to_buy));
                        return true;
                    }
                    //dispatch event.
                    EventBus.getInstance().post(new PurchaseCompletedEvent(purchase));
                    try {
                        // Reloading updates hasMonthlySubscription, hasYearlySubscription and the
                        // HONOR preference once InventoryLoadedEvent arrives.
                        loadInventoryAsync();
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else {
                    showErrorAlert(activity,activity.getResources().getString(R.string.failed_to_buy));
                }

            } else if (resultCode == Activity.RESULT_OK) {
                showErrorAlert(activity,activity.getResources().getString(R.string.failed_to_buy));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                handleCancelledPurchase(activity);
            } else {
                showErrorAlert(activity,null);
            }
        }

        return true;
    }


    private void handleCancelledPurchase(Activity activity) {
    }

    private void showErrorAlert(Activity activity,String message){
    }

    public boolean hasMonthlySubscription() {
        // False while no inventory is loaded, so this cannot tell "not subscribed" from "not
        // loaded yet"; hasInventory() separates the two.
        return inventory == null ? false : inventory.hasPurchase(ProSkus.getMonthlySku());
    }

    public boolean hasYearlySubscription() {
        return inventory == null ? false : inventory.hasPurchase(ProSkus.getYearlySku());
    }




    /**
     * Shares this instance's lock with syncHonorSetting and returns its result.
     */
    public synchronized boolean isReady() {
        return syncHonorSetting();
    }

    /**
     * With an inventory, owning either subscription SKU is the answer, and it is written to the
     * HONOR flag of the "setting" preferences only when it differs from the stored value. Without
     * an inventory the stored flag is returned, so the last known state survives failed loads. For
     * example, stored false and an inventory holding manlypro_year means true is written and
     * returned.
     */
    public synchronized boolean syncHonorSetting() {
        boolean settingValue = AppContext.getPrefs("setting").getBoolean("HONOR", false);
        if (inventory != null) {
            boolean available = this.hasMonthlySubscription() || this.hasYearlySubscription();
            if (available != settingValue) {
                AppContext.getPrefs("setting").edit().putBoolean("HONOR", available).apply();
            }

            return available;
        } else {
            return settingValue;
        }
    }
    /**
     * Flags start as in-app unsupported, replace unsupported and subscriptions supported, and keep
     * those values until checkBillingSupport runs.
     */
    private class BillingSupport {
        private boolean inAppSupported = false;
        private boolean subsReplaceSupported = false;
        private boolean subsSupported = true;
        BillingSupport() {

        }
        boolean isSubsSupported() {
            return this.subsSupported;
        }

        /**
         * Returns the service only if in-app billing is supported at version 3; a nonzero result
         * or a RemoteException yields null. Support at version 5 for subscriptions turns on both
         * replace and plain subscriptions; otherwise plain support is probed at version 3. A
         * RemoteException during these subscription probes keeps the earlier flags but still
         * returns the service.
         */
        IInAppBillingService checkBillingSupport(IInAppBillingService inAppService) {
            if (inAppService == null) {
                inAppService = null;
            } else {
                String packageName = PackageUtils.getPackageName(AppContext.getAppContext());

                try {
                    int result = inAppService.isBillingSupported(3, packageName, "inapp");

                    if (result != 0) {
                        this.inAppSupported = false;

                        inAppService = null;
                        return inAppService;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    inAppService = null;

                    return inAppService;
                }

                try {
                    this.subsReplaceSupported = inAppService.isBillingSupported(5, packageName, "subs") == 0;
                    if (this.subsReplaceSupported) {
                        this.subsSupported = true;
                    } else {
                        this.subsSupported = inAppService.isBillingSupported(3, packageName, "subs") == 0;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            return inAppService;
        }
    }
}

/*
 * Wraps the store's in-app billing service. startSetup binds the service and records in
 * mSetupSucceeded whether in-app billing is supported; until then, each operation answers its
 * listener at once with code 3. A purchase asks the store for a buy intent and opens it for
 * result, and handleActivityResult finishes it, checking the signature with the public key.
 * Queries and consumes run on a new thread and post their listener to the main looper.
 * flagStartAsync and flagEndAsync keep one operation at a time, and dispose unbinds and resets the
 * setup state.
 */
package jp.obririx.android.common.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API 3; API 6 for purchases, which hand on extra
 * params). One asynchronous operation runs at a time: a purchase lasts from launchPurchaseFlow until
 * handleActivityResult, a query or consume until its listener is posted to the main thread.
 */
public class IabHelper
{
    public static final String TAG = "IabHelper";

    // Store response codes
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    // The helper's own codes
    static final int ERROR_REMOTE = -1001;
    static final int ERROR_VERIFICATION = -1003;
    static final int ERROR_SEND_INTENT = -1004;

    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Bound to the main looper at construction, so listeners posted from the background threads
     * run on the main thread whichever thread made the call.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mSubscriptionsSupported;
    // True once setup has succeeded; until then no call reaches the service.
    private boolean mSetupSucceeded;
    /**
     * Set on connect and cleared on disconnect or dispose. The background threads copy it to a
     * local first, so clearing it does not change the service that a running query or consume
     * uses.
     */
    private IInAppBillingService mService;
    /**
     * Kept only after bindService has succeeded, so dispose unbinds only a connection that was
     * bound.
     */
    private ServiceConnection mServiceConn;
    // Name of the running asynchronous operation; null when none runs.
    private String mAsyncOperation;
    /**
     * Together with mPurchaseListener, this marks the pending purchase. The listener is non-null
     * only from just before the screen opens until its result is taken or dispose runs, and
     * handleActivityResult accepts a request only in that span.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // Holds the application context rather than the caller's activity, so the binding and the
        // package name do not depend on one activity's lifetime.
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    /**
     * Binds the store's billing service and asks it whether in-app products and subscriptions are
     * supported. The listener hears the outcome once, on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Since Android 5.0 the platform refuses to bind a service through an implicit intent, so
        // the store's package is set.
        serviceIntent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                IabResult result;
                try
                {
                    // API version 3. By the short-circuit, subscriptions are asked about only when
                    // in-app billing is OK: a response of 3 leaves both flags false, and the
                    // listener hears code 3, "In-app billing not supported".
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    mSetupSucceeded = response == RESPONSE_OK;
                    mSubscriptionsSupported = mSetupSucceeded
                            && mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == RESPONSE_OK;
                    result = new IabResult(response, response == RESPONSE_OK
                            ? "Billing set up" : "In-app billing not supported");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(ERROR_REMOTE, "Billing service failed: " + e);
                }
                logDebug(result + ", subscriptions " + mSubscriptionsSupported);
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name)
            {
                mService = null;
            }
        };
        // bindService is not tried when no service resolves. Either failure tells the listener
        // before startSetup returns, and mServiceConn stays null.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE))
        {
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                                                      "No billing service on this device"));
            return;
        }
        mServiceConn = connection;
    }

    public boolean subscriptionsSupported()
    {
        return mSubscriptionsSupported;
    }

    public void dispose()
    {
        // After dispose, each operation answers notSetUp, and a purchase result arriving later is
        // not taken, because mPurchaseListener is null.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mSetupSucceeded = false;
        mPurchaseListener = null;
    }

    /**
     * Asks the store for the purchase screen of an in-app product and opens it for result. The
     * screen's result comes back through handleActivityResult, which tells the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData,
                                   Bundle extraParams) throws IabAsyncInProgressException
    {
        // Without setup, the listener hears code 3 synchronously and no operation flag is taken.
        if (!mSetupSucceeded)
        {
            listener.onIabPurchaseFinished(notSetUp(), null);
            return;
        }
        // Throws before any store call if another operation is running; the listener is not called
        // then.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try
        {
            // API version 6 is used for getBuyIntentExtraParams, the call that carries
            // extraParams; the store's answer is read from RESPONSE_CODE.
            Bundle buyIntentBundle = mService.getBuyIntentExtraParams(6, mContext.getPackageName(), sku,
                                                                      ITEM_TYPE_INAPP, extraData, extraParams);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == RESPONSE_OK)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen opens so that its result can be matched; if opening
                // throws, the failure path below clears the listener again.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                                               new Intent(), 0, 0, 0);
                // Leaves the operation flag set; handleActivityResult ends it.
                return;
            }
            failure = new IabResult(response, "Store refused to sell " + sku);
        }
        catch (RemoteException e)
        {
            failure = new IabResult(ERROR_REMOTE, "Billing service failed: " + e);
        }
        catch (IntentSender.SendIntentException e)
        {
            failure = new IabResult(ERROR_SEND_INTENT, "Purchase screen did not open: " + e);
        }
        // The flag is released before the listener is told, so the listener may start another
        // operation.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's result. Returns false for any request but the pending purchase's.
     * A purchase counts only with RESULT_OK, response OK and a signature that the public key
     * verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A different request code, or no pending purchase, leaves all state untouched and lets
        // the caller handle the result.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Every accepted result, good or bad, frees the helper before it is examined.
        flagEndAsync();

        // Worked cases: no data gives 1; RESULT_CANCELED with RESPONSE_CODE 0 is turned into 1;
        // RESULT_OK with RESPONSE_CODE 7 stays 7. Each of these ends as "No purchase made" with a
        // null purchase.
        int response = data == null ? RESPONSE_USER_CANCELED
                                    : data.getIntExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED);
        if (resultCode != Activity.RESULT_OK && response == RESPONSE_OK) response = RESPONSE_USER_CANCELED;
        if (response != RESPONSE_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(response, "No purchase made"), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Starts as a verification error and becomes OK only when the signature verifies and the
        // data parses as JSON; otherwise the listener gets a null purchase.
        IabResult result = new IabResult(ERROR_VERIFICATION, "Purchase signature not verified");
        Purchase purchase = null;
        try
        {
            if (verify(purchaseData, signature))
            {
                purchase = new Purchase(purchaseData);
                result = new IabResult(RESPONSE_OK, "Purchase made");
            }
        }
        catch (JSONException e)
        {
            result = new IabResult(ERROR_VERIFICATION, "Unreadable purchase data: " + e);
        }
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Reads the owned purchases (subscriptions too where supported) and, with querySkuDetails, the
     * details of the products listed, on a background thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        // Without setup, the listener hears code 3 with an empty inventory, on the caller's
        // thread.
        if (!mSetupSucceeded)
        {
            listener.onQueryInventoryFinished(notSetUp(), new Inventory());
            return;
        }
        flagStartAsync("queryInventory");
        // The service and package name are read on the caller's thread, so the background thread
        // works with the values from the moment of the call.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable()
        {
            public void run()
            {
                final Inventory inventory = new Inventory();
                IabResult result;
                try
                {
                    int response = queryType(service, packageName, inventory, ITEM_TYPE_INAPP,
                                             querySkuDetails ? moreItemSkus : null);
                    // Subscriptions are read only after the in-app read succeeded and only where
                    // they are supported; the first failing code becomes the result's code.
                    if (response == RESPONSE_OK && mSubscriptionsSupported)
                    {
                        response = queryType(service, packageName, inventory, ITEM_TYPE_SUBS,
                                             querySkuDetails ? moreSubsSkus : null);
                    }
                    result = new IabResult(response, response == RESPONSE_OK
                            ? "Inventory read" : "Inventory not read");
                }
                catch (RemoteException | JSONException e)
                {
                    result = new IabResult(ERROR_REMOTE, "Billing service failed: " + e);
                }
                // The flag ends on the background thread before the post, so a new operation can
                // start before this listener runs.
                flagEndAsync();
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    // Reads the owned purchases of one type, then the details of skus (when not null).
    private int queryType(IInAppBillingService service, String packageName, Inventory inventory,
                          String type, List<String> skus) throws RemoteException, JSONException
    {
        // Pages through the owned purchases: the first request has no token, and the loop repeats
        // while the store returns one.
        String continuationToken = null;
        do
        {
            Bundle owned = service.getPurchases(3, packageName, type, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            // A failing page returns its code at once; purchases from earlier pages stay in the
            // inventory.
            if (response != RESPONSE_OK) return response;
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < dataList.size(); i++)
            {
                // One unverified purchase stops the read with -1003.
                if (!verify(dataList.get(i), signatureList.get(i))) return ERROR_VERIFICATION;
                Purchase purchase = new Purchase(dataList.get(i));
                // Keyed by mSku, so a later purchase with the same mSku replaces the earlier one.
                inventory.mPurchaseMap.put(purchase.mSku, purchase);
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (continuationToken != null);

        // Null means no details are wanted; an empty list still sends a details request.
        if (skus == null) return RESPONSE_OK;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(3, packageName, type, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != RESPONSE_OK) return response;
        for (String json : details.getStringArrayList("DETAILS_LIST"))
        {
            SkuDetails detail = new SkuDetails(json);
            inventory.mSkuMap.put(detail.getSku(), detail);
        }
        return RESPONSE_OK;
    }

    /**
     * Asks the store to consume the purchase, on a background thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
    {
        if (!mSetupSucceeded)
        {
            listener.onConsumeFinished(purchase, notSetUp());
            return;
        }
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable()
        {
            public void run()
            {
                IabResult result;
                try
                {
                    // The store consumes by the purchase's token, and its response code is passed
                    // through, so a refusal reaches the listener with the store's own code.
                    int response = service.consumePurchase(3, packageName, purchase.mToken);
                    result = new IabResult(response, (response == RESPONSE_OK
                            ? "Consumed " : "Store refused to consume ") + purchase.mSku);
                }
                catch (RemoteException e)
                {
                    result = new IabResult(ERROR_REMOTE, "Billing service failed: " + e);
                }
                // As for queries, the flag ends before the listener is posted to the main thread.
                flagEndAsync();
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    // RSA signature (SHA1withRSA) of the purchase data, checked with the app's public key.
    private boolean verify(String signedData, String signature)
    {
        try
        {
            // The key is decoded from base64 on each call and read as an X.509 public key. A key
            // or signature that fails to decode makes the method log an error and return false; a
            // well-formed signature that does not match makes verify return false.
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            check.update(signedData.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            Log.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    // What a call hears while setup has not succeeded; the helper stays free.
    private static IabResult notSetUp()
    {
        return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing not set up");
    }

    /**
     * Synchronized because operations start on the caller's thread and end on background threads.
     * A second start throws, for example "Cannot start consume while queryInventory is in
     * progress".
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
    {
        if (mAsyncOperation != null)
        {
            throw new IabAsyncInProgressException("Cannot start " + operation + " while "
                                                  + mAsyncOperation + " is in progress");
        }
        mAsyncOperation = operation;
        logDebug("Started " + operation);
    }

    /**
     * Clears whatever operation is running, without checking which one ends.
     */
    private synchronized void flagEndAsync()
    {
        logDebug("Finished " + mAsyncOperation);
        mAsyncOperation = null;
    }

    private void logDebug(String msg)
    {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * Checked, so every caller of launchPurchaseFlow, queryInventoryAsync or consumeAsync must
     * handle a busy helper.
     */
    public static class IabAsyncInProgressException extends Exception
    {
        public IabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}

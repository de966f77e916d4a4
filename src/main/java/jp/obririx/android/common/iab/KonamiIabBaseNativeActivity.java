/*
 * Wraps an in-app billing helper for a NativeActivity and delivers purchase, inventory, detail and
 * consume results to native methods rather than Java listeners. initializeIAB creates mHelper and
 * starts asynchronous setup, whose callback sets mIsIabAvailable for canMakePayment.
 * onActivityResult offers activity results to the helper, and onDestroy disposes it and clears the
 * field. Each request method posts its work with runOnUiThread and returns nothing. The outcome
 * arrives later through the matching native callback, or straight away inside the posted work with
 * code -1099 when the helper throws IabAsyncInProgressException.
 */
package jp.obririx.android.common.iab;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

public class KonamiIabBaseNativeActivity extends NativeActivity
{
    public static final String TAG = "KonamiIabBaseNativeActivity";

    // The helper object
    protected IabHelper mHelper;
    // IAB available or not
    protected boolean mIsIabAvailable;

    /**
     * Request code for the purchase screen started in buyItem; its result returns via
     * onActivityResult, where the helper is asked first.
     */
    static final int RC_IAB_REQUEST = 10573;

    /* (Override) */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reset on each creation, so canMakePayment is false until setup succeeds.
        mIsIabAvailable = false;
    }

    @Override
    protected void onDestroy()
    {
        // Destroy IabHelper
        super.onDestroy();
        try
        {
            // Exceptions from dispose are ignored so the field is always cleared afterwards.
            if (mHelper != null) mHelper.dispose();
        }
        catch (Exception e) {}
        // With mHelper null, a setup callback arriving later reports billing unavailable and
        // isSubscriptionsSupported returns false.
        mHelper = null;
    }

    /* (Override) */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // break: if there is no IabHelper
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            // The helper handled the result; super is called in this branch too, so the superclass
            // sees every result.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates a new helper and starts setup. The listener is called from the setup callback with
     * true only when setup succeeded and mHelper is still set, so the listener must be non-null.
     */
    protected void initializeIAB(final String base64EncodedPublicKey,
                                final boolean usingDebugSystem,
                                final KonamiIabInitializationFinishedListener listener)
    {
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(usingDebugSystem);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess())
                {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    mIsIabAvailable = false;
                    // Failure is reported to the listener too, not only logged.
                    listener.onInitializationFinished(mIsIabAvailable);
                    return;
                }

                // break: if there is no IabHelper
                if (mHelper == null)
                {
                    // mHelper is null here if onDestroy ran before setup completed, so billing is
                    // reported unavailable.
                    mIsIabAvailable = false;
                    listener.onInitializationFinished(mIsIabAvailable);
                    return;
                }

                // Hooray, IAB is fully set up.
                mIsIabAvailable = true;
                listener.onInitializationFinished(mIsIabAvailable);
            }
        });
    }

    /**
     * 課金アプリとしての初期化処理.
     * @param base64EncodedPublicKey    公開鍵
     * @param usingDebugSystem          デバッグログを出力するかどうか
     */
    protected void initializeIAB(final String base64EncodedPublicKey,
                                 final boolean usingDebugSystem)
    {
        // No callback in this overload: the outcome is visible only through canMakePayment, which
        // remains false until the asynchronous setup ends.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(usingDebugSystem);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess())
                {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    mIsIabAvailable = false;
                    return;
                }

                // break: if there is no IabHelper
                if (mHelper == null)
                {
                    // Destroyed before setup completed; same handling as in the listener overload.
                    mIsIabAvailable = false;
                    return;
                }

                // Hooray, IAB is fully set up.
                mIsIabAvailable = true;
            }
        });
    }

    /**
     * 課金アプリとしての初期化処理がすんでるか.
     * @return 課金アプリとして初期化済みかどうか
     */
    public boolean canMakePayment()
    {
        // Reflects the last setup outcome; onDestroy does not reset it.
        return mIsIabAvailable;
    }

    /**
     * 定期購読に対応しているか.
     * @return 定期購読可能かどうか
     */
    public boolean isSubscriptionsSupported()
    {
        // No helper exists before initializeIAB or after onDestroy, so this reports false rather
        // than failing.
        if (mHelper == null) return false;
        return mHelper.subscriptionsSupported();
    }

    /**
     * 商品の購入履歴チェックが終わった時点で呼ばれる.
     */
    public native void nativeOnGetInventoryFinished(IabResult result, List<Purchase> purchaseList);

    /**
     * 商品IDで商品の購入.
     * @param productId     商品ID
     * @param developerPayload  必須ペイロード
     * @param userId            必須UserID
     */
    public void buyItem(final String productId,
                        final String developerPayload, final String userId)
    {
        // Run on the UI thread.
        runOnUiThread(new Runnable()
        {
            // The request runs on the UI thread: immediately if buyItem was called there,
            // otherwise later, after buyItem has returned. mHelper is read when this runs, not
            // when buyItem is called. It is used without a null check, so initializeIAB must have
            // been called by then.
            @Override
            public void run()
            {
                try
                {
                    // buy process
                    final Bundle extraParams = new Bundle();
                    // userId is passed to the purchase flow as the accountId entry of this Bundle.
                    extraParams.putString("accountId", userId);

                    // The outer activity instance is passed, because plain this inside the
                    // Runnable is the Runnable itself.
                    mHelper.launchPurchaseFlow(KonamiIabBaseNativeActivity.this, productId, RC_IAB_REQUEST,
                            new IabHelper.OnIabPurchaseFinishedListener()
                            {
                                public void onIabPurchaseFinished(IabResult result, Purchase info)
                                {
                                    // Hands the helper's result and Purchase straight to native
                                    // code.
                                    nativeOnBuyFinished(result, info);
                                }
                            }, developerPayload, extraParams);
                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                    e.printStackTrace();
                    // Called synchronously inside the Runnable, and so on the UI thread, with code
                    // -1099, the exception message and a null Purchase.
                    nativeOnBuyFinished(new IabResult(-1099,
                                                      e.getMessage()), null);
                }
            }
        });
    }

    /**
     * Implemented in native code. It is called both from the purchase callback and from the -1099
     * failure path, where the Purchase is null.
     */
    public native void nativeOnBuyFinished(IabResult result, Purchase info);

    /**
     * 現在登録されているアイテムの購入履歴一覧.
     */
    public void getInventory()
    {
        // Run on the UI thread.
        runOnUiThread(new Runnable()
        {
            // As in buyItem, the query starts only when this Runnable runs on the UI thread,
            // reading mHelper at that time.
            @Override
            public void run()
            {
                try
                {
                    mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
                                                {
                                                    public void onQueryInventoryFinished(IabResult result,
                                                                                         Inventory inventory)
                                                    {
                                                        // Empty rather than null when the query fails, so
                                                        // native code gets a list alongside the failing
                                                        // result.
                                                        List<Purchase> purchaseList = new ArrayList<Purchase>();
                                                        if (result.isSuccess())
                                                        {
                                                            purchaseList = inventory.getAllPurchases();
                                                        }
                                                        nativeOnGetInventoryFinished(result, purchaseList);
                                                    }
                                                });
                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                    e.printStackTrace();
                    // This path passes null instead of a list, so native code must handle both
                    // null and an empty list.
                    nativeOnGetInventoryFinished(new IabResult(-1099,
                                                               e.getMessage()), null);
                }
            }
        });
    }

    /**
     * 商品の情報取得が終わった時点で呼ばれる.
     */
    public native void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> detailList);

    /**
     * SKUリストから商品情報の取得.
     * @param skuArray  SKUリスト
     */
    public void getItemDetails(final String[] skuArray)
    {
        // Run on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "getItemDetails[Array]");
                // skuArray is captured by reference, not copied. Changes the caller makes to the
                // array before this Runnable runs, or before the callback walks it, are seen here.
                List<String> skuList = Arrays.asList(skuArray);
                try
                {
                    mHelper.queryInventoryAsync(true, skuList,
                            null, new IabHelper.QueryInventoryFinishedListener()
                            {
                                public void onQueryInventoryFinished(IabResult result,
                                                                     Inventory inventory)
                                {
                                    // Stays empty if the query fails.
                                    List<SkuDetails> detailList = new ArrayList<SkuDetails>();
                                    if (result.isSuccess())
                                    {
                                        // Result order follows skuArray and SKUs without details
                                        // are dropped. For example, [a, b, c] with no details for
                                        // b gives the details of a then c.
                                        for (String sku : skuArray)
                                        {
                                            SkuDetails detail = inventory.getSkuDetails(sku);
                                            if (detail != null)
                                            {
                                                detailList.add(detail);
                                            }
                                        }
                                    }
                                    nativeOnGetItemDetailsFinished(result, detailList);
                                }
                            });
                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                    e.printStackTrace();
                    // Null list here, unlike the empty list from a failed query.
                    nativeOnGetItemDetailsFinished(new IabResult(-1099,
                            e.getMessage()), null);
                }
            }
        });
    }

    /**
     * SKU情報から商品情報の取得.
     * @param productId SKU情報
     */
    public void getItemDetail(final String productId)
    {
        // Run on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Builds a one-element list on the UI thread so the single id fits the list-based
                // query.
                List<String> skuList = new ArrayList<String>();
                skuList.add(productId);
                try
                {
                    mHelper.queryInventoryAsync(true, skuList, null, new IabHelper.QueryInventoryFinishedListener()
                                                {
                                                    public void onQueryInventoryFinished(IabResult result,
                                                                                         Inventory inventory)
                                                    {
                                                        List<SkuDetails> detailList = new ArrayList<SkuDetails>();
                                                        if (result.isSuccess())
                                                        {
                                                            // Looked up by productId only, so native code
                                                            // receives zero or one entry.
                                                            SkuDetails detail = inventory.getSkuDetails(productId);
                                                            if (detail != null)
                                                            {
                                                                detailList.add(detail);
                                                            }
                                                        }
                                                        nativeOnGetItemDetailsFinished(result, detailList);
                                                    }
                                                });
                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                    e.printStackTrace();
                    // Same null-list convention as getItemDetails.
                    nativeOnGetItemDetailsFinished(new IabResult(-1099,
                            e.getMessage()), null);
                }
            }
        });
    }

    /**
     * 商品の消費処理が終わったときに呼ばれるリスナー.
     */
    public native void nativeOnConsumeFinished(IabResult result, Purchase purchase);

    /**
     * 商品の消費処理.
     * @param purchase  Purchaseデータ
     */
    public void consumeItem(final Purchase purchase)
    {
        // Run on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The helper reports (Purchase, IabResult); the order is swapped for the
                    // native callback.
                    mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
                                         {
                                             // Shadows the outer purchase, so native code receives
                                             // the Purchase the helper reports.
                                             public void onConsumeFinished(Purchase purchase, IabResult result)
                                             {
                                                 nativeOnConsumeFinished(result, purchase);
                                             }
                                         });
                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                    e.printStackTrace();
                    // A null Purchase is passed here, not the one being consumed, together with
                    // code -1099 and the exception message.
                    nativeOnConsumeFinished(new IabResult(-1099,
                                                          e.getMessage()), null);
                }
            }
        });
    }

}

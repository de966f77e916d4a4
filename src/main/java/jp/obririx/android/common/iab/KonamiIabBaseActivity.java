/*
 * Wraps an in-app billing helper for an Activity and turns its callbacks into this class's own
 * listener interfaces. A subclass first calls an initializeIAB overload, which creates mHelper and
 * starts asynchronous setup; the setup callback sets mIsIabAvailable, which canMakePayment
 * reports. Purchase, inventory, detail and consume requests then go through mHelper. Each passes
 * the helper's result to the caller's listener, or a result with code -1099 when the helper throws
 * IabAsyncInProgressException. onActivityResult hands activity results to the helper, and
 * onDestroy disposes it and clears the field.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;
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

public class KonamiIabBaseActivity extends Activity
{
    public static final String TAG = "KonamiIabBaseActivity";

    // The helper object
    protected IabHelper mHelper;
    // IAB available or not
    protected boolean mIsIabAvailable;

    /**
     * Request code for the purchase screen that buyItem launches. The outcome comes back through
     * onActivityResult, where the helper is asked to handle it. It is package-private, so classes
     * in this package can read it.
     */
    static final int RC_IAB_REQUEST = 10573;

    /* (Override) */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reset on every creation, so canMakePayment reports false until a setup callback sets it
        // true.
        mIsIabAvailable = false;
    }

    @Override
    protected void onDestroy()
    {
        // Destroy IabHelper
        super.onDestroy();
        try
        {
            // Any exception from dispose is swallowed so teardown always reaches the assignment
            // below.
            if (mHelper != null) mHelper.dispose();
        }
        catch(Exception exception) {}
        // With the field cleared, a setup callback that arrives after destruction takes the null
        // branch and reports billing as unavailable, and isSubscriptionsSupported returns false.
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
            // Reached when the helper handled the result; super is still called, so the superclass
            // sees every result either way.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates a fresh helper with the given key and starts setup. The listener is called from the
     * setup callback with true only when setup succeeded and mHelper is still set. Every path
     * calls it, so it must not be null.
     */
    protected void initializeIAB(final String base64EncodedPublicKey,
                                 final boolean usingDebugSystem,
                                 final KonamiIabInitializationFinishedListener listener)
    {
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // usingDebugSystem only toggles the helper's debug logging.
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
                    // A failed setup still notifies the listener, so it hears about failures too
                    // and not only success.
                    mIsIabAvailable = false;
                    listener.onInitializationFinished(mIsIabAvailable);
                    return;
                }

                // break: if there is no IabHelper
                if (mHelper == null)
                {
                    // mHelper is null here when onDestroy ran before setup finished; billing is
                    // then reported unavailable rather than marked ready.
                    mIsIabAvailable = false;
                    listener.onInitializationFinished(mIsIabAvailable);
                    return;
                }

                // Hooray, IAB is fully set up.
                mIsIabAvailable = true;
                // The only path that reports true.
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
        // Same setup as the listener overload, but nothing is called back. Callers learn the
        // outcome only by polling canMakePayment, which stays false until the asynchronous setup
        // completes.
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
                    // Covers destruction before setup finished, as in the listener overload.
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
        // False until a successful setup callback. onDestroy clears mHelper but leaves this flag
        // unchanged, so it can stay true after destruction.
        return mIsIabAvailable;
    }

    /**
     * 定期購読に対応しているか.
     * @return 定期購読可能かどうか
     */
    public boolean isSubscriptionsSupported()
    {
        // Before initializeIAB or after onDestroy there is no helper, so subscription support is
        // reported as false instead of failing.
        if (mHelper == null) return false;
        return mHelper.subscriptionsSupported();
    }

    /**
     * 商品の購入履歴チェックが終わった時点で呼ばれる.
     */
    public interface OnGetInventoryFinishedListener
    {
        /**
         * 商品の購入履歴チェックが終わった時点で呼ばれる.
         * @param result        IabResultデータ
         * @param purchaseList  結果リスト
         */
        void onGetInventoryFinished(IabResult result, List<Purchase> purchaseList);
    }

    /**
     * 商品IDで商品の購入.
     * @param productId     商品ID
     * @param listener      商品の購入処理が終わった時点で呼ばれるリスナー
     * @param developerPayload  必須ペイロード
     * @param userId            必須UserID
     */
    public void buyItem(final String productId, final OnBuyFinishedListener listener,
                        final String developerPayload, final String userId)
    {
        // mHelper is used without a null check, so initializeIAB must have been called first. Only
        // IabAsyncInProgressException is caught. The same holds for the other request methods.
        try
        {
            // buy process
            final Bundle extraParams = new Bundle();
            // userId reaches the purchase flow only as the accountId entry of this Bundle, next to
            // developerPayload.
            extraParams.putString("accountId", userId);

            mHelper.launchPurchaseFlow(this, productId, RC_IAB_REQUEST,
                                       new IabHelper.OnIabPurchaseFinishedListener()
                                       {
                                           public void onIabPurchaseFinished(IabResult result, Purchase info)
                                           {
                                               // Forwards the helper's result and Purchase
                                               // unchanged to the caller's listener.
                                               listener.onBuyFinished(result, info);
                                           }
                                       }, developerPayload, extraParams);
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            e.printStackTrace();
            // If launching throws IabAsyncInProgressException, the listener is called at once on
            // the calling thread. It gets code -1099, the exception message and a null Purchase.
            listener.onBuyFinished(new IabResult(-1099,
                                                 e.getMessage()), null);
        }
    }

    /**
     * 商品SKU情報で商品の購入.
     * @param item          商品情報
     * @param listener      商品の購入処理が終わった時点で呼ばれるリスナー
     * @param nonce         必須Nonce
     * @param userId        必須ユーザーID
     */
    public void buyItem(final SkuDetails item, final OnBuyFinishedListener listener,
                        final String nonce, final String userId)
    {
        // generate purchase information.
        String developerPayload = "";
        // Builds a JSON-shaped payload by string concatenation. For nonce n1, a float price of
        // 120.0 and currency JPY the result is {"nonce":"n1","price":120.0,"currency":"JPY"}, with
        // the price left unquoted.
        developerPayload += "{\"nonce\":\"" + nonce;
        developerPayload += "\",\"price\":" + item.getFloatPrice();
        developerPayload += ",\"currency\":\"" + item.getPriceCurrencyCode() + "\"}";

        // Delegates using the SKU as the product id, so both overloads share one purchase flow and
        // failure handling.
        buyItem(item.getSku(), listener, developerPayload, userId);
    }

    /**
     * 現在登録されているアイテムの購入履歴一覧.
     * @param listener  商品の購入履歴チェックが終わった時点で呼ばれるリスナー
     */
    public void getInventory(final OnGetInventoryFinishedListener listener)
    {
        try
        {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
                                        {
                                            public void onQueryInventoryFinished(IabResult result,
                                                                                 Inventory inventory)
                                            {
                                                // Starts empty so a failed query still delivers a
                                                // non-null, empty list with the failing result; only
                                                // the async-in-progress path below passes null.
                                                List<Purchase> purchaseList = new ArrayList<Purchase>();
                                                if (result.isSuccess())
                                                {
                                                    purchaseList = inventory.getAllPurchases();
                                                }
                                                listener.onGetInventoryFinished(result, purchaseList);
                                            }
                                        });
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            e.printStackTrace();
            // Here the listener receives null instead of a list, so listeners must handle both
            // null and empty.
            listener.onGetInventoryFinished(new IabResult(-1099,
                                                          e.getMessage()), null);
        }
    }

    /**
     * 商品の情報取得が終わった時点で呼ばれる.
     */
    public interface OnGetItemDetailsFinishedListener
    {
        /**
         * 商品SKUリストの情報取得が終わった時点で呼ばれる.
         * @param result        IabResultデータ
         * @param detailList    結果リスト
         */
        void onGetItemDetailsFinished(IabResult result, List<SkuDetails> detailList);
    }

    /**
     * SKUリストから商品情報の取得.
     * @param skuArray  SKUリスト
     * @param listener  商品の情報取得が終わったときに呼ばれるリスナー
     */
    public void getItemDetails(final String[] skuArray, final OnGetItemDetailsFinishedListener listener)
    {
        Log.d(TAG, "getItemDetails[Array]");
        // Arrays.asList gives a fixed-size view backed by skuArray, not a copy.
        List<String> skuList = Arrays.asList(skuArray);
        try
        {
            mHelper.queryInventoryAsync(true, skuList,
                                        null, new IabHelper.QueryInventoryFinishedListener()
                                        {
                                            public void onQueryInventoryFinished(IabResult result,
                                                                                 Inventory inventory)
                                            {
                                                // Stays empty when the query fails, so a failure
                                                // still delivers a list.
                                                List<SkuDetails> detailList = new ArrayList<SkuDetails>();
                                                if (result.isSuccess())
                                                {
                                                    // Walks skuArray rather than the inventory, so
                                                    // results keep the caller's order and SKUs without
                                                    // details are skipped. For example, [a, b, c] with
                                                    // no details for b yields the details of a then c.
                                                    for (String sku : skuArray)
                                                    {
                                                        SkuDetails detail = inventory.getSkuDetails(sku);
                                                        if (detail != null)
                                                        {
                                                            detailList.add(detail);
                                                        }
                                                    }
                                                }
                                                listener.onGetItemDetailsFinished(result, detailList);
                                            }
                                        });
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            e.printStackTrace();
            // Null list on this path, unlike the empty list after a failed query.
            listener.onGetItemDetailsFinished(new IabResult(-1099,
                                                            e.getMessage()), null);
        }
    }

    /**
     * SKU情報から商品情報の取得.
     * @param productId SKU情報
     * @param listener  商品の情報取得が終わったときに呼ばれるリスナー
     */
    public void getItemDetail(final String productId, final OnGetItemDetailsFinishedListener listener)
    {
        // Wraps the single id in a one-element list for the list-based query.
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
                                                    // Looks up by productId alone, so the delivered list
                                                    // holds zero or one entry.
                                                    SkuDetails detail = inventory.getSkuDetails(productId);
                                                    if (detail != null)
                                                    {
                                                        detailList.add(detail);
                                                    }
                                                }
                                                listener.onGetItemDetailsFinished(result, detailList);
                                            }
                                        });
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            e.printStackTrace();
            // As in getItemDetails, this path delivers a null list.
            listener.onGetItemDetailsFinished(new IabResult(-1099,
                                                            e.getMessage()), null);
        }
    }

    /**
     * 商品の消費処理が終わったときに呼ばれるリスナー.
     */
    public interface OnConsumeFinishedListener
    {
        /**
         * 商品の消費処理が終わったときに呼ばれるリスナー.
         * @param result    IabResultデータ
         * @param purchase  PurchaseData
         */
        public void onConsumeFinished(IabResult result, Purchase purchase);
    }

    /**
     * 商品の消費処理.
     * @param purchase  Purchaseデータ
     * @param listener  商品の消費処理が終わったときに呼ばれるリスナー
     */
    public void consumeItem(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        try
        {
            // The helper's callback argument order is (Purchase, IabResult); it is swapped to
            // (IabResult, Purchase) for this class's listener.
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
                                 {
                                     // This purchase parameter shadows the method's, so the
                                     // listener gets the Purchase the helper reports.
                                     public void onConsumeFinished(Purchase purchase, IabResult result)
                                     {
                                         listener.onConsumeFinished(result, purchase);
                                     }
                                 });
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            e.printStackTrace();
            // On this path the listener gets a null Purchase rather than the one passed in, with
            // code -1099 and the exception message.
            listener.onConsumeFinished(new IabResult(-1099,
                                       e.getMessage()), null);
        }
    }

    /**
     * 商品の購入処理が終わった時点で呼ばれる.
     */
    public interface OnBuyFinishedListener
    {
        /**
         * Receives the helper's purchase result unchanged, or code -1099 with a null Purchase when
         * launching the flow throws.
         */
        void onBuyFinished(IabResult result, Purchase info);
    }

}

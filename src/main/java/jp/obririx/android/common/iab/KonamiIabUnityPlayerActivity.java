/*
 * Extends the Unity player activity with in-app billing through IabHelper and with deep-link
 * capture for Adjust. onCreate stores the launching intent's URI in a static field, which callers
 * drain with getAdjustSchemeURLAndClear. initializeIAB must run before the purchase, inventory,
 * detail and consume methods, because they call mHelper without a null check. Each of those
 * methods relays an asynchronous IabHelper callback to one of the nested listener interfaces.
 * mIsIabAvailable records whether setup succeeded, and onDestroy disposes of the helper and drops
 * it.
 */
package jp.obririx.android.common.iab;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

public class KonamiIabUnityPlayerActivity extends UnityPlayerActivity
{
	public static final String TAG = "KonamiIabUnityPlayerActivity";

	/**
	 * Request code handed to launchPurchaseFlow, so the helper can recognise the purchase result
	 * later in onActivityResult.
	 */
	static final int RC_IAB_REQUEST = 10573;
	protected IabHelper mHelper;
	/**
	 * Written only by onCreate and the setup callback; canMakePayment reports it.
	 */
	protected boolean mIsIabAvailable;

	static final String URL_SCHEME_ADJUST = "jp.obririx.loveplusevery.adjust";
	/**
	 * Static, so it is shared by all instances and outlives the activity; empty means no pending
	 * link.
	 */
	static String mAdjustSchemeURL = "";

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mIsIabAvailable = false;
		// get url from intent
		Intent intent = getIntent();
		Uri deeplink = intent.getData();
		// A launch without data leaves any earlier unread URL in place.
		if(deeplink != null)
		{
			mAdjustSchemeURL = deeplink.toString();
		}
	}

	/**
	 * Read-once: after a link is stored, the first call returns it and later calls return "" until
	 * a new link arrives.
	 */
	public static String getAdjustSchemeURLAndClear()
	{
		String ret = mAdjustSchemeURL;
		mAdjustSchemeURL = "";
		return ret;
	}

	protected void reportReengagement(final Uri deeplink)
	{
		if(deeplink != null)
		{
			Log.d(TAG, "deep_link=" + deeplink.toString());
			// Only URIs that begin with the Adjust scheme prefix are forwarded; others are just
			// logged.
			if(deeplink.toString().startsWith(URL_SCHEME_ADJUST))
			{
				try
				{
					Adjust.appWillOpenUrl(deeplink, getApplicationContext());
					Log.d(TAG, "Adjust.appWillOpenUrl CALLED");
				}
				catch (Exception e)
				{
					Log.d(TAG, "Adjust.appWillOpenUrl ERROR: " + e.toString());
				}
			}
		}
	}
	/**
	 * Retries on a background thread every 3000 ms until Adjust reports itself enabled, then
	 * forwards the link once.
	 */
	private void trySendingTheDeeplink(final Uri deeplink) {
		if (Adjust.isEnabled()) {
			Adjust.appWillOpenUrl(deeplink, getApplicationContext());
		} else {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Wait until Adjust is up.
						Thread.sleep(3000);
						trySendingTheDeeplink(deeplink);
					} catch (InterruptedException e) {
						// Ignore.
					}
				}
			});
		}
	}

	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Exceptions from dispose are swallowed so that teardown always reaches the reset
			// below.
			if (mHelper != null) mHelper.dispose();
		}
		catch (Exception ex) {}
		// A null helper makes isSubscriptionsSupported return false and makes a setup callback
		// that finishes later report IAB as unavailable.
		mHelper = null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The helper sees the result first, so a flow started with RC_IAB_REQUEST can finish;
		// super is called on both paths.
		if (mHelper != null&&!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void initializeIAB(String base64EncodedPublicKey, boolean enableDebugLogging, final KonamiIabInitializationFinishedListener listener)
	{
		// Each call replaces any previous helper without disposing of it.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(enableDebugLogging);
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
					// The listener is optional; a null listener just skips the notification.
					if(listener != null)
					{
						listener.onInitializationFinished(mIsIabAvailable);
					}
					return;
				}

				// IAB is available only if the helper was not disposed meanwhile.
				if (mHelper != null)
				{
					mIsIabAvailable = true;
				}
				else
				{
					mIsIabAvailable = false;
				}
				if(listener != null)
				{
					listener.onInitializationFinished(mIsIabAvailable);
				}
			}
		});
	}

	public boolean canMakePayment()
	{
		return mIsIabAvailable;
	}

	public boolean isSubscriptionsSupported()
	{
		if (mHelper == null)
		{
			return false;
		}
		return mHelper.subscriptionsSupported();
	}

	/**
	 * accountId travels in an extra Bundle next to extra_data; both go to launchPurchaseFlow
	 * unchanged.
	 */
	public void buyItem(String sku, final OnBuyFinishedListener listener, final String extra_data, final String accountId)
	{
		try
		{
			Bundle param = new Bundle();
			param.putString("accountId", accountId);
			mHelper.launchPurchaseFlow(this, sku, RC_IAB_REQUEST, new IabHelper.OnIabPurchaseFinishedListener()
			{
				public void onIabPurchaseFinished(IabResult result, Purchase info)
				{
					listener.onBuyFinished(result, info);
				}
			}, extra_data, param);
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			// A busy helper is reported to the caller as a -1099 result with a null purchase, so
			// listeners must handle null.
			listener.onBuyFinished(new IabResult(-1099, e.getMessage()), null);
		}
	}

	public void getInventory(final OnGetInventoryFinishedListener listener)
	{
		try
		{
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inv)
				{
					// On failure the listener gets an empty list, but an async-in-progress error
					// below passes null instead.
					List<Purchase> ret = new ArrayList(); 
					if (result.isSuccess())
					{
						List<Purchase> l = inv.getAllPurchases();
						ret = l;
					}
					listener.onGetInventoryFinished(result, ret);
				}
			});
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			listener.onGetInventoryFinished(new IabResult(-1099, e.getMessage()), null);
		}
	}

	public void getItemDetails(final String[] skus, final OnGetItemDetailsFinishedListener listener)
	{
		Log.d(TAG, "getItemDetails[Array]");
		// A fixed-size view backed by skus; it is passed as the extra items whose details must be
		// fetched.
		final List<String> moreitems = Arrays.asList(skus);

		try
		{
			mHelper.queryInventoryAsync(true, moreitems, null, new IabHelper.QueryInventoryFinishedListener()
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inv)
				{
					List<SkuDetails> ret = new ArrayList();
					if (result.isSuccess())
					{
						// The output keeps the order of skus and drops unknown ones: for skus
						// {"a","b"} where only "b" has details, the list is [b].
						for (String sku : skus)
						{
							SkuDetails detail = inv.getSkuDetails(sku);
							if(detail != null)
								ret.add(detail);
						}
					}
					listener.onGetItemDetailsFinished(result, ret);
				}
			});
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			listener.onGetItemDetailsFinished(new IabResult(-1099, e.getMessage()), null);
		}
	}

	public void getItemDetail(final String sku, final OnGetItemDetailsFinishedListener listener)
	{
		List<String> moreitems = new ArrayList();
		moreitems.add(sku);

		try
		{
			// Same query as getItemDetails with a one-element list; the result holds zero or one
			// entry.
			mHelper.queryInventoryAsync(true, moreitems, null, new IabHelper.QueryInventoryFinishedListener()
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inv)
				{
					List<SkuDetails> ret = new ArrayList();
					if (result.isSuccess())
					{
						SkuDetails detail = inv.getSkuDetails(sku);
						if(detail != null)
							ret.add(detail);
					}
					listener.onGetItemDetailsFinished(result, ret);
				}
			});
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			listener.onGetItemDetailsFinished(new IabResult(-1099, e.getMessage()), null);
		}
	}

	public void consumeItem(Purchase p, final OnConsumeFinishedListener listener)
	{
		try
		{
			mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener()
			{
				public void onConsumeFinished(Purchase p, IabResult result)
				{
					// The listener's argument order is (result, purchase), the reverse of
					// IabHelper's callback.
					listener.onConsumeFinished(result, p);
				}
			});
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			e.printStackTrace();
			listener.onConsumeFinished(new IabResult(-1099, e.getMessage()), null);
		}
	}

	public static abstract interface OnBuyFinishedListener
	{
		public abstract void onBuyFinished(IabResult result, Purchase info);
	}

	public static abstract interface OnGetInventoryFinishedListener
	{
		public abstract void onGetInventoryFinished(IabResult result, List<Purchase> items);
	}

	public static abstract interface OnGetItemDetailsFinishedListener
	{
		public abstract void onGetItemDetailsFinished(IabResult result, List<SkuDetails> items);
	}

	public static abstract interface OnConsumeFinishedListener
	{
		public abstract void onConsumeFinished(IabResult result, Purchase info);
	}
}

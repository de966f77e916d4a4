/*
 * Reward ad work, in two parts. Network calls send the installed-package list, cache their results
 * in ValdelixCache and report to a ValdelixNetworkHandler; on a cache hit that handler runs at
 * once on the caller's thread. Ad-view methods post to the UI thread, where they build ad views or
 * close or hide the views found on the shared ad view stack. The login result is kept in a static
 * flag shared by every instance.
 */
package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 報酬型ネットワーク広告の処理本体.
 */
public class RewardNetworkCore extends ValdelixWorks {

	private static final String CACHE_KEY_INSTALLED_PACKAGES = "RewardInstalledPackages";
	private static final String CACHE_KEY_DISPLAY_STATUS = "RewardDisplayStatus";
	/**
	 * Prefix with a trailing dot; the ad model name is appended to it, so each model has its own
	 * entry, such as RewardAdStatus.X for a model named X.
	 */
	private static final String CACHE_KEY_AD_STATUS = "RewardAdStatus.";

	// 初期化済みフラグ(ログイン成功で1)
	private static int initializeFlg = ValdelixConstsForSDK.InitializeFlg.REWARD_NETWORK_INITIALIZE_NO.getValue();

	/**
	 * The flag is returned as its decimal string.
	 */
	public String getInitializeFlg() {
		return String.valueOf(initializeFlg);
	}

	/**
	 * ログインする. 成功で初期化済みフラグを立てる.
	 */
	public void initialize(final ValdelixNetworkHandler _handler) {
		ValdelixHttpClient.request(ValdelixApiUrl.URL.REWARD_RA1_LOGIN, new HashMap<String, String>(), new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object _response) {
				// The flag is set before the handler runs, so getInitializeFlg already reflects
				// the login inside the handler.
				initializeFlg = ValdelixConstsForSDK.InitializeFlg.REWARD_NETWORK_INITIALIZE_YES.getValue();
				_handler.onSuccess(_response);
			}

			@Override
			public void onFailure(Throwable _throwable) {
				// A failed login clears the flag even when an earlier login succeeded.
				initializeFlg = ValdelixConstsForSDK.InitializeFlg.REWARD_NETWORK_INITIALIZE_NO.getValue();
				_handler.onFailure(_throwable);
			}
		});
	}

	// インストール済みパッケージ一覧をキャッシュする
	public void makeInstalledPackagesCache() {
		ValdelixCache.setCache(CACHE_KEY_INSTALLED_PACKAGES, Utils.getInstalledPackages());
	}

	/**
	 * Builds the package list on first use, then returns a new map on each call, so callers can
	 * add their own keys without affecting other calls.
	 */
	private HashMap<String, String> getPackagesParams() {
		if (ValdelixCache.getCache(CACHE_KEY_INSTALLED_PACKAGES) == null) makeInstalledPackagesCache();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("packages", (String) ValdelixCache.getCache(CACHE_KEY_INSTALLED_PACKAGES));
		return params;
	}

	/**
	 * 全時間帯でのインストール回数を取得し、Integer で返す.
	 */
	public void getAllInstallFlg(final ValdelixNetworkHandler _handler) {
		ValdelixHttpClient.request(ValdelixApiUrl.URL.REWARD_R11_APP_CHECK_ALL_INSTALLED, getPackagesParams(), new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object _response) {
				// optInt gives 0 when the field is missing or not a number, and the int reaches
				// the handler boxed as an Integer.
				_handler.onSuccess(((JSONObject) _response).optInt("all_install_flg"));
			}

			@Override
			public void onFailure(Throwable _throwable) {
				_handler.onFailure(_throwable);
			}
		});
	}

	/**
	 * 広告状態(JSON)を取得する. 取得結果は clearAdStatusCache まで(最長10分)キャッシュから返す.
	 */
	public void getAdStatus(final ValdelixConsts.AdModel _adModel, final ValdelixNetworkHandler _handler) {
		Object cache = ValdelixCache.getCache(CACHE_KEY_AD_STATUS + _adModel.name());
		if (cache != null) {
			// On a cache hit the handler runs synchronously and no request is made.
			_handler.onSuccess(cache);
			return;
		}
		HashMap<String, String> params = getPackagesParams();
		params.put("ad_model", _adModel.name());
		ValdelixHttpClient.request(ValdelixApiUrl.URL.REWARD_R14_APP_GET_DISPLAYINFO, params, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object _response) {
				// The raw response is cached under this model's key.
				ValdelixCache.setCache(CACHE_KEY_AD_STATUS + _adModel.name(), _response);
				_handler.onSuccess(_response);
			}

			@Override
			public void onFailure(Throwable _throwable) {
				_handler.onFailure(_throwable);
			}
		});
	}

	public void clearAdStatusCache(ValdelixConsts.AdModel _adModel) {
		// The display status is cleared as well, whichever model is passed.
		ValdelixCache.removeCache(CACHE_KEY_AD_STATUS + _adModel.name());
		ValdelixCache.removeCache(CACHE_KEY_DISPLAY_STATUS);
	}

	/**
	 * 表示状態を RewardNetwork.RewordDisplayStatus で返す. サーバが返した有効期限(UNIX秒)まで
	 * キャッシュから返す.
	 */
	public void getRewordDisplayStatus(final ValdelixNetworkHandler _handler) {
		Object cache = ValdelixCache.getCache(CACHE_KEY_DISPLAY_STATUS);
		if (cache != null) {
			_handler.onSuccess(cache);
			return;
		}
		ValdelixHttpClient.request(ValdelixApiUrl.URL.REWARD_R10_APP_BANNER_STATUS, getPackagesParams(), new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object _response) {
				JSONObject json = (JSONObject) _response;
				RewardNetwork.RewordDisplayStatus status = new RewardNetwork.RewordDisplayStatus();
				status.setBannerStatus(json.optInt("status"));
				status.setExpireTime(json.optInt("expire"));
				status.setAllInstallFlg(json.optInt("all_install_flg"));
				// The lifetime is the expiry minus the current time in seconds; for example,
				// expire 5000 with the clock at 4940 s gives 60.
				ValdelixCache.setCache(CACHE_KEY_DISPLAY_STATUS, status, status.getExpireTime() - System.currentTimeMillis() / 1000);
				_handler.onSuccess(status);
			}

			@Override
			public void onFailure(Throwable _throwable) {
				_handler.onFailure(_throwable);
			}
		});
	}

	/***************************** 広告View *****************************/

	// 報酬型広告ページ(アドリスト)のURL. 表示に要るキーをクエリに付ける
	private String getAdPageUrl(String _adKey, ValdelixListenerContainer _container) {
		// Uri.Builder percent-encodes the query values, and they appear in this order.
		Uri.Builder builder = Uri.parse(ValdelixApiUrl.URL.REWARD_R3_APP_INDEX.getUrl()).buildUpon()
				.appendQueryParameter("appli_id", ValdelixSettings.getAppliId())
				.appendQueryParameter("udid", ValdelixSettings.getUdid())
				.appendQueryParameter("country_code", ValdelixSettings.getCountryCode())
				.appendQueryParameter("ad_key", _adKey);
		if (_container.getAppKey() != null) builder.appendQueryParameter("app_key", _container.getAppKey());
		return builder.build().toString();
	}

	// 全画面の広告Viewで広告ページを開く
	public void openAdScreen(final Activity _activity, final String _adKey, final ValdelixListenerContainer _container) {
		// View work has to happen on the UI thread; runOnUiThread runs the code at once if already
		// there and posts it otherwise.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				// A new full-screen view is made on every call.
				new ValdelixAdViewScreen(_activity, _container).loadUrl(getAdPageUrl(_adKey, _container));
			}
		});
	}

	// rootView の initRect の位置に広告枠を開く
	public void openAdArea(final Activity _activity, final ViewGroup _rootView, final Rect _initRect, final String _adKey, final ValdelixListenerContainer _container) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				new ValdelixAdViewCore(_activity, _rootView, _initRect, _container).loadUrl(getAdPageUrl(_adKey, _container));
			}
		});
	}

	// rootView に置いた広告枠(全画面でない広告View)を閉じる
	public void closeAdArea(Activity _activity, final ViewGroup _rootView) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				// The loop runs over a copy of the stack, so changes that close makes to the stack
				// do not alter which views are visited.
				for (ValdelixAdViewCore adView : new ArrayList<ValdelixAdViewCore>(ValdelixAdViewUtils.getAllAdViewStack())) {
					// Only views that are not full screen and whose parent's parent is rootView
					// are closed; full-screen views stay open.
					if (!adView.isFullScreen() && adView.getParent().getParent() == _rootView) adView.close();
				}
			}
		});
	}

	public void setAdAreaVisible(Activity _activity, final ViewGroup _rootView, final boolean _isVisible) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				for (ValdelixAdViewCore adView : ValdelixAdViewUtils.getAllAdViewStack()) {
					// Uses the same match as closeAdArea, but walks the live stack and only
					// changes visibility.
					if (!adView.isFullScreen() && adView.getParent().getParent() == _rootView) adView.setAdVisible(_isVisible);
				}
			}
		});
	}
}

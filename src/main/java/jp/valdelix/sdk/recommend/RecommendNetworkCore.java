/*
 * Recommend ad work: login, and fetching display data for all ads with the installed-package list
 * as a parameter. Both the package list and the fetched data live in ValdelixCache under the two
 * public keys.
 */
package jp.valdelix.sdk.recommend;

import java.util.HashMap;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * レコメンド広告の処理本体.
 */
public class RecommendNetworkCore extends ValdelixWorks {

	public static final String CACHE_KEY_INSTALLED_PACKAGES = "RecommendInstalledPackages";
	// 全広告の表示データ(JSON)
	public static final String CACHE_KEY_NATIVE_AD_DATA = "RecommendNativeAdData";

	// ログインする
	public void initialize(ValdelixNetworkHandler _handler) {
		ValdelixHttpClient.request(ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN, new HashMap<String, String>(), _handler);
	}

	// インストール済みパッケージ一覧をキャッシュする
	public void makeInstalledPackagesCache() {
		ValdelixCache.setCache(CACHE_KEY_INSTALLED_PACKAGES, Utils.getInstalledPackages());
	}

	/**
	 * Fills the cache without notifying anyone.
	 */
	public void makeNativeAdDataCache() {
		makeNativeAdDataCache(null);
	}

	// 全広告の表示データを取得してキャッシュする
	public void makeNativeAdDataCache(final ValdelixNetworkHandler _handler) {
		// The package list is built once and reused until the cache entry is removed.
		if (ValdelixCache.getCache(CACHE_KEY_INSTALLED_PACKAGES) == null) makeInstalledPackagesCache();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("packages", (String) ValdelixCache.getCache(CACHE_KEY_INSTALLED_PACKAGES));
		ValdelixHttpClient.request(ValdelixApiUrl.URL.RECOMMEND_L14_APP_DATA_FOR_DISPLAY, params, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object _response) {
				// The data is cached before the handler runs, so the handler can already read it
				// under CACHE_KEY_NATIVE_AD_DATA.
				ValdelixCache.setCache(CACHE_KEY_NATIVE_AD_DATA, _response);
				if (_handler != null) _handler.onSuccess(_response);
			}

			@Override
			public void onFailure(Throwable _throwable) {
				// A failure leaves any earlier cached data in place.
				if (_handler != null) _handler.onFailure(_throwable);
			}
		});
	}
}

/*
 * Static helpers over the shared cache: they check whether native-ad display data exists under its
 * key and remove that data or the installed-package list cached beside it.
 */
package jp.valdelix.sdk.common.adview;

import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;

/**
 * 自社広告の表示データ(RecommendNetworkCore.makeNativeAdDataCache が作るキャッシュ)
 */
public class ValdelixAdViewOwn {
	// 表示データを取得済みか
	public static boolean IsInitialize() {
		return ValdelixCache.getCache(RecommendNetworkCore.CACHE_KEY_NATIVE_AD_DATA) != null;
	}

	// 表示データの元になるインストール済みパッケージ一覧を消す
	public static void clearAllData() {
		ValdelixCache.removeCache(RecommendNetworkCore.CACHE_KEY_INSTALLED_PACKAGES);
	}

	// 表示データ(JSON)を消す
	public static void removeJsonCache() {
		ValdelixCache.removeCache(RecommendNetworkCore.CACHE_KEY_NATIVE_AD_DATA);
	}
}

/*
 * Reports whether the Play services package is installed, and logs the answer when debug output is
 * on.
 */
package jp.valdelix.sdk.common.util;

import android.app.Activity;

/**
 * Google Play開発者サービスが端末にあるかを調べる.
 */
public class GoogleAdvertisingId {
	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static boolean checkIsGooglePlayServiceAvailable() {
		boolean available = Utils.isInstalledAppli(GOOGLE_PLAY_SERVICES_PACKAGE);
		LogUtils.debug("### Google Play services available: " + available);
		return available;
	}

	// 設定の初期化直後に呼ばれる
	public static boolean checkIsGooglePlayServiceAvailable(Activity _activity) {
		// The activity is ignored, and the result comes only from the package lookup.
		return checkIsGooglePlayServiceAvailable();
	}
}

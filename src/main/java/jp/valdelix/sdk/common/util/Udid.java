/*
 * Returns the stored device id, and on the first call creates a random UUID and saves it.
 */
package jp.valdelix.sdk.common.util;

import java.util.UUID;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * 端末ごとのUDID. 初回に作って端末に保存し、以後は同じ値を使う.
 */
public class Udid {
	private static final String PrefKeyUdid = "udid0519";

	public static void createUdid(ValdelixNetworkHandler _handler) {
		String udid = Utils.getSharedPreferenceDataString(SdkType.SDK_VALDELIX, PrefKeyUdid);
		// A null here means nothing is stored yet, because getSharedPreferenceDataString defaults
		// to null.
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			Utils.getSharedPreferences(SdkType.SDK_VALDELIX).edit().putString(PrefKeyUdid, udid).commit();
		}
		ValdelixSettings.setUdid(udid);
		// The handler runs on the calling thread before this method returns, after the id has been
		// set in settings.
		_handler.onSuccess(udid);
	}
}

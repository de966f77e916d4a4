/*
 * Static helpers: a platform version check, initialization checks that report failure to a
 * callback, SDK type lookup by name, and package and SharedPreferences access. The package and
 * preference helpers all go through ValdelixSettings.getContext().
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

public class Utils {

	public static boolean isSupportedAndroidVersion() {
		// True on API level 14 (Ice Cream Sandwich) and above.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	// 初期化済みかどうか
	public static boolean initCheck() {
		return ValdelixSettings.isInitialized();
	}

	// 未初期化ならハンドラへ VALDELIX_NEED_TO_INITIALIZE を返す
	public static boolean initCheck(ValdelixNetworkHandler _handler) {
		if (initCheck()) return true;
		// A null handler is skipped, so the caller only gets false back.
		if (_handler != null) _handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
		return false;
	}

	// 未初期化ならリスナへ VALDELIX_NEED_TO_INITIALIZE で表示失敗を返す
	public static boolean initCheck(ValdelixListenerContainer _container) {
		if (initCheck()) return true;
		if (_container != null) _container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
		return false;
	}

	// SdkType の表示名から種類を得る
	public static SdkType getSdkType(String _typeName) {
		// Linear scan that returns the first type whose name matches; a null or unmatched name
		// gives SDK_UNKNOWN.
		for (SdkType type : SdkType.values()) {
			if (type.getTypeName().equals(_typeName)) return type;
		}
		return SdkType.SDK_UNKNOWN;
	}

	public static boolean isInstalledAppli(String _packageName) {
		try {
			// Flag 0 asks for no extra info, since only whether the lookup succeeds matters;
			// NameNotFoundException means not installed.
			ValdelixSettings.getContext().getPackageManager().getPackageInfo(_packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// インストール済みパッケージ名のカンマ区切り
	public static String getInstalledPackages() {
		List<String> names = new ArrayList<String>();
		for (PackageInfo info : ValdelixSettings.getContext().getPackageManager().getInstalledPackages(0)) {
			names.add(info.packageName);
		}
		// Names follow the package manager's order, and an empty list gives an empty string.
		return TextUtils.join(",", names);
	}

	// SDKの種類ごとの SharedPreferences
	public static SharedPreferences getSharedPreferences(SdkType _sdkType) {
		// One private preference file per SDK type, named by that type's package name.
		return ValdelixSettings.getContext().getSharedPreferences(_sdkType.getPackageName(), Context.MODE_PRIVATE);
	}

	public static String getSharedPreferenceDataString(SdkType _sdkType, String _key) {
		// Missing keys read as null, which Udid relies on to detect a first run.
		return getSharedPreferences(_sdkType).getString(_key, null);
	}
}

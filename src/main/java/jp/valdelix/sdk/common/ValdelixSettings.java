/*
 * Keeps SDK-wide configuration in static fields set by init, with setters for the UDID, the
 * initialized flag and debug mode. Only the user ID is read from and written to SharedPreferences,
 * so it persists across launches. The context, app ID and country stay null until init has run.
 */
package jp.valdelix.sdk.common;

import android.content.Context;

import java.util.Locale;

import jp.valdelix.sdk.common.util.Utils;

/**
 * SDK全体の設定値.
 */
public class ValdelixSettings {
	private static Context context = null;
	private static String appliId = null;
	private static ValdelixConsts.Environment environment = ValdelixConsts.Environment.PRODUCTION;
	private static String countryCode = null;
	private static String udid = null;
	private static boolean isInitialized = false;
	private static boolean debug = false;

	public static void init(Context _context, String _appliId, ValdelixConsts.Environment _environment) {
		// The application context is stored rather than the one passed in, so this static field
		// does not keep an Activity alive.
		context = _context.getApplicationContext();
		appliId = _appliId;
		environment = _environment;
		// The country comes from the default locale at init time, e.g. JP for ja_JP; a later
		// locale change shows up only after init runs again.
		countryCode = Locale.getDefault().getCountry();
	}

	public static Context getContext() { return context; }
	public static String getAppliId() { return appliId; }
	public static ValdelixConsts.Environment getEnvironment() { return environment; }
	public static String getCountryCode() { return countryCode; }
	public static boolean isInitialized() { return isInitialized; }
	public static void setIsInitialized(boolean _value) { isInitialized = _value; }
	public static String getUdid() { return udid; }
	public static void setUdid(String _udid) { udid = _udid; }
	public static boolean isDebug() { return debug; }
	public static void setDebug(boolean _debug) { debug = _debug; }
	public static String getSDKVersion() { return ValdelixConstsForSDK.SDK_VERSION; }
	public static String getSDKRevision() { return ValdelixConstsForSDK.SDK_REVISION; }

	// ユーザーIDは端末に保存する
	public static String getUserId() {
		return Utils.getSharedPreferenceDataString(ValdelixConstsForSDK.SdkType.SDK_VALDELIX, ValdelixConstsForSDK.PrefKeyUserId);
	}

	public static void setUserId(String _userId) {
		Utils.getSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX).edit().putString(ValdelixConstsForSDK.PrefKeyUserId, _userId).commit();
	}
}

/*
 * Thin wrappers over android.util.Log that use the SDK name as their tag, with two of them gated
 * by the debug setting.
 */
package jp.valdelix.sdk.common.util;

import android.util.Log;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * ログ出力. debug と printStackTrace はデバッグ設定時のみ出力する.
 */
public class LogUtils {
	private static final String TAG = ValdelixConstsForSDK.SDK_NAME;

	public static void debug(String _message) {
		if (ValdelixSettings.isDebug()) Log.d(TAG, _message);
	}

	/**
	 * Logs on every call under the caller's tag, whatever the debug setting.
	 */
	public static void e(String _tag, String _message) {
		Log.e(_tag, _message);
	}

	public static void printStackTrace(Throwable _throwable) {
		if (ValdelixSettings.isDebug()) Log.e(TAG, "", _throwable);
	}
}

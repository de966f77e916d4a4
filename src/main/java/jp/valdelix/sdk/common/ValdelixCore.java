/*
 * Starts the SDK by storing settings, obtaining a UDID and then fetching app settings, each step
 * running only if the one before it succeeded. A failure at any step goes straight to the caller's
 * handler. Web-view listeners are kept in a map by request code until handleActivityResult
 * delivers that code's result and removes them.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import org.json.JSONObject;

import java.util.HashMap;

import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

/**
 * SDK共通の初期化と、Activity結果を待つリスナの管理.
 */
public class ValdelixCore {
	// リクエストコードごとのリスナ
	private static SparseArray<ValdelixWebViewListener2> webViewListeners = new SparseArray<ValdelixWebViewListener2>();

	/**
	 * 設定を初期化し、UDIDを用意してアプリ設定を取得する. 応答の initialize_flg を
	 * getSharedPrefKeyInitFlg() のキーで保存する.
	 */
	public static void initialize(Context _context, String _appliId, ValdelixConsts.Environment _environment, final ValdelixNetworkHandler _handler) {
		// Settings must be stored first, since request reads the app ID, UDID and country code
		// from ValdelixSettings.
		ValdelixSettings.init(_context, _appliId, _environment);
		Udid.createUdid(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object _udid) {
				// Runs only after the UDID step succeeds; the empty map means only the shared
				// parameters are sent.
				ValdelixHttpClient.request(ValdelixApiUrl.URL.APP_A2_APP_SETTING, new HashMap<String, String>(), new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object _response) {
						// commit writes synchronously, so the flag can already be read from
						// preferences when the caller's onSuccess runs.
						Utils.getSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX).edit()
								.putString(ValdelixConstsForSDK.getSharedPrefKeyInitFlg(), ((JSONObject) _response).optString("initialize_flg")).commit();
						_handler.onSuccess(_response);
					}

					@Override
					public void onFailure(Throwable _throwable) {
						_handler.onFailure(_throwable);
					}
				});
			}

			@Override
			public void onFailure(Throwable _throwable) {
				_handler.onFailure(_throwable);
			}
		});
	}

	public static void addWebViewListener2(int _requestCode, ValdelixWebViewListener2 _listener) {
		// A later registration with the same request code replaces the earlier listener.
		webViewListeners.put(_requestCode, _listener);
	}

	public static ValdelixWebViewListener2 getWebViewListener2(int _requestCode) {
		return webViewListeners.get(_requestCode);
	}

	/**
	 * 登録済みのリクエストコードなら、ignoreClose が無いときに限り onClosed を伝え、登録を外す.
	 */
	public static void handleActivityResult(int _requestCode, int _resultCode, Intent _data) {
		ValdelixWebViewListener2 listener = webViewListeners.get(_requestCode);
		if (listener == null) return;
		// A null result Intent counts as no ignoreClose, so onClosed is sent.
		boolean ignoreClose = _data != null && _data.getBooleanExtra("ignoreClose", false);
		// Only ValdelixWebViewListener3 and its subtypes get onClosed here; a plain
		// ValdelixWebViewListener2 is just unregistered.
		if (!ignoreClose && listener instanceof ValdelixWebViewListener3) {
			((ValdelixWebViewListener3) listener).onClosed(new ValdelixListenerContainer(String.valueOf(_requestCode), null, null, listener));
		}
		// Removed whether or not onClosed fired, so each registration handles one result.
		webViewListeners.remove(_requestCode);
	}
}

/*
 * Sends analytics events through ValdelixHttpClient.request, which adds the shared parameters, and
 * opens server-chosen URLs in the external browser. Every request starts from actionParams, so
 * each carries an action_type code, and own-ad show and touch events also carry the fields from
 * ownAdParams. First-boot and daily reports are deduplicated through SharedPreferences values,
 * which preparePrefs attaches before they are read. Those values are written only from success
 * callbacks, so a failed send is tried again on the next call.
 */
package jp.valdelix.sdk.analysis;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 計測データの送信とブラウザ連携の処理本体. ハンドラは null でもよい.
 */
public class AnalysisNetworkCore extends ValdelixWorks {

	// 保存先は設定の初期化後に決まるので、使う時に用意する
	private void preparePrefs() {
		// Assigns only when nothing is set yet, so repeated calls keep the first preferences
		// object; each method that reads or writes prefs calls this first.
		if (getSharedPreferences() == null) setSharedPreferences(Utils.getSharedPreferences(AnalysisNetworkConsts.sdkType));
	}

	/**
	 * Returns a fresh map on each call, so callers can add their own keys without touching another
	 * request's parameters.
	 */
	private HashMap<String, String> actionParams(AnalysisNetworkConsts.ActionType _actionType) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action_type", _actionType.getCodeString());
		return params;
	}

	public void initialize(ValdelixNetworkHandler _handler) {
		preparePrefs();
		// Reports success with no payload right after preparing prefs; no request is made.
		_handler.onSuccess(null);
	}

	// 初回起動を一度だけ送る
	public void postFirstBootData() {
		preparePrefs();
		// Any stored value under the first-boot key means the event was already accepted, so
		// nothing is sent.
		if (getSharedPrefs(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot()) != null) return;
		ValdelixHttpClient.request(ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST, actionParams(AnalysisNetworkConsts.ActionType.FIRST_BOOT), new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object _response) {
				// Runs only when request saw a success error_code, so a failed send leaves the key
				// unset and the next call sends again.
				putSharedPrefs(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), "1");
			}

			@Override
			public void onFailure(Throwable _throwable) {}
		});
	}

	// DAUを一日一度送る
	public void postDAUData() {
		preparePrefs();
		// Locale.US keeps the eight-digit year-month-day key in ASCII digits whatever the device
		// locale; the date itself follows the device time zone.
		final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		// A missing pref compares unequal to today's key, so the first call sends.
		if (today.equals(getSharedPrefs(AnalysisNetworkConsts.getSharedPrefKeyRegistDate()))) return;
		ValdelixHttpClient.request(ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST, actionParams(AnalysisNetworkConsts.ActionType.REGIST_DAU), new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object _response) {
				// today is captured when the request is made, so a reply that arrives after
				// midnight still records the day that was reported.
				putSharedPrefs(AnalysisNetworkConsts.getSharedPrefKeyRegistDate(), today);
			}

			@Override
			public void onFailure(Throwable _throwable) {}
		});
	}

	// ユーザーIDと端末情報を送る
	public void postUSERData(ValdelixNetworkHandler _handler) {
		// Device details come from android.os.Build; the user ID itself is added by request from
		// ValdelixSettings.getUserId.
		HashMap<String, String> params = actionParams(AnalysisNetworkConsts.ActionType.SET_USERID);
		params.put("os_version", Build.VERSION.RELEASE);
		params.put("device_model", Build.MODEL);
		ValdelixHttpClient.request(ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST, params, _handler);
	}

	public void postReachPointData(String _reachArg, ValdelixNetworkHandler _handler) {
		HashMap<String, String> params = actionParams(AnalysisNetworkConsts.ActionType.REACH_POINT);
		params.put("reach_point", _reachArg);
		ValdelixHttpClient.request(ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST, params, _handler);
	}

	/**
	 * Fields shared by show and touch events; the int IDs are sent as decimal strings.
	 */
	private HashMap<String, String> ownAdParams(AnalysisNetworkConsts.ActionType _actionType, ValdelixConstsForSDK.SdkType _sdkType, String _appliId,
												int _userScId, String _appliSc, int _adScId, String _adSc) {
		HashMap<String, String> params = actionParams(_actionType);
		params.put("sdk_type", _sdkType.getTypeName());
		params.put("appli_id", _appliId);
		params.put("user_sc_id", String.valueOf(_userScId));
		params.put("appli_sc", _appliSc);
		params.put("ad_sc_id", String.valueOf(_adScId));
		params.put("ad_sc", _adSc);
		return params;
	}

	// 自社広告の表示を送る(リストはカンマ区切り)
	public void showOwnAd(ValdelixConstsForSDK.SdkType _sdkType, String _appliId, int _userScId, String _appliSc, int _adScId, String _adSc,
						  List<String> _event, List<String> _pos, List<String> _countLabel, List<String> _durationLabel, ValdelixNetworkHandler _handler) {
		HashMap<String, String> params = ownAdParams(AnalysisNetworkConsts.ActionType.REGIST_SHOW, _sdkType, _appliId, _userScId, _appliSc, _adScId, _adSc);
		// Each list is flattened with commas, e.g. [a, b] becomes a,b; an empty list gives an
		// empty value.
		params.put("event", TextUtils.join(",", _event));
		params.put("pos", TextUtils.join(",", _pos));
		params.put("count_label", TextUtils.join(",", _countLabel));
		params.put("duration_label", TextUtils.join(",", _durationLabel));
		ValdelixHttpClient.request(ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST, params, _handler);
	}

	// 自社広告のタッチを送る
	public void touchOwnAd(ValdelixConstsForSDK.SdkType _sdkType, String _appliId, int _userScId, String _appliSc, int _adScId, String _adSc,
						   int _touchSc, String _touchType, int _contentScId, String _contentType, int _contentNum, ValdelixNetworkHandler _handler) {
		HashMap<String, String> params = ownAdParams(AnalysisNetworkConsts.ActionType.REGIST_CLICK, _sdkType, _appliId, _userScId, _appliSc, _adScId, _adSc);
		params.put("touch_sc", String.valueOf(_touchSc));
		params.put("touch_type", _touchType);
		params.put("content_sc_id", String.valueOf(_contentScId));
		params.put("content_type", _contentType);
		params.put("content_num", String.valueOf(_contentNum));
		ValdelixHttpClient.request(ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST, params, _handler);
	}

	// 同期用URLを取得して外部ブラウザで開く. 成功時は開いたURLを返す
	private void openBrowser(final Activity _activity, final boolean _withAppliId, final ValdelixNetworkHandler _handler) {
		// The empty map means only the shared parameters are sent; the url field of the reply
		// decides what opens.
		ValdelixHttpClient.request(ValdelixApiUrl.URL.ANALYSIS_AN5_BROWSER_URL, new HashMap<String, String>(), new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object _response) {
				Uri uri = Uri.parse(((JSONObject) _response).optString("url"));
				// With _withAppliId the current app ID is added as a query parameter, e.g. a URL
				// ending ?x=1 gains &appli_id and the ID; otherwise it opens unchanged.
				if (_withAppliId) uri = uri.buildUpon().appendQueryParameter("appli_id", ValdelixSettings.getAppliId()).build();
				_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				// The handler gets the final URL, including any appended appli_id, after the
				// browser activity has been started.
				if (_handler != null) _handler.onSuccess(uri.toString());
			}

			@Override
			public void onFailure(Throwable _throwable) {
				if (_handler != null) _handler.onFailure(_throwable);
			}
		});
	}

	public void openExternalWebBrowserCore(Activity _activity, ValdelixNetworkHandler _handler) {
		openBrowser(_activity, false, _handler);
	}

	public void openWebBrowserWithAppliIdCore(Activity _activity, ValdelixNetworkHandler _handler) {
		openBrowser(_activity, true, _handler);
	}
}

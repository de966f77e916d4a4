/*
 * request merges the shared parameters with the caller's, and post form-encodes them and sends
 * them on a daemon thread, reading the whole reply as JSON. Results are posted back to the main
 * looper, so handlers run on the main thread. request then treats only an error_code equal to
 * NETWORK_ERROR_NA as success. Each call gets a new client instance, which holds only the SDK type
 * used for logging.
 */
package jp.valdelix.sdk.common.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * フォームPOSTを別スレッドで送り、JSONの応答をメインスレッドで返す.
 */
public class ValdelixHttpClient {
	private ValdelixConstsForSDK.SdkType sdkType;

	private ValdelixHttpClient(ValdelixConstsForSDK.SdkType _sdkType) {
		this.sdkType = _sdkType;
	}

	public static ValdelixHttpClient getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType _sdkType) {
		return new ValdelixHttpClient(_sdkType);
	}

	public void post(final String _url, final Map<String, String> _params, final ValdelixHttpJsonResponseHandler _handler) {
		LogUtils.debug("### " + sdkType.getTypeName() + " POST " + _url + " " + _params);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				JSONObject json = null;
				Throwable error = null;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> entry : _params.entrySet()) {
						// Pairs are joined with & in map iteration order, e.g. a=1&b=x+y; a null
						// value is sent as an empty one.
						if (body.length() > 0) body.append('&');
						String value = entry.getValue() == null ? "" : entry.getValue();
						body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new java.net.URL(_url).openConnection();
					connection.setConnectTimeout(ValdelixConstsForSDK.defaultConnectionTimeout);
					connection.setReadTimeout(ValdelixConstsForSDK.defaultSocketTimeout);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// getInputStream throws on HTTP error statuses, so those replies arrive as
					// failures.
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] bytes = new byte[4096];
					// Copies the reply in chunks of up to 4096 bytes until read reports end of
					// stream.
					for (int n; (n = in.read(bytes)) > 0; ) buffer.write(bytes, 0, n);
					in.close();
					json = new JSONObject(buffer.toString("UTF-8"));
				} catch (Exception e) {
					error = e;
				}
				// result is null whenever failure is set, because json is assigned only by the
				// last step of the try.
				final JSONObject result = json;
				final Throwable failure = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (failure == null) {
							_handler.onSuccess(result);
						} else {
							_handler.onFailure(failure, result);
						}
					}
				});
			}
		});
		// A daemon thread does not keep the JVM alive while a request is pending.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * APIへ共通パラメータ(_params で上書き可)付きでPOSTする. error_code が成功ならJSONを onSuccess に、
	 * それ以外は onFailure に渡す. _handler は null でもよい.
	 */
	public static void request(ValdelixApiUrl.URL _api, Map<String, String> _params, final ValdelixNetworkHandler _handler) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_code", _api.getApiCode());
		params.put("appli_id", ValdelixSettings.getAppliId());
		params.put("udid", ValdelixSettings.getUdid());
		params.put("user_id", ValdelixSettings.getUserId());
		params.put("country_code", ValdelixSettings.getCountryCode());
		params.put("sdk_version", ValdelixSettings.getSDKVersion());
		// Caller keys are applied last and override the shared ones; for example, appli_id from
		// the own-ad events replaces the settings value.
		params.putAll(_params);
		getValdelixHttpClientInstance(_api.getSDKType()).post(_api.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject jsonObj) {
				String errorCode = jsonObj.optString("error_code");
				// Without a handler the parsed reply is dropped.
				if (_handler == null) return;
				if (ValdelixErrors.NetworkErrorCode.NETWORK_ERROR_NA.equals(errorCode)) {
					_handler.onSuccess(jsonObj);
				} else {
					// Any other code becomes a ValdelixException whose message carries the code.
					_handler.onFailure(new ValdelixException("error_code " + errorCode));
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject jsonObj) {
				LogUtils.printStackTrace(error);
				// Transport and parse errors are logged, then passed on unchanged.
				if (_handler != null) _handler.onFailure(error);
			}
		});
	}
}

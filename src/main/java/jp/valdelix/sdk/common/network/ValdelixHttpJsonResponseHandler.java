/*
 * Callback pair for JSON responses; a failure hands over the error together with a JSON object.
 */
package jp.valdelix.sdk.common.network;

import org.json.JSONObject;

/**
 * JSONレスポンスを受け取るハンドラ. メインスレッドで呼ばれる.
 */
public abstract class ValdelixHttpJsonResponseHandler {
	protected abstract void onSuccess(JSONObject jsonObj);
	protected abstract void onFailure(Throwable error, JSONObject jsonObj);
}

/*
 * Result callback whose success value depends on the call: a JSON object, an Integer, a String or
 * a status object.
 */
package jp.valdelix.sdk.common.network;

/**
 * APIの結果を受け取るハンドラ. メインスレッドで呼ばれる.
 */
public interface ValdelixNetworkHandler {
	void onSuccess(Object _response);
	void onFailure(Throwable _throwable);
}

/*
 * Static entry points for recommend ads. They either forward to one shared core instance or start
 * the video screen with the listener registered under a fresh request code.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.content.Intent;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * レコメンド広告API群.
 */
public class RecommendNetwork {
	private static RecommendNetworkCore coreInstance = new RecommendNetworkCore();

	public static void makeNativeAdDataCache(ValdelixNetworkHandler _handler) {
		coreInstance.makeNativeAdDataCache(_handler);
	}

	/**
	 * 動画広告の画面を開く. リスナは新しいリクエストコードで登録し、画面の結果で外す.
	 */
	public static void openVideoActivty(Activity _activity, String _videoQuery, ValdelixWebViewListener2 _listener) {
		int requestCode = ValdelixWorks.getRequestCode();
		// The listener is registered before the activity starts, so the result for this request
		// code can find it.
		ValdelixCore.addWebViewListener2(requestCode, _listener);
		Intent intent = new Intent(_activity, ValdelixVideoViewActivity.class);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("videoQuery", _videoQuery);
		// The SDK type travels as its name string.
		intent.putExtra("sdktype", ValdelixConstsForSDK.SdkType.SDK_RECOMMEND.getTypeName());
		intent.putExtra("autoPlay", true);
		_activity.startActivityForResult(intent, requestCode);
	}
}

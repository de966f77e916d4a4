package jp.valdelix.sdk.common;

/**
 * 広告Viewのリスナー(アプリキー指定のAPI用)
 */
@SuppressWarnings("deprecation")
public interface ValdelixWebViewListener2 extends ValdelixWebViewListener {
	// 広告の読み込みが完了し、表示された
	void onLoaded(ValdelixListenerContainer container);
}

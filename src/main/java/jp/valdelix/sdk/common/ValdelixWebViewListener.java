package jp.valdelix.sdk.common;

/**
 * 広告Viewのリスナー(旧API)
 * @deprecated ValdelixWebViewListener2 以降を使用してください
 */
@Deprecated
public interface ValdelixWebViewListener {
	// 広告を開いた
	void onOpened(ValdelixListenerContainer container);

	// 広告を開けなかった
	void onFailedOpen(ValdelixListenerContainer container, int error, String errorDescription, Throwable cause);

	// 広告を閉じた
	void onClosed(ValdelixListenerContainer container);

	// エラーで閉じた
	void onClosedWithError(ValdelixListenerContainer container, int error, String errorDescription);
}

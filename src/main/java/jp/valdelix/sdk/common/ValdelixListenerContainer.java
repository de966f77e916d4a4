/*
 * Wraps an ad's listener together with its key, forwards open, load, close and failure events to
 * it, and marks the ad canceled once it closes or fails to open. The ValdelixWebViewListener2
 * constructor stores the same object in both fields, so it gets both the old-style callbacks and
 * onLoaded. The old-style constructor leaves webViewListener2 null, and OnLoaded then does
 * nothing.
 */
package jp.valdelix.sdk.common;

/**
 * 広告Viewのリスナーと、その広告のキーを保持する
 * 閉じた後、または開けなかった後はキャンセル扱いとし、以降のページ通知は届けない
 */
@SuppressWarnings("deprecation")
public class ValdelixListenerContainer {
	private String appKey;
	private ValdelixWebViewListener webViewListener;
	private ValdelixWebViewListener2 webViewListener2;
	private boolean canceled = false;

	public ValdelixListenerContainer(String appKey, String mediaKey, String adKey, ValdelixWebViewListener listener) {
		this.appKey = appKey;
		this.webViewListener = listener;
	}

	public ValdelixListenerContainer(String appKey, String mediaKey, String adKey, ValdelixWebViewListener2 listener) {
		this(appKey, mediaKey, adKey, (ValdelixWebViewListener) listener);
		this.webViewListener2 = listener;
	}

	public String getAppKey() {
		return appKey;
	}

	public ValdelixWebViewListener2 getwebViewListener2() {
		return webViewListener2;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void OnOpened() {
		if (webViewListener != null) webViewListener.onOpened(this);
	}

	public void OnFailedOpen(Throwable e) {
		canceled = true;
		// A throwable that is not a ValdelixException reports the unexpected-error code; a
		// ValdelixException reports its own code.
		int error = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
		if (e instanceof ValdelixException) {
			error = ((ValdelixException) e).getErrorCodeValue();
		}
		if (webViewListener != null) webViewListener.onFailedOpen(this, error, e.getMessage(), e);
	}

	public void OnClosed() {
		// Set before notifying, so a listener that checks isCanceled inside onClosed already sees
		// true.
		canceled = true;
		if (webViewListener != null) webViewListener.onClosed(this);
	}

	public void OnClosedWithError(int error, String errorDescription) {
		canceled = true;
		if (webViewListener != null) webViewListener.onClosedWithError(this, error, errorDescription);
	}

	// 読み込み完了はValdelixWebViewListener2にのみ通知する
	public void OnLoaded() {
		if (webViewListener2 != null) webViewListener2.onLoaded(this);
	}
}

package jp.valdelix.sdk.common;

/**
 * 動画広告の通知も受け取るリスナー
 */
public interface ValdelixWebViewListener3 extends ValdelixWebViewListener2 {
	// 再生中のエラー
	void onFailed(ValdelixListenerContainer container, int error, String errorDescription, Throwable cause);

	// 音声の使用開始
	void onSoundUseStarted(ValdelixListenerContainer container);

	// 音声の使用終了
	void onSoundUseFinished(ValdelixListenerContainer container);
}

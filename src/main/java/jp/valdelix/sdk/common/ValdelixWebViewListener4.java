package jp.valdelix.sdk.common;

/**
 * 動画の再生完了も受け取るリスナー
 */
public interface ValdelixWebViewListener4 extends ValdelixWebViewListener3 {
	// 動画を最後まで再生した
	void onMovieFinished(ValdelixListenerContainer container);
}

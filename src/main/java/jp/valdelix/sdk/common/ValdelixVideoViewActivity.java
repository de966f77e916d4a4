/*
 * Hosts a video ad view in its own activity and relays the view's events to the listener that
 * ValdelixCore holds under the request code passed in the launching intent. onCreate presets an OK
 * result, reads the query, SDK type and autoplay flag, then builds a listener, wraps it in a
 * container and hands both to the video view. Open, load, close and failure events are relayed
 * only when autoplay is set, while sound and movie-finished events are always relayed. Any close
 * or failure ends the activity, pausing closes the video, and finishing suppresses the exit
 * animation.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 動画表示用のActivity
 */
public class ValdelixVideoViewActivity extends Activity {
	/**
	 * Built only in onCreate once a video query is present, so it stays null when the activity
	 * finishes early; hence the null check in onPause.
	 */
	private ValdelixAdViewVideo video = null;
	/**
	 * Holds the preset result handed back to the caller; cleared in onDestroy.
	 */
	private Intent resultIntent = null;

	@Override
	protected void onPause() {
		LogUtils.debug("### VideoView activity: onPause");
		// Each pause closes the video view, and onResume does not rebuild it, so sending the
		// activity to the background ends playback rather than resuming it later.
		if (video != null) video.close();
		super.onPause();
	}

	@Override
	protected void onResume() {
		LogUtils.debug("### VideoView activity: onResume");
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 定義済みの結果Intentをセット
		resultIntent = new Intent();
		// The result is set before anything else so every exit path, including the early finish
		// for a missing query, returns RESULT_OK with ignoreClose set to true.
		Bundle extras = new Bundle();
		extras.putBoolean("ignoreClose", true);
		resultIntent.putExtras(extras);
		setResult(Activity.RESULT_OK, resultIntent);

		// インテント、ステータスの取得
		Intent intent = getIntent();
		// Missing extras fall back to request code 0 and autoplay false; the request code is the
		// key each callback below uses to look up the registered listener.
		final int requestCode = intent.getIntExtra("requestCode", 0);
		final String videoQuery = intent.getStringExtra("videoQuery");
		final String sdktype = intent.getStringExtra("sdktype");
		final boolean autoPlay = intent.getBooleanExtra("autoPlay", false);
		// Without a query no video view is built, and finishing here still delivers the preset
		// result.
		if (videoQuery == null) {
			finish();
			return;
		}

		// Each callback fetches the listener from ValdelixCore by request code at the moment it
		// fires rather than caching it, so whichever listener is registered then is the one
		// notified.
		ValdelixWebViewListener4 videoListener = new ValdelixWebViewListener4() {

			@Override
			public void onClosed(ValdelixListenerContainer container) {
				LogUtils.debug("### VideoView activity: closed");
				// Open, load, close and failure events reach the app listener only under autoplay;
				// otherwise they are dropped and only this activity reacts to them.
				if (autoPlay) {
					ValdelixWebViewListener2 listener = ValdelixCore.getWebViewListener2(requestCode);
					// The registered listener receives the callback only if it implements
					// ValdelixWebViewListener3.
					if ((listener != null) && (listener instanceof ValdelixWebViewListener3)) {
						((ValdelixWebViewListener3) listener).onClosed(container);
					}
				}
				// Closing ends the activity whether or not autoplay is set or a listener exists.
				finish();
			}

			@Override
			public void onClosedWithError(ValdelixListenerContainer container, int error, String errorDescription) {
				LogUtils.debug("### VideoView activity: closed by error");
				if (autoPlay) {
					ValdelixWebViewListener2 listener = ValdelixCore.getWebViewListener2(requestCode);
					if ((listener != null) && (listener instanceof ValdelixWebViewListener3)) {
						((ValdelixWebViewListener3) listener).onClosedWithError(container, error, errorDescription);
					}
				}
				finish();
			}

			@Override
			public void onFailedOpen(ValdelixListenerContainer container, int error, String errorDescription, Throwable cause) {
				LogUtils.debug("### VideoView activity: open failed");
				if (autoPlay) {
					ValdelixWebViewListener2 listener = ValdelixCore.getWebViewListener2(requestCode);
					if ((listener != null) && (listener instanceof ValdelixWebViewListener3)) {
						((ValdelixWebViewListener3) listener).onFailedOpen(container, error, errorDescription, cause);
					}
				}
				finish();
			}

			@Override
			public void onFailed(ValdelixListenerContainer container, int error, String errorDescription, Throwable cause) {
				if (autoPlay) {
					ValdelixWebViewListener2 listener = ValdelixCore.getWebViewListener2(requestCode);
					if ((listener != null) && (listener instanceof ValdelixWebViewListener3)) {
						((ValdelixWebViewListener3) listener).onFailed(container, error, errorDescription, cause);
					}
				}
				finish();
			}

			@Override
			public void onOpened(ValdelixListenerContainer container) {
				// Opening and loading are relayed but do not finish the activity, so it stays up
				// while the video plays.
				if (autoPlay) {
					ValdelixWebViewListener2 listener = ValdelixCore.getWebViewListener2(requestCode);
					if ((listener != null) && (listener instanceof ValdelixWebViewListener3)) {
						((ValdelixWebViewListener3) listener).onOpened(container);
					}
				}
			}

			@Override
			public void onLoaded(ValdelixListenerContainer container) {
				if (autoPlay) {
					ValdelixWebViewListener2 listener = ValdelixCore.getWebViewListener2(requestCode);
					if ((listener != null) && (listener instanceof ValdelixWebViewListener3)) {
						((ValdelixWebViewListener3) listener).onLoaded(container);
					}
				}
			}

			@Override
			public void onSoundUseStarted(ValdelixListenerContainer container) {
				// Sound-use events are forwarded whether or not autoplay is set.
				ValdelixWebViewListener2 listener = ValdelixCore.getWebViewListener2(requestCode);
				if ((listener != null) && (listener instanceof ValdelixWebViewListener3)) {
					((ValdelixWebViewListener3) listener).onSoundUseStarted(container);
				}
			}

			@Override
			public void onSoundUseFinished(ValdelixListenerContainer container) {
				ValdelixWebViewListener2 listener = ValdelixCore.getWebViewListener2(requestCode);
				if ((listener != null) && (listener instanceof ValdelixWebViewListener3)) {
					((ValdelixWebViewListener3) listener).onSoundUseFinished(container);
				}
			}

			@Override
			public void onMovieFinished(ValdelixListenerContainer container) {
				ValdelixWebViewListener2 listener = ValdelixCore.getWebViewListener2(requestCode);
				// onMovieFinished needs the listener to implement ValdelixWebViewListener4, not
				// just ValdelixWebViewListener3.
				if ((listener != null) && (listener instanceof ValdelixWebViewListener4)) {
					((ValdelixWebViewListener4) listener).onMovieFinished(container);
				}
			}
		};

		// The request code also serves as the container's string identifier; for example, request
		// code 7 gives "7".
		ValdelixListenerContainer listenerContainer = new ValdelixListenerContainer(String.valueOf(requestCode), null, null,
				videoListener);
		video = new ValdelixAdViewVideo(this, listenerContainer, Utils.getSdkType(sdktype), videoQuery, autoPlay);
		
		// 指定した色でバックグラウンドを塗る。透明の場合は0x00RRGGBB。
		this.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
	}

	// 表示後に呼ばれる
	@Override
	public void onStart() {
		LogUtils.debug("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0 onStart");
		super.onStart();
	}

	// アニメーション無し
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the zero resource IDs replace the default exit transition;
		// every finish in this class, including those from the listener callbacks, passes through
		// here.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		LogUtils.debug("### VideoView activity: onDestroy");
		// Dropping these references lets the view and the result intent be collected once the
		// activity is gone.
		video = null;
		resultIntent = null;
		super.onDestroy();
	}
}

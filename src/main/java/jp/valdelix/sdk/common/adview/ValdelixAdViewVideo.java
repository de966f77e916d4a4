/*
 * Plays a video ad full-screen by making a VideoView the activity's content, taking the URL from
 * the url= parameter of the query string. MediaPlayer callbacks drive it: preparation reports the
 * load and starts playback at once or on tap, while completion and errors stop it. The prepared,
 * playing and closed flags keep the sound notifications paired and stop close from reporting a
 * second time. onSoundUseStarted and onSoundUseFinished reach only ValdelixWebViewListener3 and
 * its subtypes.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.ValdelixWebViewListener4;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * 動画広告の再生View
 * videoQuery(デコード済みのクエリ)の url パラメータが示す動画を、Activityの全面で再生する
 */
public class ValdelixAdViewVideo implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private ValdelixListenerContainer container;
	private VideoView videoView;
	private boolean autoPlay;
	private boolean prepared = false;
	private boolean playing = false;
	private boolean closed = false;

	public ValdelixAdViewVideo(Activity activity, ValdelixListenerContainer container, SdkType sdkType, String videoQuery, boolean autoPlay) {
		this.container = container;
		this.autoPlay = autoPlay;
		String url = null;
		// The last url= pair wins, e.g. a=1&url=x&url=y yields y; the value is used as it stands,
		// with no decoding.
		for (String operator : videoQuery.split("&")) {
			if (operator.startsWith("url=")) {
				url = operator.substring(4);
			}
		}
		videoView = new VideoView(activity);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		activity.setContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LogUtils.debug("### video: " + url);
		videoView.setVideoURI(Uri.parse(url));
		// OnOpened fires once the view is set up, before the media is prepared.
		container.OnOpened();
	}

	private ValdelixWebViewListener3 getListener3() {
		ValdelixWebViewListener2 listener = container.getwebViewListener2();
		return (listener instanceof ValdelixWebViewListener3) ? (ValdelixWebViewListener3) listener : null;
	}

	private void play() {
		if (playing) return;
		videoView.start();
		playing = true;
		// Paired with onSoundUseFinished in stop, which fires only while playing is true.
		if (getListener3() != null) getListener3().onSoundUseStarted(container);
	}

	// 再生を止める。再生中なら音声の使用終了を通知する
	private void stop() {
		// Every stop sets closed, so a close after completion or an error returns early without a
		// second OnClosed.
		closed = true;
		videoView.stopPlayback();
		if (playing) {
			playing = false;
			if (getListener3() != null) getListener3().onSoundUseFinished(container);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		container.OnLoaded();
		if (autoPlay) {
			play();
		} else {
			// 自動再生しないときはタップで再生
			videoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play();
				}
			});
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
		ValdelixWebViewListener2 listener = container.getwebViewListener2();
		if (listener instanceof ValdelixWebViewListener4) {
			((ValdelixWebViewListener4) listener).onMovieFinished(container);
		}
		container.OnClosed();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		ValdelixException e = new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PLAY_VIDEO_ERROR);
		// Before preparation the error counts as a failed open; afterwards only
		// ValdelixWebViewListener3 hears of it, through onFailed.
		if (!prepared) {
			container.OnFailedOpen(e);
		} else if (getListener3() != null) {
			getListener3().onFailed(container, e.getErrorCodeValue(), e.getMessage(), e);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	// 閉じてリスナーに通知する
	public void close() {
		if (closed) return;
		stop();
		container.OnClosed();
	}
}

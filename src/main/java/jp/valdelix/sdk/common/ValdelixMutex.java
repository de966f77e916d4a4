/*
 * Polls a caller-supplied condition on the main looper every 100 ms until it passes or 30 seconds
 * have passed, then reports the outcome once through onFinish.
 */
package jp.valdelix.sdk.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * メインスレッドで check() が通るまで待つ.
 */
public class ValdelixMutex {
	private static final long CHECK_INTERVAL = 100L;	// ミリ秒
	private static final long TIMEOUT = 30000L;		// ミリ秒

	/**
	 * _lock が false ならすぐ onFinish(true). そうでなければ check() が通った時点で onFinish(true)、
	 * TIMEOUT を過ぎたら onFinish(false).
	 */
	public static void WaitFor(Boolean _lock, final ValdelixMutexCheckHandler _handler) {
		if (_lock == false) {
			_handler.onFinish(true);
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		// The deadline is on the uptime clock, which wall-clock changes do not move; the first
		// check runs 100 ms in, so check() runs about 300 times at most.
		final long limit = SystemClock.uptimeMillis() + TIMEOUT;
		handler.postDelayed(new Runnable() {
			public void run() {
				if (_handler.check()) {
					_handler.onFinish(true);
				} else if (SystemClock.uptimeMillis() >= limit) {
					_handler.onFinish(false);
				} else {
					handler.postDelayed(this, CHECK_INTERVAL);
				}
			}
		}, CHECK_INTERVAL);
	}
}

/*
 * Shared static stack of open ad views; each view's constructor pushes itself and closing removes
 * it.
 */
package jp.valdelix.sdk.common.adview;

import java.util.Stack;

/**
 * 表示中の広告Viewを開いた順に保持する
 */
public class ValdelixAdViewUtils {
	private static final Stack<ValdelixAdViewCore> adViewStack = new Stack<ValdelixAdViewCore>();

	public static Stack<ValdelixAdViewCore> getAllAdViewStack() {
		return adViewStack;
	}

	// 広告Viewを開いた順に前面へ出す(最後に開いたものが最前面)
	public static void bringAdViewToFront() {
		// The stack iterates from bottom to top, so the newest view ends up frontmost.
		for (ValdelixAdViewCore adView : adViewStack) {
			adView.bringAdViewToFront();
		}
	}
}

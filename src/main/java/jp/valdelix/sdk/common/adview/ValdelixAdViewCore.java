/*
 * Builds a WebView with JavaScript on and a hidden progress spinner inside a FrameLayout. The
 * frame is added to the given parent at rect's size and offset, or at full size when rect is null,
 * and the view is recorded on the shared stack in ValdelixAdViewUtils. The view stays invisible
 * until setLoadComplete(true) is followed by setNowVisibility. close and closeWithoutCallback both
 * take it off the stack, detach the frame and destroy the WebView; close then also notifies the
 * container.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewClient;

/**
 * 広告ページを表示するWebView
 * 親Viewの中に、WebViewとProgressBarを重ねた枠を置く。rectがnullなら全画面
 */
public class ValdelixAdViewCore extends WebView {
	private ValdelixListenerContainer container;
	private FrameLayout frame;
	private ProgressBar progressBar;
	private Rect rect;
	private boolean loadComplete = false;

	public ValdelixAdViewCore(Activity activity, ViewGroup parent, Rect rect, ValdelixListenerContainer container) {
		super(activity);
		this.container = container;
		this.rect = rect;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new ValdelixWebViewClient(activity, container));
		// 読み込みが終わるまでは見せない
		setVisibility(View.INVISIBLE);

		frame = new FrameLayout(activity);
		frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar = new ProgressBar(activity);
		progressBar.setVisibility(View.INVISIBLE);
		frame.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		ViewGroup.MarginLayoutParams params;
		if (rect == null) {
			params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			// A rect of (10, 20, 110, 70) gives a 100x50 frame placed 10 pixels from the left and
			// 20 from the top.
			params = new ViewGroup.MarginLayoutParams(rect.width(), rect.height());
			params.leftMargin = rect.left;
			params.topMargin = rect.top;
		}
		parent.addView(frame, params);
		// This registration is undone only by closeWithoutCallback, which close also calls.
		ValdelixAdViewUtils.getAllAdViewStack().add(this);
	}

	// 閉じてリスナーに通知する
	public void close() {
		closeWithoutCallback();
		if (container != null) {
			container.OnClosed();
		}
	}

	// 閉じる(通知なし)
	public void closeWithoutCallback() {
		ValdelixAdViewUtils.getAllAdViewStack().remove(this);
		ViewGroup parent = (ViewGroup) frame.getParent();
		if (parent != null) {
			parent.removeView(frame);
		}
		// destroy runs last, after the frame has been detached from its parent.
		destroy();
	}

	public void setLoadComplete(boolean loadComplete) {
		this.loadComplete = loadComplete;
	}

	public void setProgressBarVisible() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void setProgressBarInvisible() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	// 読み込み完了していれば表示する
	public void setNowVisibility() {
		setVisibility(loadComplete ? View.VISIBLE : View.INVISIBLE);
	}

	// 広告枠ごと表示・非表示を切り替える
	public void setAdVisible(boolean isVisible) {
		frame.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	public void bringAdViewToFront() {
		frame.bringToFront();
	}

	public boolean isFullScreen() {
		return rect == null;
	}
}

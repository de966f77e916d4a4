/*
 * Opens a full-screen ad view by passing the activity's content view as parent and a null rect to
 * ValdelixAdViewCore.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * 全画面のインタースティシャル広告View(読み込み完了時は常に最前面に出る)
 */
public class ValdelixAdViewInterstitial extends ValdelixAdViewCore {
	public ValdelixAdViewInterstitial(Activity activity, ValdelixListenerContainer container) {
		super(activity, (ViewGroup) activity.findViewById(android.R.id.content), null, container);
	}
}

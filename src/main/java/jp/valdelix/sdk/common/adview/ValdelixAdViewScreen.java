/*
 * Full-screen ad view: it attaches to the activity's content view with a null rect, so the frame
 * fills it.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * 全画面の広告View
 */
public class ValdelixAdViewScreen extends ValdelixAdViewCore {
	public ValdelixAdViewScreen(Activity activity, ValdelixListenerContainer container) {
		super(activity, (ViewGroup) activity.findViewById(android.R.id.content), null, container);
	}
}

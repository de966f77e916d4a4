/*
 * Opens the SDK's reward ad screen twice under Robolectric, after AdsExample.run has initialized
 * the SDK. openScreen fakes each page load on the view's WebViewClient, and run then passes link
 * URLs to shouldOverrideUrlLoading as a tap would. The first screen is closed at once. The second
 * starts the video activity for result: its player callbacks are fired by hand, and its result
 * goes back to the game's activity before that screen is closed too.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewListener4;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.reward.RewardNetwork;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The ad views, after the SDK has been initialized against the ad server stand-in: a reward ad screen opened and
 * closed through its page, then a video ad started from a page's movie link. Robolectric's WebView renders
 * nothing, so the example plays the renderer: it reports the page load to the view's client and hands it the
 * page's links, as a tap would.
 */
public class AdViewsExample {
	public static void run(Activity activity) {
		// One listener serves both screens; each method only prints its callback, with the error
		// code and text where given.
		ValdelixWebViewListener4 listener = new ValdelixWebViewListener4() {
			public void onOpened(ValdelixListenerContainer c) { System.out.println("  listener: opened"); }
			public void onLoaded(ValdelixListenerContainer c) { System.out.println("  listener: loaded"); }
			public void onClosed(ValdelixListenerContainer c) { System.out.println("  listener: closed"); }
			public void onClosedWithError(ValdelixListenerContainer c, int e, String d) { System.out.println("  listener: closed with error " + e + " " + d); }
			public void onFailedOpen(ValdelixListenerContainer c, int e, String d, Throwable t) { System.out.println("  listener: failed open " + e + " " + d); }
			public void onFailed(ValdelixListenerContainer c, int e, String d, Throwable t) { System.out.println("  listener: failed " + e + " " + d); }
			public void onSoundUseStarted(ValdelixListenerContainer c) { System.out.println("  listener: sound use started"); }
			public void onSoundUseFinished(ValdelixListenerContainer c) { System.out.println("  listener: sound use finished"); }
			public void onMovieFinished(ValdelixListenerContainer c) { System.out.println("  listener: movie finished"); }
		};

		System.out.println("RewardNetwork.openAdScreen:");
		ValdelixAdViewCore screen = openScreen(activity, listener);
		System.out.println("  page link: close");
		shadowOf(screen).getWebViewClient().shouldOverrideUrlLoading(screen, "valdelix://ext-app:80/close");

		System.out.println("RewardNetwork.openAdScreen, then the page's movie link:");
		screen = openScreen(activity, listener);
		shadowOf(screen).getWebViewClient().shouldOverrideUrlLoading(screen, "valdelix://ext-app:80/movie?url=" + Uri.encode("http://127.0.0.1/ad.mp4"));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("  started " + started.intent.getComponent().getShortClassName() + " for request code " + started.requestCode);
		ValdelixVideoViewActivity video = Robolectric.buildActivity(ValdelixVideoViewActivity.class, started.intent).setup().get();
		// Relies on the VideoView being the content view's first child; any other view there ends
		// in a ClassCastException.
		VideoView player = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("  playing " + shadowOf(player).getVideoURIString());
		// Robolectric's VideoView plays nothing, so prepared and then completion are fired by
		// hand, in a player's order; both get null, so the listeners must not use their
		// MediaPlayer argument.
		shadowOf(player).getOnPreparedListener().onPrepared(null);
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		System.out.println("  video activity finishing: " + video.isFinishing() + ", its result going back to the game's activity");
		// receiveResult delivers the video activity's result code and data to the game activity
		// under the request code matching started.intent, as a real return would.
		shadowOf(activity).receiveResult(started.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
		System.out.println("  listener still registered: " + (ValdelixCore.getWebViewListener2(started.requestCode) != null));
		System.out.println("  page link: close");
		shadowOf(screen).getWebViewClient().shouldOverrideUrlLoading(screen, "valdelix://ext-app:80/close");
	}

	/**
	 * Takes the top of getAllAdViewStack, so openAdScreen must have pushed the new view there. The
	 * view's last loaded URL is then reported to its client as a started and then finished page,
	 * the order a real load gives.
	 */
	private static ValdelixAdViewCore openScreen(Activity activity, ValdelixWebViewListener4 listener) {
		RewardNetwork.openAdScreen(activity, "example-app-key", "example-ad-key", listener);
		ValdelixAdViewCore screen = ValdelixAdViewUtils.getAllAdViewStack().peek();
		String url = shadowOf(screen).getLastLoadedUrl();
		System.out.println("  loading " + url);
		WebViewClient client = shadowOf(screen).getWebViewClient();
		client.onPageStarted(screen, url, null);
		client.onPageFinished(screen, url);
		return screen;
	}
}

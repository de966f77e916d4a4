package jp.valdelix.sdk.common.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import jp.valdelix.sdk.AdServerTestBase;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.ValdelixWebViewListener4;
import jp.valdelix.sdk.reward.RewardNetwork;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

public class AdViewsTest extends AdServerTestBase {
	private Activity activity;
	/**
	 * Callback names in arrival order; error callbacks add their code, and failedOpen adds its
	 * description too.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final ValdelixWebViewListener4 listener = new ValdelixWebViewListener4() {
		public void onOpened(ValdelixListenerContainer c) { heard.add("opened"); }
		public void onLoaded(ValdelixListenerContainer c) { heard.add("loaded"); }
		public void onClosed(ValdelixListenerContainer c) { heard.add("closed"); }
		public void onClosedWithError(ValdelixListenerContainer c, int e, String d) { heard.add("closedWithError " + e); }
		public void onFailedOpen(ValdelixListenerContainer c, int e, String d, Throwable t) { heard.add("failedOpen " + e + " " + d); }
		public void onFailed(ValdelixListenerContainer c, int e, String d, Throwable t) { heard.add("failed " + e); }
		public void onSoundUseStarted(ValdelixListenerContainer c) { heard.add("soundStarted"); }
		public void onSoundUseFinished(ValdelixListenerContainer c) { heard.add("soundFinished"); }
		public void onMovieFinished(ValdelixListenerContainer c) { heard.add("movieFinished"); }
	};

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		// Initialization must succeed, yielding the udid string, before any ad view opens.
		assertTrue(initialize("app1") instanceof String);
	}

	// Robolectric's WebView renders nothing: the test plays the renderer and reports the page load to the view's client.
	private void loadPage(WebView view, boolean fail) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		String url = shadowOf(view).getLastLoadedUrl();
		// Follows a real load's order: started, then an error if any, then finished.
		client.onPageStarted(view, url, null);
		if (fail) client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host lookup failed", url);
		client.onPageFinished(view, url);
	}

	// A reward ad screen, opened and its page loaded.
	private ValdelixAdViewCore openScreen() {
		RewardNetwork.openAdScreen(activity, "appKey1", "adKey1", listener);
		// The view opened most recently is on top of the stack.
		ValdelixAdViewCore view = ValdelixAdViewUtils.getAllAdViewStack().peek();
		loadPage(view, false);
		return view;
	}

	// A page's link, handed to the view's client as a tap would.
	private void follow(ValdelixAdViewCore view, String link) {
		// True means the client handled the link itself instead of letting the WebView navigate.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
	}

	@Test
	public void screenOpensAndClosesThroughItsPage() {
		ValdelixAdViewCore view = openScreen();
		assertTrue(view instanceof ValdelixAdViewScreen);
		String url = shadowOf(view).getLastLoadedUrl();
		// The screen's first page is the reward index on the server, carrying appli_id, udid and
		// both keys.
		assertTrue(url, url.startsWith(server.getURL() + "/reward/app/index.php?appli_id=app1&udid=") && url.contains("ad_key=adKey1&app_key=appKey1"));
		assertTrue(view.isShown());
		// The close link hides the view and fires closed after opened and loaded.
		follow(view, "valdelix://ext-app:80/close");
		assertFalse(view.isShown());
		assertEquals(Arrays.asList("opened", "loaded", "closed"), heard);
	}

	@Test
	public void areaIsShownHiddenAndClosed() {
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		RewardNetwork.openAdArea(activity, root, "appKey1", new Rect(10, 20, 110, 70), "adKey1", listener);
		ValdelixAdViewCore view = ValdelixAdViewUtils.getAllAdViewStack().peek();
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((View) view.getParent()).getLayoutParams();
		// The Rect (10, 20, 110, 70) becomes a left margin of 10 and a top margin of 20, with
		// width 110 - 10 = 100 and height 70 - 20 = 50.
		assertEquals(Arrays.asList(10, 20, 100, 50), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		// An area stays hidden until its page has finished loading.
		assertFalse(view.isShown());
		loadPage(view, false);
		assertTrue(view.isShown());
		RewardNetwork.setAdAreaVisible(activity, root, false);
		assertFalse(view.isShown());
		RewardNetwork.setAdAreaVisible(activity, root, true);
		assertTrue(view.isShown());
		RewardNetwork.closeAdArea(activity, root);
		// Closing removes the area's container from root and fires closed.
		assertEquals(0, root.getChildCount());
		assertEquals(Arrays.asList("opened", "loaded", "closed"), heard);
	}

	@Test
	public void sendLinkPostsItsBeaconThenLoadsTheUrl() {
		ValdelixAdViewCore view = openScreen();
		follow(view, "valdelix://ext-app:80/send?url=http://127.0.0.1/store&suburl=" + server.getURL()
				+ "/analysis/click/regist.php&ad_id_from=3&ad_id_to=4&impression_id=9&creative_id=7");
		// The send link posts a beacon to suburl with the remaining parameters; here it is found
		// by impression_id 9 and carries creative_id 7.
		assertEquals("7", received("/analysis/click/regist.php", "impression_id", "9", 1).get(0).get("creative_id"));
		// The view then loads url with ad_id_from and ad_id_to appended as a query; more may
		// follow, so only the prefix is checked.
		String target = "http://127.0.0.1/store?ad_id_from=3&ad_id_to=4&";
		// The load comes after the beacon and is not immediate, so the test polls under the same
		// 600-round bound.
		for (int i = 0; i < 600 && !shadowOf(view).getLastLoadedUrl().startsWith(target); i++) idle();
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(target));
	}

	@Test
	public void launchLinkStartsTheInstalledAppAndStoreLinkOpensTheStore() {
		// The test's own package is installed, so launch_class in default_package is started.
		follow(openScreen(), "valdelix://ext-app:80/x?default_package=" + activity.getPackageName() + "&launch_class=Main");
		assertEquals(new ComponentName(activity.getPackageName(), "Main"), shadowOf(activity).getNextStartedActivity().getComponent());
		// game.other is not installed here, so the encoded market URI in the path is opened
		// instead.
		follow(openScreen(), "valdelix://ext-app:80/" + Uri.encode("market://details?id=game.other") + "?default_package=game.other&launch_class=Main");
		assertEquals("market://details?id=game.other", shadowOf(activity).getNextStartedActivity().getDataString());
		// Each link also closes its screen, giving two full opened, loaded, closed runs.
		assertEquals(Arrays.asList("opened", "loaded", "closed", "opened", "loaded", "closed"), heard);
	}

	@Test
	public void movieLinkPlaysTheVideoAndReportsToItsListener() {
		ValdelixAdViewCore view = openScreen();
		// Cleared so the list holds only callbacks that follow the movie link, which again begin
		// with opened and loaded.
		heard.clear();
		follow(view, "valdelix://ext-app:80/movie?url=" + Uri.encode("http://127.0.0.1/ad.mp4"));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Robolectric only records startActivityForResult, so the recorded intent is replayed into
		// a real ValdelixVideoViewActivity.
		ValdelixVideoViewActivity video = Robolectric.buildActivity(ValdelixVideoViewActivity.class, started.intent).setup().get();
		// The VideoView is the first child of the content view.
		VideoView player = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1/ad.mp4", shadowOf(player).getVideoURIString());
		// Preparing and then completing playback fires the sound and movie callbacks and finishes
		// the activity.
		shadowOf(player).getOnPreparedListener().onPrepared(null);
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
		List<String> events = Arrays.asList("opened", "loaded", "soundStarted", "soundFinished", "movieFinished", "closed");
		assertEquals(events, heard);
		// The video activity's result carries ignoreClose: no second closed.
		ValdelixNetwork.handleActivityResult(started.requestCode, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
		assertEquals(events, heard);
		// Handling the result drops the listener stored under its request code.
		assertNull(ValdelixCore.getWebViewListener2(started.requestCode));
	}

	@Test
	public void failedPageLoadIsReportedAsFailedOpen() {
		RewardNetwork.openAdScreen(activity, "appKey1", "adKey1", listener);
		ValdelixAdViewCore view = ValdelixAdViewUtils.getAllAdViewStack().peek();
		loadPage(view, true);
		// A failed first load reports failedOpen with code 1000 and the error's description, and
		// neither opened nor loaded.
		assertEquals(Arrays.asList("failedOpen 1000 host lookup failed"), heard);
		// The view leaves the stack, and its container is detached from its parent.
		assertFalse(ValdelixAdViewUtils.getAllAdViewStack().contains(view));
		assertNull(((View) view.getParent()).getParent());
		// A client whose page failed does not report its next, sound page as failed too.
		heard.clear();
		WebView page = new WebView(activity);
		// A fresh client on a plain WebView, used to check a failed load followed by a good one on
		// the same client.
		page.setWebViewClient(new ValdelixWebViewClient(activity, new ValdelixListenerContainer(null, null, "adKey1", listener)));
		page.loadUrl(server.getURL() + "/a");
		loadPage(page, true);
		page.loadUrl(server.getURL() + "/b");
		loadPage(page, false);
		// Only the first failure is heard; the good second load adds nothing, not even loaded.
		assertEquals(Arrays.asList("failedOpen 1000 host lookup failed"), heard);
	}

	@Test
	public void changeDestLinkLoadsItsPageInTheView() {
		ValdelixAdViewCore view = openScreen();
		String page = server.getURL() + "/reward/app/index.php?appli_id=app1&country_code=JP";
		// A link ending in #changeDest loads its decoded path in the same view.
		follow(view, "valdelix://ext-app:80/" + Uri.encode(page) + "#changeDest");
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
	}
}

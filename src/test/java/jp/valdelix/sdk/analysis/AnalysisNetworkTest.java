/*
 * Tests that AnalysisNetwork's calls reach the server with the expected fields, and that its
 * browser helpers start a VIEW activity on the URL they report. request takes the handler's next
 * result, whose request object holds the path and the posted fields, and joins them with spaces so
 * a whole request compares as one string.
 */
package jp.valdelix.sdk.analysis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import jp.valdelix.sdk.AdServerTestBase;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AnalysisNetworkTest extends AdServerTestBase {

	private String request(String... fields) throws Exception {
		// Expects the next result to be a JSONObject that echoes the request; a Throwable would
		// fail the cast.
		JSONObject request = ((JSONObject) await()).getJSONObject("request");
		StringBuilder text = new StringBuilder(request.getString("path"));
		for (String field : fields) text.append(' ').append(request.getString(field));
		return text.toString();
	}

	@Test
	public void reachPointAndOwnAdShowAndTouchReachTheServerWithTheirFields() throws Exception {
		initialize("app1");
		AnalysisNetwork.postReachPointData("stage3", handler);
		// A reach point is posted with action_type 3; the show and touch calls below use 4 and 5
		// on the click path.
		assertEquals("/analysis/regist.php 3 stage3 app1", request("action_type", "reach_point", "appli_id"));
		AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, "own1", 5, "usc", 6, "adsc", Arrays.asList("e1", "e2"), Arrays.asList("p"),
				Arrays.asList("c"), Arrays.asList("d"), handler);
		// List arguments arrive comma-joined, as e1,e2 shows, and SDK_RECOMMEND is sent as
		// RecommendNetwork.
		assertEquals("/analysis/click/regist.php 4 RecommendNetwork own1 5 usc 6 adsc e1,e2 p c d",
				request("action_type", "sdk_type", "appli_id", "user_sc_id", "appli_sc", "ad_sc_id", "ad_sc", "event", "pos", "count_label", "duration_label"));
		AnalysisNetwork.touchOwnAd(SdkType.SDK_RECOMMEND, "own1", 5, "usc", 6, "adsc", 7, "tap", 8, "banner", 9, handler);
		assertEquals("/analysis/click/regist.php 5 7 tap 8 banner 9",
				request("action_type", "touch_sc", "touch_type", "content_sc_id", "content_type", "content_num"));
	}

	@Test
	public void theBrowserOpensOnTheServersUrl() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AnalysisNetwork.openExternalWebBrowser(activity, "app1", ENV, handler);
		String url = (String) await();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getDataString());
		// The opened URL is the server's /sync page followed by a query string.
		assertEquals(server.getURL() + "/sync", url.substring(0, url.indexOf('?')));
		AnalysisNetwork.openWebBrowserWithAppliId(activity, "app2", ENV, handler);
		// The second helper appends appli_id to the same URL, so the expected value is the first
		// URL plus &appli_id=app2.
		assertEquals(url + "&appli_id=app2", await());
		assertEquals(url + "&appli_id=app2", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}

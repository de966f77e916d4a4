/*
 * Tests ValdelixNetwork's initialization and what depends on it: the order of setting and login
 * requests, the udid given to the handler, failure reporting, error 1010 for calls made before
 * initialization, user and boot analytics posts, and how listeners for the video activity are
 * stored by request code and dropped. Server requests are read from the server's recorded list,
 * and analytics posts are matched by action_type.
 */
package jp.valdelix.sdk.valdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.sylerex.dev.lib.PjlvUnityActivity;
import jp.valdelix.sdk.AdServerTestBase;
import jp.valdelix.sdk.analysis.AnalysisNetworkConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetwork;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ValdelixNetworkTest extends AdServerTestBase {
	private static final String SETTING = "/app/setting/index.php", LOGIN_RECOMMEND = "/ad/auth/login.php",
			LOGIN_REWARD = "/reward/auth/login.php", AN1 = "/analysis/regist.php";

	@Test
	public void initializeHandsOnTheUdidAndASecondCallWaitsForTheFirst() {
		ValdelixNetwork.initialize(RuntimeEnvironment.getApplication(), "app1", ENV, handler);
		// The second call starts before the first has finished.
		ValdelixNetwork.initialize(RuntimeEnvironment.getApplication(), "app1", ENV, handler);
		String udid = ValdelixNetwork.getUdid();
		// Both callers receive the same udid, which is also the one sent to the settings endpoint.
		assertEquals(Arrays.asList(udid, udid), Arrays.asList(await(), await()));
		assertEquals(udid, server.received(SETTING).get(0).get("udid"));
		List<String> steps = new ArrayList<>();
		// Keeps only the three initialization endpoints, in the order they were received.
		for (String path : server.received.stream().map(f -> f.get("path")).toArray(String[]::new))
			if (Arrays.asList(SETTING, LOGIN_RECOMMEND, LOGIN_REWARD).contains(path)) steps.add(path);
		// The setting, recommend-login, reward-login run appears twice without interleaving, so
		// the second call's requests start only after the first's.
		assertEquals(Arrays.asList(SETTING, LOGIN_RECOMMEND, LOGIN_REWARD, SETTING, LOGIN_RECOMMEND, LOGIN_REWARD), steps);
		// Afterwards both the SDK's init flag and the reward init flag are stored as 1.
		assertEquals("1", Utils.getSharedPreferenceDataString(ValdelixConstsForSDK.SdkType.SDK_VALDELIX, ValdelixConstsForSDK.getSharedPrefKeyInitFlg()));
		assertEquals("1", RewardNetwork.getInitializeFlg());
	}

	@Test
	public void aFailureIsReportedWithItsStepsPrefixAndInitializeCanRunAgain() {
		// An empty appli id fails, and the message holds the Valdelix: prefix and the error code.
		assertEquals("Valdelix: error_code 202400001", ((Throwable) initialize("")).getMessage());
		// The failure leaves initialization able to run again, and this time it yields the udid.
		assertEquals(ValdelixNetwork.getUdid(), initialize("app1"));
	}

	@Test
	public void callsBeforeInitializeFailWith1010() {
		RewardNetwork.getAdStatus(handler);
		// This test never initializes, and startServer cleared the initialized flag.
		assertEquals(1010, ((ValdelixException) await()).getErrorCodeValue());
	}

	@Test
	public void setUserIdPostsTheUser() {
		initialize("app1");
		ValdelixNetwork.setUserId("u42");
		// The user id is posted with action_type 14.
		assertEquals("u42", received(AN1, "action_type", "14", 1).get(0).get("user_id"));
	}

	@Test
	public void firstBootIsPostedOnceAndDauOncePerDay() {
		initialize("app1");
		// Waits until initialization has stored both the registration date and the first-boot
		// marker, so the resumes below start from a device that has already booted.
		for (int i = 0; i < 600 && (Utils.getSharedPreferenceDataString(AnalysisNetworkConsts.sdkType, AnalysisNetworkConsts.getSharedPrefKeyRegistDate()) == null
				|| Utils.getSharedPreferenceDataString(AnalysisNetworkConsts.sdkType, AnalysisNetworkConsts.getSharedPrefKeyFirstBoot()) == null); i++) idle();
		ValdelixNetwork.resume();
		// Backdating the stored date to 20000101 makes the next resume fall on a new day.
		Utils.getSharedPreferences(AnalysisNetworkConsts.sdkType).edit().putString(AnalysisNetworkConsts.getSharedPrefKeyRegistDate(), "20000101").commit();
		ValdelixNetwork.resume();
		// Three ad data requests, one for initialize and one for each resume, show all three were
		// processed; the idles then let their posts arrive.
		received("/ad/external/app/allAdDataForDisplay.php", "appli_id", "app1", 3);
		for (int i = 0; i < 20; i++) idle();
		// action_type 1 is posted once and action_type 2 twice, at initialization and after the
		// backdated resume, but not on the same-day resume.
		assertEquals(1, received(AN1, "action_type", "1", 1).size());
		assertEquals(2, received(AN1, "action_type", "2", 2).size());
	}

	@Test
	public void theVideoListenerHearsClosedOnlyWithoutIgnoreCloseAndIsThenDropped() {
		Activity activity = Robolectric.buildActivity(PjlvUnityActivity.class).setup().get();
		List<String> heard = new ArrayList<>();
		// A dynamic proxy implements every listener method by recording its name, so any callback
		// shows up in heard.
		ValdelixWebViewListener3 listener = (ValdelixWebViewListener3) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ValdelixWebViewListener3.class}, (proxy, method, args) -> {
					heard.add(method.getName());
					return null;
				});
		RecommendNetwork.openVideoActivty(activity, "v=1", listener);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent intent = started.intent;
		assertEquals(ValdelixVideoViewActivity.class.getName(), intent.getComponent().getClassName());
		// The video intent carries the request code, the query, the SDK type name and autoPlay set
		// to true.
		assertEquals(started.requestCode + " v=1 RecommendNetwork true", intent.getIntExtra("requestCode", -1) + " "
				+ intent.getStringExtra("videoQuery") + " " + intent.getStringExtra("sdktype") + " " + intent.getBooleanExtra("autoPlay", false));
		// The listener is kept under the request code until the result is handled.
		assertSame(listener, ValdelixCore.getWebViewListener2(started.requestCode));
		// With ignoreClose set, the listener is dropped without hearing onClosed.
		ValdelixNetwork.handleActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("ignoreClose", true));
		assertNull(ValdelixCore.getWebViewListener2(started.requestCode));
		RecommendNetwork.openVideoActivty(activity, "v=2", listener);
		// Closed with Back: the game's activity hands its result on.
		ShadowActivity.IntentForResult back = shadowOf(activity).getNextStartedActivityForResult();
		// RESULT_CANCELED with no data carries no ignoreClose, so onClosed is heard, only once in
		// all because the first result was ignored.
		shadowOf(activity).receiveResult(back.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("onClosed"), heard);
		assertNull(ValdelixCore.getWebViewListener2(back.requestCode));
	}
}

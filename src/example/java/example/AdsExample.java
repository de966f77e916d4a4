/*
 * Starts the AdServerStandIn server, points the PRODUCTION environment at it, and calls the SDK's
 * analysis and reward methods one after another, printing each outcome. Every asynchronous call
 * reports to the shared handler, which appends to results; await then idles the main looper until
 * an entry arrives and formats the oldest. The server is not stopped, and the environment keeps
 * its new URL after run returns.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adserver.AdServerStandIn;
import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.reward.RewardNetwork;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

/**
 * The ad SDK core against the ad-server stand-in (started here on 127.0.0.1, and left running for the ad views
 * that follow): the Environment setting is pointed at it, ValdelixNetwork.initialize runs, then each analysis and
 * reward call, printing what comes back.
 */
public class AdsExample {
	/**
	 * Filled by the handler on whichever thread calls it; await takes entries from the front, so a
	 * call answered twice leaves an extra entry that the next await reads.
	 */
	private static final List<Object> results = new ArrayList<>();
	private static final ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
		public void onSuccess(Object response) { results.add(response); }
		public void onFailure(Throwable throwable) { results.add(throwable); }
	};

	// Idles the main looper (bounded) until the handler is told something, and says what.
	private static String await() {
		// At most 600 rounds, each sleeping 10 ms of real time and advancing the main looper by
		// 100 ms. A silent call therefore gives up after about 6 s of wall time and 60 s of looper
		// time, and returns "(nothing)".
		for (int i = 0; i < 600 && results.isEmpty(); i++) idle();
		if (results.isEmpty()) return "(nothing)";
		Object result = results.remove(0);
		// ValdelixException is tested before the plain Throwable case so that its error code is
		// printed along with the message.
		if (result instanceof ValdelixException) return "failure " + ((ValdelixException) result).getErrorCodeValue() + " \"" + ((Throwable) result).getMessage() + "\"";
		if (result instanceof Throwable) return "failure \"" + ((Throwable) result).getMessage() + "\"";
		if (result instanceof RewardNetwork.RewordDisplayStatus) {
			RewardNetwork.RewordDisplayStatus status = (RewardNetwork.RewordDisplayStatus) result;
			return "banner status " + status.getBannerStatus() + ", expire " + status.getExpireTime() + ", all install flg " + status.getAllInstallFlg();
		}
		return String.valueOf(result);
	}

	private static void idle() {
		try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String lastStarted(Activity activity) {
		Intent last = null;
		// Drains every activity started since the last drain and keeps the last one, so each print
		// shows only what the call just before it started, or "(none)".
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) last = intent;
		return last == null ? "(none)" : last.getAction() + " " + last.getDataString();
	}

	public static void run(Activity activity) {
		AdServerStandIn server;
		try {
			server = new AdServerStandIn();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// env refers to the PRODUCTION object itself, so setURL changes it for every later use in
		// the run, not a copy.
		ValdelixConsts.Environment env = ValdelixConsts.Environment.PRODUCTION;
		env.setURL(server.getURL());
		System.out.println("Ad server stand-in at " + env.getURL());

		RewardNetwork.getAdStatus(handler);
		System.out.println("RewardNetwork.getAdStatus before initialize: " + await());
		// An empty appli id is tried first, to print how initialize answers it, before the call
		// with the real id.
		ValdelixNetwork.initialize(activity, "", env, handler);
		System.out.println("ValdelixNetwork.initialize(appli id \"\"): " + await());
		ValdelixNetwork.initialize(activity, "example-app", env, handler);
		System.out.println("ValdelixNetwork.initialize: UDID " + await() + " (getUdid: " + ValdelixNetwork.getUdid() + ")");

		ValdelixNetwork.setUserId("player-1");
		// setUserId takes no handler, so this polls what the server has received, for at most 600
		// idle rounds, until a form has action_type "14". The first such form is printed, or null
		// if none came.
		for (int i = 0; i < 600 && server.received.stream().noneMatch(f -> "14".equals(f.get("action_type"))); i++) idle();
		System.out.println("ValdelixNetwork.setUserId(player-1): the server got "
				+ server.received.stream().filter(f -> "14".equals(f.get("action_type"))).findFirst().orElse(null));

		AnalysisNetwork.postReachPointData("tutorial-clear", handler);
		System.out.println("AnalysisNetwork.postReachPointData: " + await());
		AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, "own-app", 1, "title", 2, "banner", Arrays.asList("show"), Arrays.asList("top"),
				Arrays.asList("count"), Arrays.asList("duration"), handler);
		System.out.println("AnalysisNetwork.showOwnAd: " + await());
		AnalysisNetwork.touchOwnAd(SdkType.SDK_RECOMMEND, "own-app", 1, "title", 2, "banner", 3, "tap", 4, "icon", 1, handler);
		System.out.println("AnalysisNetwork.touchOwnAd: " + await());
		AnalysisNetwork.openExternalWebBrowser(activity, "example-app", env, handler);
		System.out.println("AnalysisNetwork.openExternalWebBrowser: " + await() + ", started " + lastStarted(activity));
		AnalysisNetwork.openWebBrowserWithAppliId(activity, "example-app", env, handler);
		System.out.println("AnalysisNetwork.openWebBrowserWithAppliId: " + await() + ", started " + lastStarted(activity));

		System.out.println("RewardNetwork.getInitializeFlg: " + RewardNetwork.getInitializeFlg());
		RewardNetwork.getAllInstallFlg(handler);
		System.out.println("RewardNetwork.getAllInstallFlg: " + await());
		// Two passes, each followed by the request counts. The counts show whether the second
		// getRewordDisplayStatus and getAdStatus reached the server again or were answered without
		// a request.
		for (int i = 0; i < 2; i++) {
			RewardNetwork.getRewordDisplayStatus(handler);
			System.out.println("RewardNetwork.getRewordDisplayStatus: " + await());
			RewardNetwork.getAdStatus(handler);
			System.out.println("RewardNetwork.getAdStatus: " + await());
			System.out.println("  requests so far: banner detail " + server.received("/reward/banner/detail.php").size()
					+ ", display info " + server.received("/reward/app/preInfoForDisplay.php").size());
		}
		// After clearAdStatusCache, the banner detail count shows whether the next status call
		// went back to the server.
		RewardNetwork.clearAdStatusCache();
		RewardNetwork.getRewordDisplayStatus(handler);
		System.out.println("RewardNetwork.clearAdStatusCache, then getRewordDisplayStatus: " + await()
				+ " (banner detail requests: " + server.received("/reward/banner/detail.php").size() + ")");
	}
}

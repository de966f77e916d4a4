/*
 * Robolectric tests for PjlvUnityActivity. Launching or re-launching it with a VIEW intent
 * forwards the URL as a MessageReceiver.LaunchFromUrl message, and other tests cover launchURL's
 * Custom Tab and SetRestartAlarm. Each test builds the activity through launch and idles the main
 * looper where posted work must finish before it asserts. installCustomTabsBrowser registers
 * package-manager and bind answers so the Custom Tabs service binding can succeed; without it, no
 * connection is bound.
 */
package jp.sylerex.dev.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PjlvUnityActivityTest {
	/**
	 * A link on the app's own scheme: tests expect it to be kept for getAdjustSchemeURLAndClear
	 * and written as deeplink_url, while https links are not written there.
	 */
	static final String ADJUST_LINK = "jp.obririx.loveplusevery.adjust://open?campaign=spring";
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearUnity() {
		// sent is static and outlives each test, so it is emptied first; otherwise messages from
		// earlier tests would break the list equality checks.
		UnityPlayer.sent.clear();
	}

	static ActivityController<PjlvUnityActivity> launch(Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so onCreate's URL handling
		// and service binding have run by the time it returns.
		return Robolectric.buildActivity(PjlvUnityActivity.class, intent).setup();
	}

	static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/** A browser that answers the Custom Tabs connection, as a device with one would have it. */
	void installCustomTabsBrowser(String packageName) {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = packageName;
		// Answers a VIEW query for an http URI with this browser package.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)), browser);
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = packageName;
		Intent connect = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(connect, service);
		// Binding the connection intent yields this component and binder, so the binding shows up
		// in getBoundServiceConnections.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				connect, new ComponentName(packageName, "Tabs"), new Binder());
	}

	@Test
	public void launchSendsUrlToUnityBindsCustomTabsAndKeepsDeepLinkOnce() {
		installCustomTabsBrowser("org.browser");
		launch(view(ADJUST_LINK));
		// Runs work posted to the main looper during launch before the assertions.
		shadowOf(app.getMainLooper()).idle();

		assertEquals(Arrays.asList("MessageReceiver.LaunchFromUrl(" + ADJUST_LINK + ")"), UnityPlayer.sent);
		assertNotNull(app.getSystemService(NotificationManager.class)
				.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
		// Exactly one bound connection shows that launch bound the Custom Tabs service once.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(ADJUST_LINK, PjlvUnityActivity.getAdjustSchemeURLAndClear());
		// The getter clears the stored link, so a second read returns the empty string.
		assertEquals("", PjlvUnityActivity.getAdjustSchemeURLAndClear());
	}

	@Test
	public void launchFromHistoryOrWithoutBrowserSendsAndBindsNothing() {
		// An intent reopened from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, and its URL
		// must not be sent again.
		launch(view("https://game.invalid/old").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
		// MAIN carries no data, and no browser is installed in this test, so nothing is sent and
		// nothing is bound.
		launch(new Intent(Intent.ACTION_MAIN));

		assertEquals(Collections.emptyList(), UnityPlayer.sent);
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void relaunchSendsUrlAndReportsOnlyAdjustLinksToAdjust() {
		ActivityController<PjlvUnityActivity> game = launch(new Intent(Intent.ACTION_MAIN));
		// newIntent delivers to the running activity, exercising the onNewIntent path rather than
		// onCreate.
		game.newIntent(view("https://game.invalid/event"));
		// An https link is sent on but is not written as deeplink_url.
		assertNull(app.getSharedPreferences("adjust_preferences", 0).getString("deeplink_url", null));

		game.newIntent(view(ADJUST_LINK));

		assertEquals(Arrays.asList("MessageReceiver.LaunchFromUrl(https://game.invalid/event)",
				"MessageReceiver.LaunchFromUrl(" + ADJUST_LINK + ")"), UnityPlayer.sent);
		assertEquals(ADJUST_LINK, app.getSharedPreferences("adjust_preferences", 0).getString("deeplink_url", null));
	}

	@Test
	public void launchUrlOpensBlueCustomTabShowingTitle() {
		PjlvUnityActivity game = launch(new Intent(Intent.ACTION_MAIN)).get();
		game.launchURL("https://game.invalid/news");

		Intent tab = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		assertEquals(Uri.parse("https://game.invalid/news"), tab.getData());
		assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
		assertEquals(Color.BLUE, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
		assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1));
	}

	@Test
	public void restartAlarmRestartsCurrentActivityAfterDelaySeconds() {
		PjlvUnityActivity game = launch(new Intent(Intent.ACTION_MAIN)).get();
		long before = System.currentTimeMillis();
		game.SetRestartAlarm(30);
		long after = System.currentTimeMillis();

		ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		// triggerAtTime comes from the clock read inside the call, so it falls between before and
		// after plus 30 s, which is 30000 ms.
		assertTrue(alarm.triggerAtTime >= before + 30000 && alarm.triggerAtTime <= after + 30000);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(PjlvUnityActivity.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The PendingIntent starts the activity itself rather than sending a broadcast.
		assertFalse(shadowOf(alarm.operation).isBroadcast());
	}
}

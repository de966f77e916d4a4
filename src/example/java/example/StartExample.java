/*
 * main stores the launch URL in a system property and runs the Game test through JUnit, whose
 * Robolectric runner builds PjlvUnityActivity with a VIEW intent for that URL. The test then calls
 * the plug-in classes as the game's scripts would and checks each effect through Robolectric
 * shadows. It ends with the billing, ad and ad-view runs, in that order.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import jp.sylerex.dev.lib.GetAndroidID;
import jp.sylerex.dev.lib.GetDeviceHash;
import jp.sylerex.dev.lib.LocalNotification;
import jp.sylerex.dev.lib.PjlvUnityActivity;
import jp.sylerex.dev.lib.SavePhoto;
import jp.sylerex.dev.lib.ToastMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches PjlvUnityActivity under Robolectric with a launch URL (the first argument), then
 * plays Unity's part, making the calls the game's scripts make into the plug-in classes, and prints
 * what comes back.
 */
public class StartExample {
	public static void main(String[] args) {
		// JUnitCore passes no arguments to a test, so the URL travels in a system property, which
		// is visible across the whole JVM, including the Robolectric runner's class loader.
		System.setProperty("example.url", args.length > 0 ? args[0] : "jp.obririx.loveplusevery.adjust://open?from=example");
		Result result = JUnitCore.runClasses(Game.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exits with status 1 if any test failed, after each failure's trace has been printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Game {
		@Test
		public void play() throws Exception {
			String url = System.getProperty("example.url");
			System.out.println("Launching PjlvUnityActivity with " + url);
			PjlvUnityActivity game = Robolectric.buildActivity(PjlvUnityActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
			// Called twice, to print the stored URL and then what remains after the first call has
			// cleared it.
			System.out.println("getAdjustSchemeURLAndClear: " + PjlvUnityActivity.getAdjustSchemeURLAndClear()
					+ ", then: \"" + PjlvUnityActivity.getAdjustSchemeURLAndClear() + "\"");

			game.launchURL("https://game.invalid/news");
			Intent tab = shadowOf(game).getNextStartedActivity();
			System.out.println("launchURL opened: " + tab.getData() + " " + tab.getExtras());

			game.SetRestartAlarm(60);
			AlarmManager alarms = game.getSystemService(AlarmManager.class);
			ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
			// Integer division truncates, so a trigger 59 999 ms ahead prints 59 s. The class name
			// is that of the component the alarm's PendingIntent would start.
			System.out.println("SetRestartAlarm(60): restart in " + (restart.triggerAtTime - System.currentTimeMillis()) / 1000
					+ " s, of " + shadowOf(restart.operation).getSavedIntent().getComponent().getShortClassName());

			// The trigger time is in seconds, one hour ahead; the lookup below uses the same tag
			// "daily" and id 1.
			new LocalNotification().SendLocalNotification(1, "daily", "Good morning", "Come and play", System.currentTimeMillis() / 1000 + 3600, 1);
			ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
			// The alarm is fired at once through its PendingIntent instead of being waited for,
			// and the main looper is idled so the delivery runs before the notification is read.
			alarm.operation.send();
			shadowOf(game.getMainLooper()).idle();
			Notification shown = shadowOf(game.getSystemService(NotificationManager.class)).getNotification("daily", 1);
			System.out.println("Local notification shown: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
					+ shown.extras.getString(Notification.EXTRA_TEXT) + ", large icon: " + (shown.getLargeIcon() != null));

			ToastMessage toast = new ToastMessage();
			toast.Display("Saved!", 100, false);
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			toast.DestroyToast();

			Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
			System.out.println("GetAndroidID: " + GetAndroidID.get() + ", GetDeviceHash(\"key\"): " + GetDeviceHash.get("key"));

			File photo = new File(game.getCacheDir(), "photo.png");
			Files.write(photo.toPath(), new byte[] {1, 2, 3});
			// Gives the content resolver an in-memory stream for that media URI, so copying the
			// photo there can succeed; the missing file then shows the other outcome.
			shadowOf(game.getContentResolver()).registerOutputStream(
					Uri.parse("content://media/external/images/media/1"), new java.io.ByteArrayOutputStream());
			System.out.println("CopyToAlbum(photo.png): " + SavePhoto.CopyToAlbum(photo.getPath(), "Memories")
					+ ", CopyToAlbum(missing.png): " + SavePhoto.CopyToAlbum(new File(game.getCacheDir(), "missing.png").getPath(), "Memories"));

			BillingExample.run(game);
			AdsExample.run(game);
			AdViewsExample.run(game);
		}
	}
}

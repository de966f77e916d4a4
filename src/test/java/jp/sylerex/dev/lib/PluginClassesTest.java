/*
 * Robolectric tests for the plugin helpers the game calls: LocalNotification scheduling and
 * cancelling, SavePhoto.CopyToAlbum, ToastMessage, GetAndroidID and GetDeviceHash. A scheduled
 * notification is checked by taking its alarm from the shadow AlarmManager, sending the alarm's
 * PendingIntent, idling the main looper and reading the notification back by tag and id.
 */
package jp.sylerex.dev.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginClassesTest {
	final Application app = RuntimeEnvironment.getApplication();
	final AlarmManager alarms = app.getSystemService(AlarmManager.class);
	final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	@Before
	public void startGame() {
		// Launching the game first creates the default notification channel that shown
		// notifications are expected to use.
		PjlvUnityActivityTest.launch(new Intent(Intent.ACTION_MAIN));
	}

	Notification fire(ScheduledAlarm alarm, String type, int requestCode) throws Exception {
		// Sending the PendingIntent and idling lets the scheduled work post its notification,
		// which is found with the type as tag and the request code as id.
		alarm.operation.send();
		shadowOf(app.getMainLooper()).idle();
		return shadowOf(notifications).getNotification(type, requestCode);
	}

	@Test
	public void scheduledNotificationIsShownWithLargeIconAndOpensGame() throws Exception {
		new LocalNotification().SendLocalNotification(7, "daily", "Hello", "A new day", 2000000000L, 2);

		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// The time argument is in seconds: 2000000000 becomes 2000000000000 ms, and the L suffix
		// keeps the product in long range.
		assertEquals(2000000000L * 1000, alarm.triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		Notification shown = fire(alarm, "daily", 7);
		assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new day", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.default_notification_channel_id), shown.getChannelId());
		assertEquals(R.drawable.pjlv_notification_icon, shown.getSmallIcon().getResId());
		// An icon type of 2 yields a large icon here, while 0 yields none in the next test.
		assertNotNull(shown.getLargeIcon());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(PjlvUnityActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void iconTypeZeroHasNoLargeIconAndCancelledNotificationNeverFires() throws Exception {
		LocalNotification local = new LocalNotification();
		local.SendLocalNotification(1, "plain", "T", "M", 2000000000L, 0);
		// getNextScheduledAlarm removes the alarm, so the peek below sees only what the second
		// call leaves.
		assertNull(fire(shadowOf(alarms).getNextScheduledAlarm(), "plain", 1).getLargeIcon());

		local.SendLocalNotification(2, "later", "T", "M", 2000000000L, 1);
		local.CancelLocalNotification(2, "later");
		// Cancelling with the same id and type removes the pending alarm, so none remains.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void copyToAlbumWritesFileIntoDcimAlbumAndFailsForMissingFile() throws Exception {
		File photo = new File(app.getCacheDir(), "Shot.PNG");
		Files.write(photo.toPath(), new byte[] {1, 2, 3});
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// Writes opened on the images URI with id 1 go to this stream, which is the URI the test
		// expects CopyToAlbum's insert to return.
		shadowOf(app.getContentResolver()).registerOutputStream(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored);

		assertTrue(SavePhoto.CopyToAlbum(photo.getPath(), "Memories"));
		assertArrayEquals(new byte[] {1, 2, 3}, stored.toByteArray());
		ContentValues entry = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		// RELATIVE_PATH puts the image in DCIM under the album name; the display name keeps the
		// file's case, and the upper-case .PNG suffix still gives image/png.
		assertEquals("DCIM/Memories", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("Shot.PNG", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("image/png", entry.getAsString(MediaStore.MediaColumns.MIME_TYPE));

		// A missing source file makes the copy return false.
		assertFalse(SavePhoto.CopyToAlbum(new File(app.getCacheDir(), "none.png").getPath(), "Memories"));
	}

	@Test
	public void toastIsShownAndDestroyed() {
		ToastMessage toast = new ToastMessage();
		// The flag true yields LENGTH_LONG, and 120 becomes the toast's y offset.
		toast.Display("Saved", 120, true);
		Toast shown = ShadowToast.getLatestToast();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, shown.getDuration());
		assertEquals(120, shown.getYOffset());

		toast.DestroyToast();
		// DestroyToast cancels the toast it displayed last.
		assertTrue(shadowOf(shown).isCancelled());
	}

	@Test
	public void androidIdAndDeviceHash() {
		// ANDROID_ID is set explicitly so both results are fixed; the hash for key game-key is
		// compared with a fixed expected string.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

		assertEquals("0123456789abcdef", GetAndroidID.get());
		assertEquals("ee355b62bdbcff0d860f6ee35230ab2f", GetDeviceHash.get("game-key"));
	}
}

/*
 * Unity player activity that forwards launch URLs to the Unity scene, keeps a Custom Tabs
 * connection for opening web pages, creates the notification channel and can schedule its own
 * restart. onCreate binds the Custom Tabs service and onDestroy unbinds it. The connection
 * callback fills mClient and mCustomTabsSession asynchronously, so launchURL may run before a
 * session exists. URLs reach Unity through sendMessage, both on first launch and via onNewIntent.
 */
package jp.sylerex.dev.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class PjlvUnityActivity extends KonamiIabUnityPlayerActivity
{
	private CustomTabsClient mClient;
	private CustomTabsServiceConnection mConnection;
	private CustomTabsSession mCustomTabsSession;
	private String mCustomTabsPackageName;
	public static final String TAG = PjlvUnityActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Custom Tabs のサービスに1回接続しておく
		bindCustomTabsService();

		// Android 8.0以降は通知チャンネルを作成しておく
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannelManager.create(
					getApplicationContext(),
					R.string.default_notification_channel_id,
					R.string.channel_title_1);
		}

		// A launch from the recents list replays the original Intent, so its URL would be
		// delivered twice; this branch skips it.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			Log.d(TAG, "Launched from history.");
		} else {
			String url = getIntent().getDataString();
			if (url != null) {
				sendMessage(url, false);
			} else {
				Log.d(TAG, "Launched standalone.");
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent intent.Flags:" + intent.getFlags());

		String url = intent.getDataString();
		if (url != null) {
			sendMessage(url, true);
		}
		// Runs for every new intent, with a null Uri when the intent carries no data.
		reportReengagement(intent.getData());
	}

	// Results of the ad SDK's activities (video ads) go on to it; it ignores request codes it did not register.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ValdelixNetwork.handleActivityResult(requestCode, resultCode, data);
	}

	// 起動URLを Unity 側へ通知する
	private void sendMessage(String url, Boolean is_re_launch) {
		Log.d(TAG, (is_re_launch ? "ReLaunched from url:" : "Launched from url:") + url);

		// Calls method LaunchFromUrl on the GameObject named MessageReceiver in the Unity scene;
		// both names must match the scene.
		UnityPlayer.UnitySendMessage(
				"MessageReceiver",
				"LaunchFromUrl",
				url);
		Log.d(TAG, "Message sent.");
	}

	@Override
	protected void onDestroy(){
		// Unbinding before super.onDestroy keeps the service connection from outliving the
		// activity.
		unbindCustomTabsService();
		super.onDestroy();
	}

	public void launchURL(String url)
	{
		Log.d(TAG, "enter launchURL() : url = " + url);

		// mCustomTabsSession is null until the service connects, or when no Custom Tabs browser
		// exists. The builder accepts null and the page still opens.
		CustomTabsIntent.Builder customTabsIntentBuilder =
				new CustomTabsIntent.Builder(mCustomTabsSession);
		customTabsIntentBuilder
				.setToolbarColor(Color.BLUE)  // カスタムタブ内のツールバーの色(Color.BLUE=#0000ff)
				.setShowTitle(true); // カスタムタブ内のツールバーにタイトルを表示

		CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();
		customTabsIntent.launchUrl(this, Uri.parse(url));

	}

	private void bindCustomTabsService()
	{
		Log.d(TAG, "enter bindCustomTabsService()");

		if (mClient != null) return; // 1度コネクトしたら何もしない

		// Custom tab をサポートしているかを調査
		mCustomTabsPackageName = CustomTabsHelper.getPackageNameToUse(this);
		Log.d(TAG, "call getPackageNameToUse()");
		if (mCustomTabsPackageName == null) return; // サポートしていなければ何もしない
		Log.d(TAG, "call getPackageNameToUse() : success");

		mConnection = new CustomTabsServiceConnection() {
			// サービスとの接続が完了したときにコールされる
			@Override
			public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
				Log.d(TAG, "enter onCustomTabsServiceConnected()");

				mClient = client;

				mCustomTabsSession = mClient.newSession(new CustomTabsCallback() {
					// ナビゲーションイベントに関連するコールバック
					@Override
					public void onNavigationEvent(int navigationEvent, Bundle extras) {
						Log.w(TAG, "onNavigationEvent: Code = " + navigationEvent);
					}
				});
			}

			// サービスとの接続が切れたときにコールされる
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the client is cleared; mCustomTabsSession keeps the old session until
				// unbind.
				mClient = null;
			}
		};
		// 接続開始
		Log.d(TAG, "call bindCustomTabsService()");
		CustomTabsClient.bindCustomTabsService(this,	mCustomTabsPackageName, mConnection);
	}

	private void unbindCustomTabsService() {
		// mConnection stays null when no Custom Tabs package was found, so there is nothing to
		// unbind.
		if (mConnection == null) return;
		unbindService(mConnection);
		mClient = null;
		mCustomTabsSession = null;
	}

	public void SetRestartAlarm(int delay_sec) {

		Activity current_activity = UnityPlayer.currentActivity;
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any restart intent set earlier. The
		// target is whatever activity class is current.
		PendingIntent start_pending_intent = PendingIntent.getActivity(
				current_activity, 0, new Intent(current_activity, current_activity.getClass()), PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) current_activity.getSystemService(ALARM_SERVICE);

		if (am != null) {
			// delay_sec * 1000L multiplies in long, so 3000000 seconds gives 3000000000 ms instead
			// of overflowing int. RTC does not wake a sleeping device, so the restart waits until
			// it wakes.
			am.setExact(AlarmManager.RTC, System.currentTimeMillis() + delay_sec * 1000L, start_pending_intent);
		}
	}
}

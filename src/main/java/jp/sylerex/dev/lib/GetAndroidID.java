/*
 * Reads the device's Settings.Secure ANDROID_ID through the application context of the Unity
 * player's current activity.
 */
package jp.sylerex.dev.lib;

import android.content.Context;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class GetAndroidID {
	public static String get() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}

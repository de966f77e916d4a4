/*
 * Registers one notification channel, taking its id and name from string resources. This is needed
 * on Android 8.0 and later, where posts without a known channel are not shown.
 */
package jp.sylerex.dev.lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;

public class NotificationChannelManager {
    @RequiresApi(Build.VERSION_CODES.O)
    public static void create(Context context, @StringRes int channelIdRes,
            @StringRes int channelNameRes) {
        String channelId = context.getString(channelIdRes);
        String channelName = context.getString(channelNameRes);
        // Android 8.0 (Oreo) から通知にはNotificationChannelの情報が必須
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling again with an existing id keeps the user's settings for that channel, so running
        // it on every onCreate does not reset them.
        manager.createNotificationChannel(channel);
    }
}

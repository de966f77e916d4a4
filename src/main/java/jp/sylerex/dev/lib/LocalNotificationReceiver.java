/*
 * Turns an alarm broadcast from LocalNotification into a shown notification. It reads the extras,
 * builds a tap action that opens PjlvUnityActivity, picks an optional large icon and posts through
 * NotificationManager. From Android 8.0 the builder targets the channel named by
 * default_notification_channel_id, which PjlvUnityActivity.onCreate creates.
 */
package jp.sylerex.dev.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = LocalNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // NotificationManagerを使って、プッシュを表示している
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String message = intent.getStringExtra(LocalNotification.MESSAGE);
        String title = intent.getStringExtra(LocalNotification.TITLE);
        Integer icon_id = intent.getIntExtra(LocalNotification.NOTIFICATION_ICON_TYPE,0); //0だとラージアイコンなし
        String notificationType = intent.getStringExtra(LocalNotification.NOTIFICATION_TYPE);
        Integer RequestCode = intent.getIntExtra(LocalNotification.REQUEST_CODE,0);

        Log.i(TAG,"onReceive requestCode:"+RequestCode + " notificationType:"+notificationType);

        // NEW_TASK is required when starting an activity from a receiver's context; CLEAR_TOP
        // removes activities above an existing PjlvUnityActivity in its task.
        Intent gameIntent = new Intent(context, PjlvUnityActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // FLAG_CANCEL_CURRENT with the same request code invalidates the tap action of an earlier
        // notification that used it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, RequestCode, gameIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        int smallIconId = R.drawable.pjlv_notification_icon;
        int largeIconId = 0;
        // Ids 1 to 3 pick a large icon drawable. 0 or any other value leaves largeIconId at 0, so
        // no bitmap is decoded and setLargeIcon gets null.
        switch (icon_id){
            case 1:
                largeIconId = R.drawable.icon_pushnotice_manaka;
                break;
            case 2:
                largeIconId = R.drawable.icon_pushnotice_rinko;
                break;
            case 3:
                largeIconId = R.drawable.icon_pushnotice_nene;
                break;
            case 0:
            default:
                largeIconId = 0;
                break;
        }
        Bitmap largeIcon = null;
        if (largeIconId != 0) {
            largeIcon = BitmapFactory.decodeResource(context
                    .getResources(), largeIconId);
        }

        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder =
                    new Notification.Builder(context, context.getString(R.string.default_notification_channel_id));
        } else {
            // Before 8.0 there are no channels, so sound, vibration and lights come from
            // setDefaults.
            notificationBuilder =
                    new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL);
        }
        notificationBuilder
                .setContentIntent(contentIntent)
                .setTicker(title)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(largeIcon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shows the full content on a secure lock screen; the method exists from API 21.
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        // The type is the tag and the request code is the id, so a new alarm with the same pair
        // replaces the notification already shown.
        nm.notify(notificationType, RequestCode, notificationBuilder.build());
    }
}

/*
 * Schedules and cancels local notifications for the Unity side. Scheduling puts the title,
 * message, request code, icon id and type into a broadcast Intent for LocalNotificationReceiver
 * and hands it to AlarmManager. Cancelling rebuilds the same action, type, target and request code
 * so AlarmManager finds the alarm. Extras take no part in that match.
 */
package jp.sylerex.dev.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LocalNotification{
    public final static String LOCAL_NOTIFICATION_ACTION = "jp.sylerex.dev.lib.LOCALNOTIFICATION";
    public final static String TITLE = "TITLE";
    public final static String MESSAGE = "MESSAGE";
    public final static String REQUEST_CODE = "REQUEST_CODE";
    public final static String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public final static String NOTIFICATION_ICON_TYPE = "NOTIFICATION_ICON_TYPE";
    private static final String TAG = LocalNotification.class.getSimpleName();

    /**
     * プッシュ通知
     * @param RequestCode
     * @param NotificationType
     * @param title
     * @param message
     * @param unix_time
     * @param icon_id
     */
    public void SendLocalNotification(int RequestCode, String NotificationType, String title,String message,long unix_time,int icon_id){
        InternalSendLocalNotification(RequestCode, NotificationType, title, message, unix_time, icon_id);
    }

    /**
     * プッシュ通知キャンセル
     * @param requestCode
     * @param NotificationType
     */
    public void CancelLocalNotification(int requestCode,String NotificationType){
        Log.i(TAG,"CancelLocalNotification requestCode:" + requestCode + " notificationType:" + NotificationType);

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context,LocalNotificationReceiver.class);

        intent.setAction(LOCAL_NOTIFICATION_ACTION);
        // The notification type doubles as the Intent's MIME type, so the same request code with
        // two types gives two separate alarms.
        intent.setType(NotificationType);
        // FLAG_CANCEL_CURRENT drops any matching PendingIntent before making a new one for the
        // cancel call.
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

    }

    //
    // private
    //
    ///
 /// プッシュ通知のインナー実態
///
    private void InternalSendLocalNotification(int RequestCode,String NotificationType, String title, String message,long unix_time,int icon_id){
        Log.i(TAG,"SendLocalNotification requestCode:" + RequestCode + " notificationType:" + NotificationType + " unixtime:" + unix_time);

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context,LocalNotificationReceiver.class);

        intent.putExtra(TITLE,title);
        intent.putExtra(MESSAGE,message);
        intent.putExtra(REQUEST_CODE,RequestCode);
        intent.putExtra(NOTIFICATION_ICON_TYPE,icon_id);
        intent.putExtra(NOTIFICATION_TYPE,NotificationType);

        intent.setAction(LOCAL_NOTIFICATION_ACTION);
        intent.setType(NotificationType);
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same request code and type
        // but swaps in these extras, so rescheduling replaces both the text and the alarm time.
        PendingIntent sender = PendingIntent.getBroadcast(context, RequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // unix_time is in seconds and AlarmManager wants milliseconds, so 60 becomes 60000.
        // RTC_WAKEUP fires even while the device sleeps.
        am.set(AlarmManager.RTC_WAKEUP, unix_time*1000 ,sender);

    }

}

/*
 * Shows download progress and a completion message as Android notifications for one
 * Cocos2dxActivity. init stores the activity and PushPermissions and creates a low-importance
 * download channel. start builds an ongoing progress notification, progress updates it under a
 * fixed id, and complete posts a separate finished message on the default push channel. The
 * show_messages flag lets hideOnDestroy silence later calls until start runs again, and
 * channel-state queries are delegated to PushPermissions.
 */
package com.selvotro.skylore;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DownloadingNotification {
    private static final String TAG = "ProgressNotification";

    /**
     * Channel id shared by makeChannel, start and the PushPermissions queries.
     */
    public static final String download_channel_id = "download";

    /**
     * Progress and completion use different ids, so updates replace only the progress
     * notification, and hide cancels only that one while a completion message stays shown.
     */
    public static final int progress_message_id = 681830436;
    public static final int complete_message_id = 2022938674;

    private Cocos2dxActivity activity;
    private PushPermissions pushPermissions;
    /**
     * Non-null only between start and complete; progress is ignored while it is null.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Cleared by hideOnDestroy to drop later progress and complete calls; start sets it again.
     */
    private boolean show_messages = true;

    /**
     * Must run before start or complete, which use activity without a null check.
     */
    public void init(Cocos2dxActivity activity, PushPermissions pushPermissions) {
        this.activity = activity;
        this.pushPermissions = pushPermissions;
        makeChannel();
    }

    NotificationManager getNotificationManager(Activity activity) {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean isNotificationChannelDisabled() {
        return pushPermissions.isNotificationChannelDisabled(download_channel_id);
    }

    public void openChannelSettings() {
        pushPermissions.openChannelSettings(download_channel_id);
    }

    public void makeChannel() {
        // Notification channels exist only from Android 8 (API 26), so older versions create none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager = getNotificationManager(activity);
        String channelId = download_channel_id;
        // Low importance with vibration turned off keeps the frequent progress updates silent.
        int importance = NotificationManager.IMPORTANCE_LOW;
        String channelName = activity.getString(R.string.download_channel_name);
        String channelDescription = activity.getString(R.string.download_channel_description);

        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
        mChannel.setDescription(channelDescription);
        mChannel.enableVibration(false);

        notificationManager.createNotificationChannel(mChannel);
    }

    static void setContentIntent(Activity activity, NotificationCompat.Builder mBuilder) {
        Intent notificationIntent = new Intent(activity, activity.getClass());
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activity forward instead of
        // stacking a new one. FLAG_CANCEL_CURRENT replaces any earlier pending intent for request
        // code 0.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent,
                                                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(contentIntent);
    }

    public void start() {
        // Re-enables messages after an earlier hideOnDestroy.
        show_messages = true;
        mBuilder = new NotificationCompat.Builder(activity, download_channel_id);
        // Ongoing keeps the user from swiping the progress notification away while a download
        // runs.
        mBuilder.setSmallIcon(R.mipmap.ic_stat_icon)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setOngoing(true);

        setContentIntent(activity, mBuilder);
    }

    public void progress(String title, String text, int progress, int max_progress) {
        if (!show_messages)
            return;
        // Calls made before start, or after complete has cleared the builder, are dropped.
        if (mBuilder == null)
            return;

        NotificationManager mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Reposting under progress_message_id updates one notification in place; with max_progress
        // 90 and progress 45, the determinate bar shows half full.
        mBuilder.setContentTitle(title)
                .setContentText(text)
                .setProgress(max_progress, progress, false);

        mNotifyManager.notify(progress_message_id, mBuilder.build());
    }

    public void complete(String title, String text) {
        if (!show_messages)
            return;

        // The completion message uses the default push channel rather than the download channel,
        // and it is not ongoing, so it can be dismissed.
        String channelId = activity.getString(R.string.fcm_channel_id_default);
        mBuilder = new NotificationCompat.Builder(activity, channelId);
        mBuilder.setSmallIcon(R.mipmap.ic_stat_icon)
                .setOngoing(false);

        // Same tap behaviour as setContentIntent, built inline.
        Intent notificationIntent = new Intent(activity, activity.getClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                activity, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        mBuilder.setContentIntent(contentIntent);

        NotificationManager mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder.setContentTitle(title).setContentText(text);

        mNotifyManager.notify(complete_message_id, mBuilder.build());
        // Dropping the builder makes further progress calls do nothing until the next start.
        mBuilder = null;
    }

    public void hide() {
        // Before init there is no activity and nothing to cancel.
        if (activity == null)
            return;

        NotificationManager mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(progress_message_id);
    }

    public void hideOnDestroy() {
        hide();
        // Muting after cancelling stops a late progress or complete call from posting again once
        // the activity is going away.
        show_messages = false;
    }
}

/*
 * Wraps one NotificationCompat.Builder on the "messages" channel. The chained setters write into
 * that builder. appNotification() or simple() then hands this Load to an object whose build() ends
 * in post(). post() creates the channel on Android O and newer and posts the builder under this
 * Load's id. Each Load takes the next id from a static counter, so separate Loads give separate
 * notifications, while posting one Load again replaces its own. largeIcon, color and open use the
 * context held at the time of the call, so setContext only affects calls made after it.
 */
package com.peltemex.musicplayer.notification.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

/**
 * Collects what a notification shows and does; appNotification() or simple() then posts it.
 */
public class Load {

    static final String CHANNEL_ID = "messages";
    /**
     * Starts at 1 and rises by one for each Load created in the process.
     */
    private static int nextId = 1;

    Context context;
    final NotificationCompat.Builder builder;
    /**
     * Serves both as the notification id in post() and as the PendingIntent request code in
     * open().
     */
    final int id = nextId++;

    Load(Context context) {
        this.context = context;
        builder = new NotificationCompat.Builder(context, CHANNEL_ID);
    }

    public Load title(String title) {
        builder.setContentTitle(title);
        return this;
    }

    public Load setContext(Context context) {
        this.context = context;
        return this;
    }

    public Load message(String message) {
        builder.setContentText(message);
        return this;
    }

    public Load bigTextStyle(String bigText) {
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        return this;
    }

    public Load bigTextStyle(String bigText, String summary) {
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText).setSummaryText(summary));
        return this;
    }

    public Load smallIcon(int iconRes) {
        builder.setSmallIcon(iconRes);
        return this;
    }

    public Load largeIcon(int iconRes) {
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconRes));
        return this;
    }

    /** A tap opens the activity, or for a package name that app's store page. */
    public Load open(Class<?> activity, String packageName) {
        Intent intent = TextUtils.isEmpty(packageName) ? new Intent(context, activity)
                : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id as request code keeps the PendingIntents of different Loads apart.
        // FLAG_UPDATE_CURRENT makes a later open() on the same Load update the existing one.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and newer.
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return this;
    }

    public Load color(int colorRes) {
        builder.setColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    /**
     * Only stored in the builder's extras. The tap target comes from open(), which takes its own
     * package name.
     */
    public Load setPackageName(String packageName) {
        builder.getExtras().putString("packageName", packageName);
        return this;
    }

    public Load autoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /** The notification's defaults (sound, vibration, lights), such as Notification.DEFAULT_ALL. */
    public Load flags(int flags) {
        builder.setDefaults(flags);
        return this;
    }

    /** With a banner image from a URL. */
    public AppNotification appNotification() {
        return new AppNotification(this);
    }

    public Simple simple() {
        return new Simple(this);
    }

    /**
     * Reached from Simple.build() and from AppNotification.show(), which may call it twice for one
     * Load.
     */
    void post() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the user's settings for it, so
            // this runs on every post.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Posting with an id that is already showing replaces that notification.
        manager.notify(id, builder.build());
    }
}

package com.peltemex.musicplayer.notification;

import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.peltemex.musicplayer.activities.BaseActivity;

/**
 * Shows a pushed message inside the app while it is open.
 */
public class NotifUtil {

    /** A dialog with the message's title (the data's, else the notification payload's) and its text. */
    public static void sendNotification(final BaseActivity activity, RemoteMessage message) {
        String title = message.getData().get("title");
        if (TextUtils.isEmpty(title) && message.getNotification() != null) {
            title = message.getNotification().getTitle();
        }
        final String dialogTitle = title;
        final String text = message.getData().get("firebasemessage");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(dialogTitle).setMessage(text)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }
}

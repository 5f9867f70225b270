/*
 * Holds a context and hands it to a new Load on each load() call. Each call therefore starts a
 * separate notification with its own id.
 */
package com.peltemex.musicplayer.notification.notification;

import android.content.Context;

/**
 * Entry to the notification builder: NotifCreator.with(context).load()...
 */
public class NotifCreator {

    private final Context context;

    private NotifCreator(Context context) {
        this.context = context;
    }

    public static NotifCreator with(Context context) {
        return new NotifCreator(context);
    }

    public Load load() {
        return new Load(context);
    }
}

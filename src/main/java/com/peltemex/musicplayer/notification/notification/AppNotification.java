/*
 * Posts a notification through its Load up to two times. It first posts right away with the
 * placeholder resource decoded as the big picture. Then, only when a banner URL is set, a
 * background task downloads the image and posts again with it. Both posts go through show(), which
 * puts a BigPictureStyle on the builder owned by the Load and calls Load.post(). The id stays the
 * same, so the banner post replaces the placeholder one.
 */
package com.peltemex.musicplayer.notification.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * A notification with a banner: posted at once with the placeholder, then again with the banner
 * image once it has loaded from its URL.
 */
public class AppNotification {

    private final Load load;
    private String bannerUrl;
    private int placeholder;

    AppNotification(Load load) {
        this.load = load;
    }

    public AppNotification background(String url) {
        this.bannerUrl = url;
        return this;
    }

    public AppNotification setPlaceholder(int drawableRes) {
        this.placeholder = drawableRes;
        return this;
    }

    public void build() {
        show(BitmapFactory.decodeResource(load.context.getResources(), placeholder));
        // With no URL set, the placeholder post is the only one.
        if (TextUtils.isEmpty(bannerUrl)) {
            return;
        }
        // The download runs off the main thread, and onPostExecute runs back on it. Any exception,
        // or a stream BitmapFactory cannot decode, yields null.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try (InputStream in = new URL(bannerUrl).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap banner) {
                // On null the placeholder notification is left as it is, with no second post.
                if (banner != null) {
                    show(banner);
                }
            }
        }.execute();
    }

    private void show(Bitmap banner) {
        // Each call replaces the style set on the shared builder. This includes any bigTextStyle
        // set on the Load earlier.
        load.builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(banner));
        load.post();
    }
}

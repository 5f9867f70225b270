/*
 * Turns incoming Firebase Cloud Messaging messages into notifications for the user.
 * onMessageReceived acts only on messages whose data map holds a "firebasemessage" key and passes
 * them to notifyMessage. When the app instance and a current activity exist, only a BaseActivity
 * gets the message, through NotifUtil. Otherwise sendNotification builds the notification here. It
 * reads the title and text from the data map, falls back to the notification payload, and uses the
 * "type" key to choose a store-link notification or a plain one.
 */
package com.peltemex.musicplayer.pushnotification;

import android.app.Activity;
import android.app.Notification;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peltemex.musicplayer.MusicplayerApp;
import com.peltemex.musicplayer.R;
import com.peltemex.musicplayer.activities.BaseActivity;
import com.peltemex.musicplayer.notification.NotifUtil;
import com.peltemex.musicplayer.notification.notification.Load;
import com.peltemex.musicplayer.notification.notification.NotifCreator;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages without the "firebasemessage" data key are dropped, including ones that carry
        // only a notification payload.
        if(remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("firebasemessage"))
        {
            notifyMessage(remoteMessage);
        }

    }

    private void notifyMessage(RemoteMessage remoteMessage) {
        MusicplayerApp app = MusicplayerApp.getInstance();
        if(app != null && app.getCurrentActivity()!= null)
        {
            Activity currentActivity = app.getCurrentActivity();
            // A current activity that is not a BaseActivity gets no notification from either path.
            if (currentActivity != null && currentActivity instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) currentActivity;
                NotifUtil.sendNotification(activity, remoteMessage);
            }

        }else
        {
            sendNotification(remoteMessage);

        }
    }



    public void sendNotification(RemoteMessage remoteMessage) {
        // Empty defaults let the fallbacks below yield "" when there is no notification payload
        // or it lacks a title or body, so the show methods then build nothing.
        String messageTitle = "" ;
        String messageBody  = "" ;

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if(notification!=null) {
            if(notification.getTitle()!=null) messageTitle = notification.getTitle();
            if(notification.getBody()!=null) messageBody = notification.getBody();
        }

        Map<String, String> data = remoteMessage.getData();
        // Without a "type" key nothing is shown, even when title and text are present.
        if(data.containsKey("type")){
            String type = data.get("type");
            String packageName;
            String appName,description,banner;
            // The type comparison ignores case, so "GooglePlay" also takes this branch.
            if(type.equalsIgnoreCase("googleplay"))
            {
                banner = data.get("bannerUrl");
                appName = data.get("title");
                // Data values win over the payload, for example data without "title" plus a
                // payload title "Hi" gives appName "Hi".
                if(TextUtils.isEmpty(appName))appName = messageTitle;
                description = data.get("firebasemessage");
                packageName = data.get("packageName");
                if(TextUtils.isEmpty(description))description = messageBody;
                showGooglePlayStoreNotification(appName,description,packageName,banner);
            }else if(type.equalsIgnoreCase("rateapp")){
                banner = data.get("bannerUrl");
                appName = data.get("title");
                if(TextUtils.isEmpty(appName))appName = messageTitle;
                description = data.get("firebasemessage");
                if(TextUtils.isEmpty(description))description = messageBody;
                packageName = data.get("packageName");
                showGooglePlayStoreNotification(appName,description,packageName,banner);
            }else {
                appName = data.get("title");
                if (TextUtils.isEmpty(appName)) appName = messageTitle;
                description = data.get("firebasemessage");
                if (TextUtils.isEmpty(description)) description = messageBody;

                // The description is passed as both the message and the big text.
                showNotification(appName,description,description);
            }

        }

    }



    private void showGooglePlayStoreNotification(String appName,String msg,String packageName ,String bannerUrl){
        // Empty strings from the fallbacks stop the build here, so no notification appears.
        if(appName.length()>0 && msg.length()>0) {
            NotifCreator.with(this)
                    .load()
                    .title(appName)
                    .setContext(this)
                    .message(msg)
                    .bigTextStyle(msg)
                    .smallIcon(R.drawable.ic_launcher)
                    .largeIcon(R.drawable.ic_launcher)
                    .open(BaseActivity.class, packageName)
                    .color(android.R.color.background_dark)
                    .setPackageName(packageName)
                    .appNotification()
                    .background(bannerUrl)
                    .setPlaceholder(R.drawable.ic_notif_placeholder)

                    .build();
        }
    }



    public void showNotification(String title,String msg,String bigtext)
    {
        // Both the title and the message must be non-empty, or no notification is built.
        if(title.length()>0 && msg.length()>0) {
            Load load=NotifCreator.with(this)
                    .load()
                    .smallIcon(R.drawable.ic_launcher)
                    .autoCancel(true)
                    .largeIcon(R.drawable.ic_launcher)
                    .title(title)
                    .message(msg)
                    .flags(Notification.DEFAULT_ALL);


            // The builder is only built inside this branch, so an empty bigtext shows nothing.
            // Callers in this class pass the non-empty message, so this branch is taken.
            if(bigtext.length()>0)
            {
                load.bigTextStyle(bigtext,msg).simple().build();
            }

        }
    }


}

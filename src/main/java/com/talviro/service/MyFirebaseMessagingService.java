/*
 * Handles Firebase Cloud Messaging callbacks. When a new push token arrives, it reads device and
 * app details from static fields of MainActivity and WebViewActivity and sends them with the token
 * to the server's registration endpoint through AppApi.executeHttpGet, then logs whether the JSON
 * reply reported status "ok". When a message arrives, it merges the notification payload with the
 * data map, may download a picture, and posts one system notification. Tapping that notification
 * opens MainActivity with the chosen URL as an extra. Both paths block on network I/O in the
 * callback that triggered them.
 */
package com.talviro.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talviro.R;
import com.talviro.activity.MainActivity;
import com.talviro.activity.WebViewActivity;
import com.talviro.utilities.AppApi;
import com.talviro.utilities.MyDebugger;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Firebase calls this whenever the registration token changes. The token is forwarded at once
     * and not cached, so a failed send is not retried here.
     */
    @Override
    public void onNewToken(String token)
    {
        MyDebugger.debug("i", "MyFirebaseInstanceIDService", "onTokenRefresh","Refreshed token: " + token + ";");

        // runs only if there is new token!:
        sendRegistrationToServer(token);
    }

    /**
     * The outcome is only logged. registrationComplete is neither stored nor returned, so nothing
     * outside this method can tell whether the server accepted the token.
     */
    public void sendRegistrationToServer(String token)
    {
        boolean registrationComplete = false;

        // Each static value below is replaced by "" (or 0 for the build code) when null, so
        // Uri.encode always receives a string and the query never carries the text "null".
        String android_id = MainActivity._android_id;
        if(android_id == null)
        {
            MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "MainActivity._android_id is null");
            android_id = "";
        }
        String app_version = WebViewActivity.ua_app_version;
        if(app_version == null)
        {
            MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "MainActivity.ua_app_version is null");
            app_version = "";
        }
        String phone_model = WebViewActivity.ua_device;
        if(phone_model == null)
        {
            MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "MainActivity.phone_model is null");
            phone_model = "";
        }
        String sdk_version = WebViewActivity._sdk_version;
        if(sdk_version == null)
        {
            MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "MainActivity._sdk_version is null");
            sdk_version = "";
        }
        // The build code is only logged. It is not part of the registration query built below.
        Integer app_versionCode = WebViewActivity.ua_app_build_version;
        if(app_versionCode == null)
        {
            MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "MainActivity.ua_app_build_version is null");
            app_versionCode = 0;
        }
        MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "registering for version: "+app_versionCode);

        // try to register notification token
        try
        {
            MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "token: "+token);
            // A null or empty token skips the request entirely and leaves registrationComplete
            // false.
            if(token != null && !token.equals(""))
            {
                try
                {
                    // Each value is encoded for the query, so reserved characters in it reach the
                    // server as they are.
                    Map<String, String> result_from_api = AppApi.executeHttpGet("https://shop.example/mobile_api/registerandroid/?noSessionStart=1" +
                            "&android_id="+Uri.encode(android_id)+"" +
                            "&notification_token="+Uri.encode(token)+"" +
                            "&app_version="+Uri.encode(app_version)+"" +
                            "&phone_model="+Uri.encode(phone_model)+"" +
                            "&sdk_version="+Uri.encode(sdk_version));
                    // The map from executeHttpGet already holds "" for both keys when the response
                    // had no body, so a missing body reaches the checks below as empty text rather
                    // than null.
                    MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "register_status: "+result_from_api.get("body"));
                    // "type" holds the full Content-Type string, so the media type is matched at
                    // its start: parameters such as a charset suffix may follow it.
                    if (result_from_api != null && (result_from_api.get("type").startsWith("application/json") ||  result_from_api.get("type").startsWith("application/javascript")))
                    {
                        MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "type is json: "+result_from_api.get("type"));

                        // The constructor throws when the body is not a JSON object. That
                        // exception skips the status check and is handled by the catch that logs
                        // "sending token broke".
                        JSONObject jObject = new JSONObject(result_from_api.get("body"));
                        try
                        {
                            // getString throws when "status" is missing, which the catch below
                            // turns into a failed registration. Any value other than exactly "ok"
                            // (case-sensitive) also counts as failure.
                            if(jObject.getString("status").equals("ok"))
                            {
                                MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "status is OK, registered!");
                                registrationComplete = true;
                            }
                            else
                            {
                                MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "status is NOT OK, not registered!");
                                registrationComplete = false;
                            }
                        }
                        catch(Exception e)
                        {
                            // error handling - not OK
                            MyDebugger.debug("e", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "something is wrong with the json");
                            FirebaseCrashlytics.getInstance().log(e.toString());
                            registrationComplete = false;
                        }

                    }
                    else
                    {
                        // error - type is not json
                        MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "type is not json: "+result_from_api.get("type"));
                        registrationComplete = false;
                    }

                }
                catch(Exception e)
                {
                    // error - server
                    MyDebugger.debug("e", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "sending token broke");
                    FirebaseCrashlytics.getInstance().log(e.toString());
                    registrationComplete = false;
                }
            }
            else
            {
                // no token to send
                registrationComplete = false;
            }
        }
        catch (Exception e)
        {
            // Request, parsing and status failures are already handled by the inner catches, so
            // this outer handler only sees exceptions from the token check and the logging around
            // it.
            MyDebugger.debug("e", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "Failed to complete token refresh");
            FirebaseCrashlytics.getInstance().log(e.toString());
            registrationComplete = false;
        }

        if(registrationComplete)
        {
            MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "sent_token: "+registrationComplete+" registrationComplete");
        }
        else
        {
            MyDebugger.debug("i", "MyFirebaseInstanceIDService", "sendRegistrationToServer", "sent_token: "+registrationComplete+" - for some reason is false :(");
        }
    }

    /**
     * All work, including the blocking image download, runs inside this callback before it
     * returns.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message)
    {
        receiveNotification(message);
    }

    /**
     * Field precedence: for the URL, a non-empty click action wins over the notification link, and
     * the data map's "url" is used only when both are empty. A fixed home page is the last
     * fallback. For example, link L, click action C and data url D give C. For the image and
     * channel id, the notification payload wins over data "image" and "channel_id". Button text
     * and channel name come only from the data map.
     */
    private void receiveNotification(RemoteMessage remoteMessage)
    {
        String title = "";
        String body = "";
        String url = "";
        String image_url = "";
        String channel_id = "";

        String button_text = "";
        String channel_name = "";

        if (remoteMessage.getNotification() != null)
        {
            // getTitle and getBody can return null. The checks turn null into "", so the
            // notification builders below never receive null text.
            title = remoteMessage.getNotification().getTitle();
            if (title == null || title.equals("")) {
                title = "";
            }
            body = remoteMessage.getNotification().getBody();
            if (body == null || body.equals("")) {
                body = "";
            }
            Uri url_uri = remoteMessage.getNotification().getLink();
            if (url_uri != null) {
                url = url_uri.toString();
            }
            else
            {
                url = "";
            }
            // The click action is read after the link so that it can replace it.
            String url_string = remoteMessage.getNotification().getClickAction();
            if (url_string != null && !url_string.equals("")) {
                url = url_string;
            }
            if (remoteMessage.getNotification().getImageUrl() != null) {
                image_url = remoteMessage.getNotification().getImageUrl().toString();
            }
            else
            {
                image_url = "";
            }
            channel_id = remoteMessage.getNotification().getChannelId();
            if (channel_id == null || channel_id.equals("")) {
                channel_id = "";
            }
        }

        // Data values only fill fields that the notification block left empty, so a data-only
        // message gets its URL, image and channel id entirely from here.
        if (remoteMessage.getData().size() > 0)
        {
            String url_from_data = remoteMessage.getData().get("url");
            if(url.equals("") && url_from_data !=null && !url_from_data.equals("")){
                url = url_from_data;
            }
            String image_from_data = remoteMessage.getData().get("image");
            if(image_url.equals("") && image_from_data !=null && !image_from_data.equals("")){
                image_url = image_from_data;
            }

            button_text = remoteMessage.getData().get("button_text");
            if(button_text == null || button_text.equals("")){
                button_text = "";
            }

            String channel_id_from_data = remoteMessage.getData().get("channel_id");
            if(channel_id_from_data != null && channel_id.equals("") && !channel_id_from_data.equals(""))
            {
                channel_id = channel_id_from_data;
            }

            channel_name = remoteMessage.getData().get("channel_name");
            if(channel_name == null || channel_name.equals("")){
                channel_name = "";
            }
        }

        // This fallback guarantees that the intent always carries a non-empty "url" extra.
        if (url.equals("")) {
            url = "https://shop.example";
        }

        // The fixed id 1 serves as both the notify id and the PendingIntent request code. Each new
        // notification therefore replaces the one shown before, and FLAG_UPDATE_CURRENT makes the
        // existing PendingIntent carry the newest "url" extra.
        final int notificationNumber = 1; // every notification is the same but it may override each other

        // FLAG_ACTIVITY_CLEAR_TOP, added below, closes the activities above an existing
        // MainActivity in the task and delivers this intent to it instead of stacking a new copy.
        Intent intent = new Intent(this, MainActivity.class);
        // Set data into the Intent
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notification_id",notificationNumber);
        intent.putExtra("url",url);

        // Android 12 and later require PendingIntents to declare mutability. FLAG_IMMUTABLE also
        // stops other apps from changing the extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationNumber, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap bigLargeIcon_bitmap = null;
        // The literal "false" is treated like no image, so data image "false" leaves the bitmap
        // null. A failed download, or a stream that decodeStream cannot decode (it returns null),
        // still posts the notification, just without a picture.
        if(!image_url.equals("") && !image_url.equals("false")){
            try
            {
                MyDebugger.debug("i", "MyFirebaseMessagingService", "sendNotification","image_url: "+image_url);
                URL url_img  = new URL(image_url);
                // Blocking download on the calling thread. Nothing is posted until it finishes or
                // fails. The stream is closed after, and with it the connection.
                try (InputStream image_stream = (InputStream) url_img.getContent()) {
                    bigLargeIcon_bitmap = BitmapFactory.decodeStream(image_stream);
                }
            }
            catch (Exception e){
                MyDebugger.debug("e", "MyFirebaseMessagingService", "sendNotification","can't get big image: "+e.toString());
            }
        }

        Notification notification;
        NotificationManager notificationManager;

        // API 26 and later require a channel and use the framework builder. Older versions use
        // NotificationCompat and set the default sound on the notification itself.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            Notification.BigPictureStyle pictureStyle = null;
            Notification.Action action = null;

            // These defaults apply only on this path. With no channel id in the payload or the
            // data, every notification goes to channel "1".
            if(channel_id.equals(""))
            {
                channel_id = "1";
            }

            if(channel_name.equals(""))
            {
                channel_name = "Default";
            }

            // The big-picture style is attached only when a bitmap was decoded; otherwise
            // pictureStyle stays null and the notification uses the plain layout.
            if(bigLargeIcon_bitmap != null){
                pictureStyle = new Notification.BigPictureStyle();
                pictureStyle.setBigContentTitle(title);
                pictureStyle.setSummaryText(body);
                pictureStyle.bigPicture(bigLargeIcon_bitmap);
            }

            if(!button_text.equals(""))
            {
                Icon ic = Icon.createWithResource(this, R.drawable.ic_launcher);
                // The button reuses contentIntent, so it opens the same URL as tapping the
                // notification body.
                Notification.Action.Builder action_b = new Notification.Action.Builder(ic, button_text, contentIntent);
                action = action_b.build();
            }

            // The notification can be built before its channel exists; the channel only has to be
            // registered by the time notify is called below.
            notification = new Notification.Builder(this, channel_id)
                    .setStyle(pictureStyle)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .addAction(action)
                    .setColor(0xff2e94db)
                    .build();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if(notificationManager != null)
            {
                // Creating a channel that already exists is allowed. Android then keeps the user's
                // existing importance and other settings for that id.
                NotificationChannel notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);

                // The channel must be created before notify, or the system drops a notification
                // posted to an unknown channel on API 26 and later.
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.notify(notificationNumber, notification);
                MyDebugger.debug("i", "MyFirebaseMessagingService", "sendNotification","showing notification in 8+");
            }
        }
        else
        {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(getNotificationIcon())
                            .setContentTitle(title)
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setColor(0xff2e94db)
                            .setContentIntent(contentIntent);

            if(!button_text.equals(""))
            {
                // Icon 0 gives the action no icon of its own.
                notificationBuilder.addAction(0,button_text,contentIntent);
            }

            // Unlike the API 26 branch, the style is set only when a bitmap exists, because
            // NotificationCompat's builder is changed in place.
            if(!(bigLargeIcon_bitmap == null)){

                NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
                pictureStyle.setBigContentTitle(title);
                pictureStyle.setSummaryText(body);
                pictureStyle.bigPicture(bigLargeIcon_bitmap);
                notificationBuilder.setStyle(pictureStyle);
            }

            notification = notificationBuilder.build();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if(notificationManager != null)
            {
                notificationManager.notify(notificationNumber, notification);
                MyDebugger.debug("i", "MyFirebaseMessagingService", "sendNotification","showing notification in 8-");
            }
        }


    }

    /**
     * Lollipop and later draw small icons from their alpha channel only, so a single-colour
     * silhouette drawable is chosen there and the full icon is used before that.
     */
    private static int getNotificationIcon()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification_silhouette : R.drawable.ic_notification;

    }
}

/*
 * Passes push intents straight to MyFirebaseMessagingService.handleIntent on a worker thread, then
 * polls the NotificationManager and the log for the results. Notification fields come from gcm.n.*
 * extras and from plain data extras. The tests check the title, text, picture, action button and
 * channel, the tap intent back into MainActivity, which URL wins and the fallback URL. Token
 * refreshes are checked against the API server's registrations and the service's log lines.
 */
package com.talviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talviro.activity.MainActivity;
import com.talviro.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * A push message becomes one notification, and a new token is registered, through
 * the messaging service as the push service hands them to it.
 */
public class MessagingTest extends AppTestBase {

    /** A message with a notification payload, as the push service sends it. */
    private static Intent push() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.n.e", "1");
    }

    /** The service's own entry for a delivered intent, on a worker thread as the SDK calls it. */
    private static void deliver(Intent intent) {
        // A new service is built and created for each delivery.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        new Thread(() -> service.handleIntent(intent)).start();
    }

    private Notification awaitNotification(NotificationManager notifications) throws InterruptedException {
        // Up to 100 polls of 100 ms, about 10 s. Id 1 is read afterwards, so a timeout returns
        // null instead of failing here.
        for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) {
            Thread.sleep(100);
        }
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void aMessageIsPostedAsOneNotificationThatOpensItsUrl() throws Exception {
        // Serves the picture that the message names, so the service can fetch it over HTTP.
        MockWebServer images = new MockWebServer();
        // not image/*: on the JVM URL.getContent hands image answers to AWT
        byte[] png = app.getResources().openRawResource(R.drawable.ic_launcher).readAllBytes();
        images.enqueue(new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(png)));
        images.start();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver(push()
                .putExtra("gcm.n.title", "Нови оферти")
                .putExtra("gcm.n.body", "До -70% за уикенда")
                .putExtra("gcm.n.click_action", "https://deals.example/weekend")
                .putExtra("image", images.url("/offer.png").toString())
                .putExtra("button_text", "Виж"));
        Notification notification = awaitNotification(notifications);
        // Shut down only after the notification has been posted, because the picture is fetched
        // before that.
        images.shutdown();

        assertNotNull(notification);
        assertEquals("Нови оферти", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("До -70% за уикенда", notification.extras.getString(Notification.EXTRA_TEXT));
        // The picture extra shows that the downloaded image was attached.
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals("Виж", notification.actions[0].title.toString());
        // With no channel extras, the message goes to channel "1", named "Default".
        assertEquals("1", notification.getChannelId());
        assertEquals("Default", notifications.getNotificationChannel("1").getName().toString());

        // The content intent reopens MainActivity with the URL and the notification id, which the
        // tap needs to cancel the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://deals.example/weekend", tap.getStringExtra("url"));
        assertEquals(1, tap.getIntExtra("notification_id", -1));
    }

    @Test
    public void theLinkComesBeforeTheDataUrlAndAMessageWithNeitherOpensTheFallback() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With both a link and a url, the link is used, and channel_id with channel_name creates
        // that channel.
        deliver(push().putExtra("gcm.n.link", "https://deals.example/a")
                .putExtra("url", "https://deals.example/b").putExtra("channel_id", "deals").putExtra("channel_name", "Оферти"));
        Notification notification = awaitNotification(notifications);
        assertEquals("https://deals.example/a", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
        assertEquals("Оферти", notifications.getNotificationChannel("deals").getName().toString());

        // Cleared so that the poll waits for the next notification instead of returning this one.
        notifications.cancelAll();
        deliver(push().putExtra("gcm.n.title", "Здравейте"));
        notification = awaitNotification(notifications);
        // A message with neither URL opens the fallback address.
        assertEquals("https://shop.example", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void aNewTokenIsRegisteredWithTheMobileApi() throws Exception {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"));
        // The first token is registered together with the android id set in startApp.
        Map<String, String> registration = api.awaitRegistration("notification_token", "fcm-token-1", 10000);
        assertEquals(ANDROID_ID, registration.get("android_id"));
        awaitLog("sent_token: true registrationComplete");

        ShadowLog.clear();
        // The next answer is a JSON ok, so the second token also counts as sent.
        api.answerNext("application/json; charset=utf-8", "{\"status\":\"ok\"}");
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-2"));
        awaitLog("sent_token: true registrationComplete");

        // With an empty android id the token is not sent, and the service logs false.
        MainActivity._android_id = "";
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-3"));
        awaitLog("sent_token: false - for some reason is false :(");
    }

    /**
     * Matching on the end of the message lets a log line carry any prefix.
     */
    private static void awaitLog(String message) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (ShadowLog.getLogsForTag("MyFirebaseInstanceIDService").stream().anyMatch(l -> l.msg.endsWith(message))) {
                return;
            }
            Thread.sleep(100);
        }
        // About 10 s without a matching line fails the test.
        throw new AssertionError("no log: " + message);
    }
}

/*
 * Checks that a push message becomes a notification on push_channel_01 and that tapping it starts
 * the right screen with the message data. Taps start LoadingActivity while no configuration is
 * loaded and MainActivity once one is. The title is URL-decoded, a message without a URL gives no
 * notification, and a MainActivity started from a tap opens the URL once, not again on resume.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;

public class GCMIntentServiceTest extends AppTest {

    /** Taps the notification with this title and returns the screen it starts. */
    private Intent tapped(ShadowNotificationManager notifications, String title) throws Exception {
        // Finds the first notification whose title matches and sends its PendingIntent, which the
        // shadow application records as a started activity.
        notifications.getAllNotifications().stream()
                .filter(n -> title.contentEquals(shadowOf(n).getContentTitle())).findFirst().get().contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void messageBecomesNotificationThatOpensTheUrl() throws Exception {
        GCMIntentService push = Robolectric.buildService(GCMIntentService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        String url = Constants.WEBSITE_URL + "1/infos/";
        // The title "Neue+Nachricht%21" is URL-decoded: + becomes a space and %21 becomes "!".
        push.onMessageReceived(new RemoteMessage(Map.of("id", "5", "title", "Neue+Nachricht%21", "type", "news", "URL", url)));

        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("push_channel_01", notification.getChannelId());
        assertEquals("Neue Nachricht!", shadowOf(notification).getContentTitle().toString());
        Intent open = tapped(notifications, "Neue Nachricht!");
        assertEquals(LoadingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("5", open.getStringExtra("ID"));
        assertEquals("news", open.getStringExtra("TYPE"));
        assertEquals(url, open.getStringExtra("URL"));

        // A message with no URL adds no notification, so the count stays at 1.
        push.onMessageReceived(new RemoteMessage(Map.of("title", "ohne Adresse")));
        assertEquals(1, notifications.size());
        // A title with a bare % that is no valid escape still gives a notification, with the title
        // kept as "50% mehr".
        push.onMessageReceived(new RemoteMessage(Map.of("title", "50% mehr", "URL", url)));
        assertEquals(url, tapped(notifications, "50% mehr").getStringExtra("URL"));

        // With a configuration loaded, taps go straight to MainActivity.
        loadConfiguration("1");
        push.onMessageReceived(new RemoteMessage(Map.of("id", "6", "title", "Zweite", "URL", url)));
        // Two messages with different ids stay apart, so tapping "Dritte" gives id 7 and its own
        // URL, not the data of "Zweite".
        push.onMessageReceived(new RemoteMessage(Map.of("id", "7", "title", "Dritte", "URL", url + "7/")));
        open = tapped(notifications, "Dritte");
        assertEquals("7", open.getStringExtra("ID"));
        assertEquals(url + "7/", open.getStringExtra("URL"));
        open = tapped(notifications, "Zweite");
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("6", open.getStringExtra("ID"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        // Started from the tap, MainActivity passes the message URL on as URLTOLOAD to a new
        // screen.
        assertEquals(url, shadowOf(main.get()).getNextStartedActivity().getStringExtra("URLTOLOAD"));
        main.pause().resume();
        // After pause and resume nothing more is started, so the URL is opened only once.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}

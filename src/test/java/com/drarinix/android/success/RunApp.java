/*
 * Runs the whole app once as a manual check: an optional login from system properties, the
 * activity launch, the service built from the intent the activity started, a wait while it polls,
 * then a printout of each posted notification and a tap on the newest one. Nothing is asserted;
 * results go to standard output only.
 */
package com.drarinix.android.success;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric against the server at SngineConfig.Sngine_URL (stubs/server.py),
 * playing the Android system's part and the logged-in caller's:
 * mvn -q test -Dtest=RunApp -Dsession=HASH [-Duser=ID] [-Dkey=KEY] [-Dseconds=20]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String session = System.getProperty("session");
        if (session != null) {
            // Missing user or key become empty strings; an empty key falls back to
            // Sngine_SERVER_KEY.
            NotificationService.getInstance(app).saveUserCredentials(System.getProperty("user", ""), session, System.getProperty("key", ""));
        }

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity shows " + loadedUrl(activity));
        // Builds the service from the intent MainActivity started, as the system would.
        NotificationService service = Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1).get();
        // Multiplying by 1000L keeps a large seconds value from overflowing int.
        Thread.sleep(Integer.getInteger("seconds", 20) * 1000L);

        Notification newest = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Skips the ongoing service notification so only poll results are listed.
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                continue;
            }
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | large icon: " + (n.getLargeIcon() != null)
                + " | opens " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notification_url"));
            // With ">=", a later notification in the list wins a tie on its time.
            if (newest == null || n.when >= newest.when) {
                newest = n;
            }
        }
        if (newest == null) {
            System.out.println("No notification posted");
        } else {
            newest.contentIntent.send();
            // Delivers the tap's intent to the running activity, which loads the notification's
            // url.
            activity.newIntent(shadowOf(app).getNextStartedActivity());
            System.out.println("Tapped " + newest.extras.getCharSequence(Notification.EXTRA_TITLE) + ": MainActivity shows " + loadedUrl(activity));
        }
        // Ends the poller so it stops sending requests once the run is over.
        service.stopPolling();
    }

    private static String loadedUrl(ActivityController<MainActivity> activity) {
        return shadowOf((WebView) shadowOf(activity.get()).getContentView()).getLastLoadedUrl();
    }
}

/*
 * Exercises NotificationService and MainActivity under Robolectric against a MockWebServer whose
 * dispatcher answers each request by matching a path fragment from the replies map, so each test
 * registers only the JSON it needs. setUp points SngineConfig.Sngine_URL at the mock server and by
 * default answers the session lookup with user 7. tearDown stops the shared instance's poller and
 * clears its static field, so no poller or credentials carry into the next test. Tests log in
 * through getInstance as the app would, start the service as the system would, and read results
 * from the shadow NotificationManager. awaitPoll treats the get_push_notifications request as the
 * end of one poll cycle.
 */
package com.drarinix.android.success;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final MockWebServer server = new MockWebServer();
    // Replies by a part of the request path; anything else gets 404
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * One Robolectric application per test; its shadow NotificationManager holds what any service
     * instance posts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private String url;

    @Before
    public void setUp() throws Exception {
        // Matching is on the path only, never the body, and ConcurrentHashMap gives no entry
        // order, so no two keys should both match the same path.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (Map.Entry<String, MockResponse> reply : replies.entrySet()) {
                    // A plain substring test, so the key "avatar.png" also matches the full url +
                    // "avatar.png" and "user_id=3" matches a query string.
                    if (request.getPath().contains(reply.getKey())) {
                        return reply.getValue();
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // server.url("/") ends in "/", as the config field requires, and url keeps the same value
        // for the expectations below.
        url = SngineConfig.Sngine_URL = server.url("/").toString();
        // Every login in a test gets this successful lookup unless the test replaces it.
        reply("get_user_from_session", "{'api_status':'200','user_id':'7'}");
    }

    @After
    public void tearDown() throws Exception {
        // The service's instance and its poller outlive a test otherwise
        NotificationService.getInstance(app).stopPolling();
        // Clearing the static field makes the next getInstance build a fresh object; stopPolling
        // must run first, while the old instance is still reachable.
        Field instance = NotificationService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.shutdown();
    }

    @Test
    public void launchShowsSiteAndStartsService() {
        // setup() runs onCreate; with no notification_url extra the WebView loads Sngine_URL,
        // which equals url.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(url, loadedUrl(activity));
        // The shadow records the start whether it went through startForegroundService or
        // startService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void serviceStartPostsOngoingNotificationAndPollsOnlyWhenLoggedIn() throws Exception {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNotNull(manager.getNotificationChannel("chatonglobal_notifications"));
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel("chatonglobal_service").getImportance());
        Notification ongoing = shadowOf(manager).getNotification(1);
        assertEquals("chatonglobal_service", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
        // Fresh preferences hold no credentials, so starting the service must send nothing within
        // a second.
        assertNull(server.takeRequest(1, SECONDS));

        service.saveUserCredentials("7", "sess", "key");
        service.onStartCommand(null, 0, 2);
        // awaitPoll skips the session lookup sent by saveUserCredentials and waits for the poll's
        // push request.
        awaitPoll(5);
    }

    @Test
    public void loginStoresCredentialsAtOnceThenTheServersUserId() throws Exception {
        NotificationService service = NotificationService.getInstance(app);
        // The 300 ms header delay makes the lookup answer arrive after the two synchronous
        // asserts, proving the caller's id "5" is stored at once.
        replies.put("get_user_from_session", json("{'api_status':'200','user_id':'42'}").setHeadersDelay(300, MILLISECONDS));
        service.saveUserCredentials("5", "abc", "");
        assertTrue(service.isUserLoggedIn());
        assertEquals("5", service.getCurrentUserId());
        RecordedRequest lookup = server.takeRequest(5, SECONDS);
        assertEquals("/requests.php?f=get_user_from_session", lookup.getPath());
        // The empty key passed above is replaced by Sngine_SERVER_KEY in the form body.
        assertEquals("session_hash=abc&server_key=" + SngineConfig.Sngine_SERVER_KEY, lookup.getBody().readUtf8());
        // waitFor gives up silently after 50 × 100 ms = 5 s; the assertEquals below is what fails.
        waitFor(() -> "42".equals(service.getCurrentUserId()));
        assertEquals("42", service.getCurrentUserId());

        // A refused lookup keeps the caller's id
        reply("get_user_from_session", "{'api_status':'400','errors':'bad session'}");
        service.saveUserCredentials("5", "bad", "key");
        server.takeRequest(5, SECONDS);
        // Gives the refused lookup's answer time to be handled before checking that "5" survived
        // it.
        Thread.sleep(500);
        assertEquals("5", service.getCurrentUserId());
    }

    @Test
    public void feedItemsBecomeNotificationsTextedByType() throws Exception {
        // 150 characters, so both truncation limits apply: comment text keeps 97 plus "..." (100
        // in all), like text keeps 47 plus "..." (50).
        String longText = "x".repeat(150);
        reply("get_notifications", "{'api_status':200,'notifications':["
            + item("1", 0, "comment", "{'text':'" + longText + "'}", url + "avatar.png") + ","
            + item("2", 0, "like", "{'text':'" + longText + "'}", "") + ","
            + item("3", 0, "reaction", "{}", "") + ","
            + item("4", 0, "share", "{'text':'my post'}", "") + ","
            + item("5", 0, "follow", "{}", "") + ","
            + item("6", 1, "comment", "{'text':'old'}", "") + "]}");
        // Read relative to the working directory and served as real image bytes so a large icon
        // can be decoded.
        replies.put("avatar.png", new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("stubs/avatar.png")))));
        startLoggedIn();
        awaitPoll(5);

        // The avatar's download delays one of them
        waitFor(() -> posted().size() >= 5);
        // Six items but five notifications: item 6 has seen = 1.
        assertEquals(5, posted().size());
        Notification comment = notification("1");
        assertEquals("User 1", title(comment));
        assertEquals("💬 " + "x".repeat(97) + "...", text(comment));
        assertNotNull(comment.getLargeIcon());
        assertEquals("❤️ Liked: \"" + "x".repeat(47) + "...\"", text(notification("2")));
        // Without node text, a reaction falls back to type_text behind its emoji, and a follow
        // shows type_text alone.
        assertEquals("❤️ did something", text(notification("3")));
        assertEquals("🔄 Shared: \"my post\"", text(notification("4")));
        assertEquals("did something", text(notification("5")));
        assertNull(notification("2").getLargeIcon());
    }

    @Test
    public void unreadMessagesNotifyFromTheirSender() throws Exception {
        reply("get_push_notifications", "{'api_status':'200','messages':[{'id':'1','from_id':'3','text':'hi','seen':0},"
            + "{'id':'2','from_id':'4','text':'yo','seen':0},{'id':'3','from_id':'3','text':'old','seen':1}]}");
        // Only sender 3 has a profile reply; sender 4's lookup gets 404, so its title falls back
        // to "New Message".
        reply("user_id=3", "{'api_status':'200','user_data':{'name':'Ann','avatar':''}}");
        startLoggedIn();
        awaitPoll(5);

        assertEquals(2, posted().size());
        Notification fromAnn = notification("msg_1");
        assertEquals("Ann", title(fromAnn));
        assertEquals("💬 hi", text(fromAnn));
        assertEquals(url + "/messages", tapUrl(fromAnn));
        assertEquals("New Message", title(notification("msg_2")));
    }

    @Test
    public void shownItemsAreNotShownAgainByALaterPollOrARestart() throws Exception {
        reply("get_notifications", "{'api_status':'200','notifications':[" + item("1", 0, "follow", "{}", "") + "]}");
        reply("get_push_notifications", "{'api_status':'200','messages':[{'id':'1','from_id':'3','text':'hi','seen':0}]}");
        NotificationService service = startLoggedIn();
        awaitPoll(5);
        assertEquals(2, posted().size());
        // Emptying the shadow means posted() below only counts notifications from the later polls.
        manager.cancelAll();

        service.stopPolling();
        service.startPolling();
        awaitPoll(5);
        service.stopPolling();
        // A second service object with its own start; shown ids must outlast both the poller and
        // the first service object.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 2);
        awaitPoll(5);
        assertEquals(0, posted().size());
    }

    @Test
    public void tapOpensTheItemsPageInTheRunningActivity() throws Exception {
        // Item 1's url becomes absolute and must reach the tap intent unchanged, while item 2
        // keeps the relative "/posts/2", which is prefixed with url.
        reply("get_notifications", "{'api_status':'200','notifications':["
            + item("1", 0, "follow", "{}", "").replace("/posts/1", "https://example.org/posts/1") + ","
            + item("2", 0, "follow", "{}", "") + "]}");
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        startLoggedIn();
        awaitPoll(5);
        assertEquals("https://example.org/posts/1", tapUrl(notification("1")));

        notification("2").contentIntent.send();
        // send() records the started activity; newIntent hands it to the running activity's
        // onNewIntent, which reloads the WebView.
        running.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(url + "/posts/2", loadedUrl(running.get()));
    }

    @Test
    public void logoutStopsPollingAndForgetsCredentialsAndShownIds() throws Exception {
        reply("get_notifications", "{'api_status':'200','notifications':[" + item("1", 0, "follow", "{}", "") + "]}");
        NotificationService service = startLoggedIn();
        awaitPoll(5);
        service.clearUserData();
        assertFalse(service.isUserLoggedIn());
        assertNull(service.getCurrentUserId());

        // A poller still running would make startPolling return without polling
        manager.cancelAll();
        // Item 1 posts again only if clearUserData also forgot the ids already shown.
        service.saveUserCredentials("7", "sess", "key");
        service.startPolling();
        awaitPoll(5);
        assertEquals(1, posted().size());
    }

    @Test
    public void testNotificationShowsThroughAnInstanceMadeBeforeTheService() {
        // getInstance runs before any service is created, so the instance must post without the
        // service's onCreate.
        NotificationService.getInstance(app).showTestNotification();
        Notification test = notification("test_123");
        assertEquals("Test Notification", title(test));
        assertEquals(url + "/", tapUrl(test));
    }

    @Test
    public void pollingRunsOnceAtATimeAndRestartsAfterStop() throws Exception {
        // A poller that an instance from getInstance started gives way to the service's own
        NotificationService.getInstance(app).saveUserCredentials("7", "sess", "key");
        // Consumes the session lookup so awaitPoll below sees only poll requests.
        server.takeRequest(5, SECONDS);
        NotificationService.getInstance(app).startPolling();
        awaitPoll(5);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        awaitPoll(5);
        service.startPolling();
        // A second startPolling while a poller runs must send nothing.
        assertNull(server.takeRequest(1, SECONDS));
        service.stopPolling();
        // After stopPolling nothing may be requested for 15 s.
        assertNull(server.takeRequest(15, SECONDS));
        service.startPolling();
        awaitPoll(5);
    }

    @Test
    public void failedRepliesPostNothingAndTheNextPollStillRuns() throws Exception {
        // An HTTP 500 for the feed and api_status 400 for messages must post nothing.
        replies.put("get_notifications", new MockResponse().setResponseCode(500));
        reply("get_push_notifications", "{'api_status':'400'}");
        startLoggedIn();
        awaitPoll(5);
        assertEquals(0, posted().size());

        replies.put("get_notifications", new MockResponse().setBody("not json"));
        reply("get_push_notifications", "{'api_status':'200','messages':[{'id':'1','from_id':'3','text':'hi','seen':0}]}");
        // Waits up to 20 s, so the next scheduled poll must come within that time despite the
        // earlier failures.
        awaitPoll(20);
        assertEquals(1, posted().size());
    }

    @Test
    public void noServerKeyStoredMeansNoRequest() throws Exception {
        // User id and session are stored with no server key under the preference file and keys the
        // service reads.
        app.getSharedPreferences("NotificationPrefs", 0).edit().putString("user_id", "7").putString("session", "sess").commit();
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        assertNull(server.takeRequest(2, SECONDS));
    }

    private void reply(String pathPart, String body) {
        replies.put(pathPart, json(body));
    }

    /**
     * Bodies are written with single quotes and turned into JSON, so a body cannot hold a literal
     * apostrophe.
     */
    private static MockResponse json(String body) {
        return new MockResponse().setBody(body.replace('\'', '"'));
    }

    /**
     * Builds one feed entry whose url is "/posts/" + id, notifier name "User " + id and type_text
     * "did something"; node is raw JSON.
     */
    private static String item(String id, int seen, String type, String node, String avatar) {
        return "{'id':'" + id + "','seen':" + seen + ",'type':'" + type + "','type_text':'did something','url':'/posts/" + id
            + "','node':" + node + ",'notifier':{'name':'User " + id + "','avatar':'" + avatar + "'}}";
    }

    /** Logs in as the app does, then starts the service as the system does. */
    private NotificationService startLoggedIn() throws Exception {
        NotificationService.getInstance(app).saveUserCredentials("7", "sess", "key");
        // Taking the lookup here keeps it out of later awaitPoll calls.
        assertTrue(server.takeRequest(5, SECONDS).getPath().contains("get_user_from_session"));
        return Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
    }

    /** Waits for a poll's last request, then gives its replies time to be shown. */
    private void awaitPoll(int seconds) throws Exception {
        RecordedRequest request;
        do {
            // Each take may wait the full time, so requests for the feed, avatars or senders are
            // skipped until the push request arrives.
            request = server.takeRequest(seconds, SECONDS);
            assertNotNull("no poll", request);
        } while (!request.getPath().contains("get_push_notifications"));
        // Lets the replies be parsed and notifications posted before the test inspects them.
        Thread.sleep(500);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    private List<Notification> posted() {
        // Drops the ongoing service notification, which uses the service channel.
        return shadowOf(manager).getAllNotifications().stream()
            .filter(n -> n.getChannelId().equals("chatonglobal_notifications")).collect(Collectors.toList());
    }

    private Notification notification(String id) {
        // Notifications are looked up by the String hash of the item key, for example "msg_1" or
        // "test_123".
        return shadowOf(manager).getNotification(id.hashCode());
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String tapUrl(Notification n) {
        // The same extra MainActivity.loadPage reads.
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notification_url");
    }

    private static String loadedUrl(MainActivity activity) {
        // The content view is the WebView MainActivity set in onCreate.
        return shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl();
    }
}

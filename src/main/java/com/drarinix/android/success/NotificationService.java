/*
 * Polls a remote server on a fixed schedule for unread notifications and chat messages, and posts
 * each new one as an Android system notification while running as a foreground service.
 * Credentials (user id, session, server key) live in private SharedPreferences.
 * saveUserCredentials writes them and then, on a background thread, replaces the user id with one
 * resolved from the session. startPolling schedules checkForNotifications every 15 seconds on a
 * single-thread executor; each run calls two endpoints through makeApiRequest and passes the JSON
 * replies to processNotifications and processMessages. Ids already shown are kept in a set that is
 * also persisted, and a static instance is shared between getInstance callers and the
 * system-created service.
 */
package com.drarinix.android.success;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NotificationService - Native background service for notifications
 *
 * This service handles polling for new notifications from the Sngine server.
 */
public class NotificationService extends Service {
    private static final String TAG = "NotificationService";
    /**
     * Private preference file holding the credentials and the seen-id set; clearUserData wipes
     * every key in it.
     */
    private static final String PREFS_NAME = "NotificationPrefs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SESSION = "session";
    private static final String KEY_SERVER_KEY = "server_key";
    /**
     * Key of the persisted string set of ids already notified; message ids are stored with a
     * "msg_" prefix so they stay apart from regular notification ids.
     */
    private static final String KEY_SEEN_NOTIFICATIONS = "seen_notifications";
    /**
     * High-importance channel used for content notifications, separate from the minimal-importance
     * channel of the persistent service notice.
     */
    private static final String CHANNEL_ID = "chatonglobal_notifications";
    private static final String FOREGROUND_CHANNEL_ID = "chatonglobal_service";

    // Polling interval in seconds (adjust as needed)
    private static final int POLL_INTERVAL_SECONDS = 15;
    /**
     * Null until the first startPolling; after stopPolling it stays shut down, and the next
     * startPolling replaces it with a new executor.
     */
    private ScheduledExecutorService scheduler;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;
    /**
     * In-memory copy of the seen ids, read from prefs in initializeService, checked before showing
     * an item and extended by markAsSeen.
     */
    private Set<String> seenNotifications;
    /**
     * Shared instance, either built by getInstance outside the system lifecycle or set by onCreate
     * to the system-created service.
     */
    private static NotificationService instance;

    /**
     * On the first call it builds, attaches and initializes an instance; later calls return that
     * same object until onCreate replaces it.
     */
    public static NotificationService getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationService();
            // Without a base context, getApplicationContext in showNotification would throw
            instance.attachBaseContext(context.getApplicationContext());
            // Prefs, the notification manager and the seen set are all read through the
            // application context passed in here.
            instance.initializeService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Shared setup for both creation paths; each call loads a fresh copy of the seen set as stored
     * at that moment and registers the high-importance channel.
     */
    private void initializeService(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Copy the stored set, since the instance returned by SharedPreferences must not be modified
        seenNotifications = new HashSet<>(prefs.getStringSet(KEY_SEEN_NOTIFICATIONS, new HashSet<>()));
        createNotificationChannel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An instance made earlier by getInstance stops polling; onStartCommand polls on this one.
        if (instance != null) {
            instance.stopPolling();
        }
        // From here on getInstance returns the system-managed service rather than any earlier
        // hand-built one.
        instance = this;
        // Reloads the seen set from prefs, so ids that markAsSeen already applied on the older
        // instance carry over.
        initializeService(this);
        Log.d(TAG, "NotificationService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start request; the foreground notice is posted each time, while polling
        // is started at most once.
        Log.d(TAG, "NotificationService started");

        // Create and show persistent notification
        createForegroundNotification();

        // Start polling for notifications if user is logged in
        if (isUserLoggedIn()) {
            // startPolling returns early while a scheduler is running, so repeated start commands
            // do not add extra schedules.
            startPolling();
        }

        // Service will restart if killed
        return START_STICKY;
    }

    /**
     * Shutting the scheduler lets a check already in progress finish but starts no further runs.
     */
    @Override
    public void onDestroy() {
        stopPolling();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Create a persistent notification to keep the service running
     */
    private void createForegroundNotification() {
        // Create notification channel for foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating a channel with the same id on each start does not reset settings the
            // user changed; the platform only updates its name and description.
            NotificationChannel channel = new NotificationChannel(
                FOREGROUND_CHANNEL_ID,
                "Background Service",
                NotificationManager.IMPORTANCE_MIN // Minimal importance = no sound/vibration
            );
            channel.setDescription(""); // Empty description
            channel.setShowBadge(false); // No notification badge
            channel.setSound(null, null); // No sound
            channel.enableVibration(false); // No vibration
            channel.enableLights(false); // No lights

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Create intent to open app when notification is tapped
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 with no update flag; an explicit mutability flag such as FLAG_IMMUTABLE
        // is required when targeting Android 12 and later. The notification built below is posted
        // with the fixed id 1.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        );

        // Build the notification
        Notification notification = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setPriority(NotificationCompat.PRIORITY_MIN) // Minimal priority
            .setContentIntent(pendingIntent)
            .setOngoing(true) // Can't be dismissed
            .setSound(null) // No sound
            .setVibrate(null) // No vibration
            .build();

        // Start foreground with a minimal notification
        startForeground(1, notification);
    }

    /**
     * Create notification channel for Android 8.0+
     */
    private void createNotificationChannel() {
        // Channels exist only from Android 8.0; on older versions the builder priority in
        // showNotification sets how prominent the notification is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "ChatOn Global Notifications",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Notifications for messages, likes, comments, and calls");
            channel.enableVibration(true);
            channel.enableLights(true);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Get the application context
     */
    private Context getContext() {
        // For an instance built by getInstance, this works through the base context attached
        // there.
        return this.getApplicationContext();
    }

    /**
     * Save user credentials for polling
     */
    public void saveUserCredentials(String userId, String session, String serverKey) {
        // Falls back to the configured key when the caller passes null or an empty string; for
        // example "" yields SngineConfig.Sngine_SERVER_KEY.
        final String finalServerKey = (serverKey != null && !serverKey.isEmpty()) ?
            serverKey : SngineConfig.Sngine_SERVER_KEY;

        // Save session immediately
        prefs.edit()
            .putString(KEY_USER_ID, userId)
            .putString(KEY_SESSION, session)
            .putString(KEY_SERVER_KEY, finalServerKey)
            .apply();

        // At this point KEY_USER_ID holds the caller's value, so a poll that runs before the
        // background lookup finishes sends that value.
        Log.d(TAG, "Session saved, now fetching actual user_id from server...");

        // Fetch the actual user_id from the server in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread because Android forbids network calls on the main
                    // thread.
                    String actualUserId = getUserIdFromSession(session, finalServerKey);
                    if (actualUserId != null) {
                        // Replaces the stored id only on success; on null or an exception the
                        // caller's value stays in place.
                        prefs.edit().putString(KEY_USER_ID, actualUserId).apply();
                        Log.d(TAG, "User credentials saved: userId=" + actualUserId);
                    } else {
                        Log.e(TAG, "Failed to get user_id from session");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error getting user_id from session", e);
                }
            }
        }).start();
    }

    /**
     * Fetch user_id from server using session token
     */
    private String getUserIdFromSession(String sessionHash, String serverKey) {
        // Posts a form body with the session and key, reads the whole reply, and returns user_id
        // only when the HTTP code is 200 and api_status is "200". Every other path, including
        // exceptions, returns null, and the connection is always disconnected.
        HttpURLConnection conn = null;
        try {
            Log.d(TAG, "Fetching user_id for session...");

            URL url = new URL(SngineConfig.Sngine_URL + "requests.php?f=get_user_from_session");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            // Both connect and read are capped at 10 seconds, so a stalled server costs at most
            // about 20 seconds on the background thread.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // Create request body
            String data = "session_hash=" + sessionHash + "&server_key=" + serverKey;

            Log.d(TAG, "Sending request to: " + url.toString());
            OutputStream os = conn.getOutputStream();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            os.write(data.getBytes());
            os.flush();
            os.close();

            // getResponseCode completes the request and blocks until the status line arrives.
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Response code: " + responseCode);

            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream())
                );
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line JSON reply is joined into one line,
                // which still parses.
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                in.close();

                String responseStr = response.toString();
                Log.d(TAG, "API Response: " + responseStr);

                JSONObject jsonResponse = new JSONObject(responseStr);
                // getString turns a numeric 200 into "200", so the check matches whether the
                // server sends the status as a number or a string.
                if (jsonResponse.getString("api_status").equals("200")) {
                    String userId = jsonResponse.getString("user_id");
                    Log.d(TAG, "✅ Got user_id from session: " + userId);
                    return userId;
                } else {
                    Log.e(TAG, "❌ API error: " + jsonResponse.optString("errors", "Unknown error"));
                }
            } else {
                Log.e(TAG, "❌ HTTP error code: " + responseCode);
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to get user_id from session", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Start polling for new notifications
     */
    public void startPolling() {
        // Guards against a second schedule while one is active.
        if (scheduler != null && !scheduler.isShutdown()) {
            return; // Already running
        }

        String userId = prefs.getString(KEY_USER_ID, null);
        String session = prefs.getString(KEY_SESSION, null);

        // Only the user id and session are required here; a missing server key is caught on each
        // run in checkForNotifications.
        if (userId == null || session == null) {
            Log.d(TAG, "Cannot start polling: user not logged in");
            return;
        }

        // A single thread means checks never overlap: scheduleAtFixedRate delays the next run if
        // one overruns, and the first run starts immediately. An uncaught exception would cancel
        // all later runs, and checkForNotifications catches Exception so one failed check does not
        // stop the schedule.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkForNotifications();
            }
        }, 0, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);

        Log.d(TAG, "Notification polling started");
    }

    /**
     * Stop polling for notifications
     */
    public void stopPolling() {
        // shutdown, unlike shutdownNow, does not interrupt a check that is already running.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            Log.d(TAG, "Notification polling stopped");
        }
    }

    /**
     * Check for new notifications from the server
     */
    private void checkForNotifications() {
        // Credentials are reread on every run, so values written by saveUserCredentials take
        // effect on the next tick without restarting polling.
        final String userId = prefs.getString(KEY_USER_ID, null);
        final String session = prefs.getString(KEY_SESSION, null);
        final String serverKey = prefs.getString(KEY_SERVER_KEY, null);

        // Skips this tick but keeps the schedule alive, so polling resumes once all three values
        // are present.
        if (userId == null || session == null || serverKey == null) {
            Log.d(TAG, "Cannot check notifications - missing credentials: userId=" + (userId != null) + ", session=" + (session != null) + ", serverKey=" + (serverKey != null));
            return;
        }

        Log.d(TAG, "Checking for notifications for user: " + userId);

        try {
            // 1. Get regular notifications (likes, comments, shares, friend requests, etc.)
            String notificationsUrl = SngineConfig.Sngine_URL + "app_api.php?application=phone&type=get_notifications";
            // Notifications are fetched before messages; a null reply here only skips the first
            // step, and messages are still fetched.
            String notificationsResponse = makeApiRequest(notificationsUrl, userId, session, serverKey);
            if (notificationsResponse != null) {
                // Logs at most the first 200 characters; Math.min keeps substring within range for
                // shorter replies.
                Log.d(TAG, "Notifications response: " + notificationsResponse.substring(0, Math.min(200, notificationsResponse.length())));
                processNotifications(notificationsResponse);
            } else {
                Log.d(TAG, "No notifications response received");
            }

            // 2. Get new messages
            String messagesUrl = SngineConfig.Sngine_URL + "app_api.php?application=phone&type=get_push_notifications";
            String messagesResponse = makeApiRequest(messagesUrl, userId, session, serverKey);
            if (messagesResponse != null) {
                Log.d(TAG, "Messages response: " + messagesResponse.substring(0, Math.min(200, messagesResponse.length())));
                processMessages(messagesResponse);
            } else {
                Log.d(TAG, "No messages response received");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking notifications", e);
        }
    }

    /**
     * Make an API request with user credentials
     */
    private String makeApiRequest(String urlString, String userId, String session, String serverKey) {
        // Returns the raw body on HTTP 200, and null for any other code or any exception, so
        // callers only need a null check.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // Create request body
            String data = "user_id=" + userId + "&s=" + session + "&server_key=" + serverKey;

            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();

            // Any non-200 code, including redirects, produces null without reading the body.
            if (conn.getResponseCode() == 200) {
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream())
                );
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                in.close();
                return response.toString();
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "API request failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Process notifications from API response
     */
    private void processNotifications(String jsonResponse) {
        // A missing required field in any item throws, and the outer catch ends the loop, so later
        // items in the same reply wait for the next poll.
        try {
            JSONObject response = new JSONObject(jsonResponse);
            if (response.getString("api_status").equals("200")) {
                JSONArray notifications = response.getJSONArray("notifications");

                // Items are handled in server order, and each is shown and recorded before the
                // next one is read.
                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject notif = notifications.getJSONObject(i);
                    String notifId = notif.getString("id");

                    // Skip if already seen/notified
                    int seen = notif.optInt("seen", 0);
                    // An item must be unread on the server and also absent from the local set;
                    // optInt defaults to 0, so a missing seen field counts as unread.
                    if (seen == 0 && !seenNotifications.contains(notifId)) {
                        // Extract notification details
                        JSONObject notifier = notif.getJSONObject("notifier");
                        String senderName = notifier.getString("name");
                        String senderAvatar = notifier.optString("avatar", "");
                        String type = notif.optString("type", "");
                        // Used as the body unless a node with text gives a more specific one
                        // below; types other than comment, like, reaction and share keep it.
                        String message = notif.optString("type_text", "New notification");

                        // Parse notification type and create appropriate message
                        if (notif.has("node")) {
                            JSONObject node = notif.getJSONObject("node");

                            // Comments allow 100 characters: a 150-character text becomes its
                            // first 97 characters plus "...", 100 in total.
                            if (type.equals("comment")) {
                                // Comment notification
                                if (node.has("text")) {
                                    String commentText = node.getString("text");
                                    if (commentText.length() > 100) {
                                        commentText = commentText.substring(0, 97) + "...";
                                    }
                                    message = "💬 " + commentText;
                                }
                            } else if (type.equals("like") || type.equals("reaction")) {
                                // Like/reaction notification
                                if (node.has("text")) {
                                    String postText = node.getString("text");
                                    // Likes and shares allow 50 characters: a 60-character text
                                    // becomes 47 characters plus "...".
                                    if (postText.length() > 50) {
                                        postText = postText.substring(0, 47) + "...";
                                    }
                                    message = "❤️ Liked: \"" + postText + "\"";
                                } else {
                                    // Without node text, the like marker is put in front of
                                    // type_text or the default message.
                                    message = "❤️ " + message;
                                }
                            } else if (type.equals("share")) {
                                // Share notification
                                if (node.has("text")) {
                                    String shareText = node.getString("text");
                                    if (shareText.length() > 50) {
                                        shareText = shareText.substring(0, 47) + "...";
                                    }
                                    message = "🔄 Shared: \"" + shareText + "\"";
                                }
                            }
                        }

                        // Show notification
                        String url = notif.optString("url", "");
                        // The server id doubles as the notification id, so it also picks the
                        // PendingIntent request code and the system notification slot.
                        showNotification(notifId, senderName, message, url, senderAvatar);
                        // Recorded only after showNotification returns; if it throws, the item is
                        // not marked and is tried again on the next poll.
                        markAsSeen(notifId);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing notifications", e);
        }
    }

    /**
     * Process messages from API response
     */
    private void processMessages(String jsonResponse) {
        // Mirrors processNotifications for chat messages, but each new message costs one extra
        // request to look up its sender.
        try {
            JSONObject response = new JSONObject(jsonResponse);

            Log.d(TAG, "Processing messages response: " + jsonResponse.substring(0, Math.min(300, jsonResponse.length())));

            if (response.getString("api_status").equals("200")) {
                JSONArray messages = response.getJSONArray("messages");

                Log.d(TAG, "Found " + messages.length() + " messages in response");

                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    // A missing id throws and ends processing of the remaining messages for this
                    // poll.
                    String messageId = message.getString("id");

                    // Skip if already seen (seen == 0 means unread)
                    int seen = message.optInt("seen", 0);
                    Log.d(TAG, "Message ID: " + messageId + ", seen: " + seen + ", already notified: " + seenNotifications.contains("msg_" + messageId));

                    // The "msg_" prefix keeps message ids from matching regular notification ids
                    // in the shared set.
                    if (seen == 0 && !seenNotifications.contains("msg_" + messageId)) {
                        // Extract message details
                        String fromId = message.optString("from_id", "");
                        String messageText = message.optString("text", "New message");

                        // Fetch sender's name
                        String senderName = "New Message";
                        String senderAvatar = "";

                        // If the lookup fails, the title stays "New Message" and no avatar is
                        // loaded.
                        try {
                            String userDataUrl = SngineConfig.Sngine_URL + "app_api.php?application=phone&type=get_user_data&user_id=" + fromId;
                            // Credentials are reread here instead of being passed in from
                            // checkForNotifications.
                            String userId = prefs.getString(KEY_USER_ID, null);
                            String session = prefs.getString(KEY_SESSION, null);
                            String serverKey = prefs.getString(KEY_SERVER_KEY, null);

                            String userResponse = makeApiRequest(userDataUrl, userId, session, serverKey);
                            if (userResponse != null) {
                                JSONObject userJson = new JSONObject(userResponse);
                                if (userJson.getString("api_status").equals("200")) {
                                    JSONObject userData = userJson.getJSONObject("user_data");
                                    // Falls back to "User" only when the lookup succeeded but the
                                    // reply has no name.
                                    senderName = userData.optString("name", "User");
                                    senderAvatar = userData.optString("avatar", "");
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error fetching sender data", e);
                        }

                        // Truncate message if too long
                        if (messageText.length() > 100) {
                            messageText = messageText.substring(0, 97) + "...";
                        }

                        Log.d(TAG, "Showing message notification from: " + senderName);

                        // Show notification
                        showNotification("msg_" + messageId, senderName, "💬 " + messageText, "/messages", senderAvatar);
                        // Tapping opens "/messages", which showNotification resolves against the
                        // base URL.
                        markAsSeen("msg_" + messageId);
                    }
                }
            } else {
                Log.e(TAG, "API returned non-200 status for messages");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing messages", e);
        }
    }

    /**
     * Show a system notification with avatar
     */
    private void showNotification(final String notifId, final String title, final String body, String url, String avatarUrl) {
        // Builds the tap intent and the notification, then posts it either right away or, when an
        // avatar URL is given, from a background thread after the image load.
        Context context = getContext();

        // Create intent to open app when notification is tapped
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP with SINGLE_TOP sends the tap to an existing MainActivity instead of stacking
        // a new one; NEW_TASK lets the application context start it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Add URL data if available
        if (url != null && !url.isEmpty()) {
            // If URL is relative, make it absolute
            if (!url.startsWith("http")) {
                // A relative path such as "/messages" becomes Sngine_URL + "/messages";
                // startsWith("http") also matches https links, which are kept unchanged.
                url = SngineConfig.Sngine_URL + url;
            }
            notificationIntent.putExtra("notification_url", url);
        }

        // Using the id's hash as the request code gives each id its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is shown again.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            notifId.hashCode(),
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Create the notification builder
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setVibrate(new long[]{0, 500, 200, 500});

        // Load and set avatar if URL is provided
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // Load image in background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The blocking download runs off the polling thread, so a slow avatar does
                        // not delay the next item.
                        Bitmap avatar = loadImageFromUrl(avatarUrl);
                        if (avatar != null) {
                            // The builder is shared with this thread and posted once after the
                            // load, so the large icon is set only when decoding succeeded.
                            builder.setLargeIcon(avatar);
                        }
                        // Show notification with or without avatar
                        if (notificationManager != null) {
                            // The same hash id as the tap intent; posting the same id again
                            // replaces the earlier notification.
                            notificationManager.notify(notifId.hashCode(), builder.build());
                        }
                    } catch (Exception e) {
                        // loadImageFromUrl catches its own errors, so this path covers failures in
                        // building or posting.
                        Log.d(TAG, "Could not load avatar, showing notification without it");
                        // Show notification without avatar
                        if (notificationManager != null) {
                            notificationManager.notify(notifId.hashCode(), builder.build());
                        }
                    }
                }
            }).start();
        } else {
            // No avatar, show immediately
            if (notificationManager != null) {
                // Posted synchronously on the caller's thread when there is no avatar.
                notificationManager.notify(notifId.hashCode(), builder.build());
            }
        }

        // Logged right after the call, which can be before the avatar thread has posted.
        Log.d(TAG, "Notification shown: " + title + " - " + body);
    }

    /**
     * Load image from URL
     */
    private Bitmap loadImageFromUrl(String urlString) {
        // Plain GET with 5-second connect and read limits; BitmapFactory.decodeStream returns null
        // for data it cannot decode, and errors are logged and also return null.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(5000); // 5 second timeout
            connection.setReadTimeout(5000);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Error loading image from URL: " + urlString, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Show notification without avatar
     */
    private void showNotification(String notifId, String title, String body, String url) {
        // Passes a null avatar, so the notification is posted immediately on the caller's thread.
        showNotification(notifId, title, body, url, null);
    }

    /**
     * Mark a notification as seen
     */
    private void markAsSeen(String notifId) {
        // The set only grows while logged in, and clearUserData is what empties it.
        seenNotifications.add(notifId);
        // apply writes to disk asynchronously; the in-memory set is already updated, so the
        // current process sees the change at once.
        prefs.edit().putStringSet(KEY_SEEN_NOTIFICATIONS, seenNotifications).apply();
    }

    /**
     * Clear all stored data (on logout)
     */
    public void clearUserData() {
        // Polling stops first, so a later tick cannot send the credentials that are about to be
        // removed.
        stopPolling();
        // Clears every key in the file, including the seen ids, so after logout isUserLoggedIn
        // returns false and earlier items may be shown again for the next account.
        prefs.edit().clear().apply();
        seenNotifications.clear();
        Log.d(TAG, "User data cleared");
    }

    /**
     * Test method to show a notification immediately (for debugging)
     */
    public void showTestNotification() {
        // The fixed id "test_123" makes repeated tests replace one notification instead of adding
        // new ones.
        showNotification("test_123", "Test Notification", "This is a test notification from ChatOn Global", "/");
        Log.d(TAG, "Test notification shown");
    }

    /**
     * Get the current user ID
     */
    public String getCurrentUserId() {
        // Can still hold the caller's value from saveUserCredentials until the background lookup
        // replaces it.
        return prefs.getString(KEY_USER_ID, null);
    }

    /**
     * Check if user is logged in
     */
    public boolean isUserLoggedIn() {
        // Checks only that both values are present, not whether the session is still accepted by
        // the server.
        String userId = prefs.getString(KEY_USER_ID, null);
        String session = prefs.getString(KEY_SESSION, null);
        return userId != null && session != null;
    }
}

/*
 * Simulates friend-request pushes by broadcasting the intent the Parse SDK's receiver listens for,
 * then checks what the app does with them: it raises the main screen's badge while that screen is
 * resumed, and otherwise posts notification 1 with accept and decline actions. The server side is
 * checked through row and length. Pushes the app sends are captured by the interceptor that
 * recordPushes installs; the tests that use it call it before creating any users. A @Before hook
 * makes URL content lookups return a stream, as on Android, for the receiver's picture fetch.
 */
package branerel.FIFA.ScoreRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import branerel.FIFA.ScoreRecorder.AppMain.activities.MainActivity;
import branerel.FIFA.ScoreRecorder.AppMain.activities.UserProfileScreen;
import branerel.FIFA.ScoreRecorder.AppMain.data.GlobalJsonArray;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.SharedPreferenceManager;
import branerel.com.app.fifa.R;

/**
 * Friend-request pushes, delivered as the Parse SDK delivers them: the badge while the main screen
 * is in front, otherwise a notification whose accept / decline actions update both users' lists.
 */
public class PushTest extends AppTest {

    /** The alert of the push AddFriendsScreen sends with a friend request. */
    private static String requestAlert(ParseUser from) throws Exception {
        // Builds the alert with email, object id and full name, plus the picture URL only when the
        // sender has a picture, and sets the fromaddFriendsScreen flag to true.
        HashMap<String, String> map = new HashMap<>();
        map.put(Constants.UserEmail, from.getEmail());
        map.put(Constants.ParseUserObjectID, from.getObjectId());
        map.put(Constants.UserFullname, from.getString(Constants.UserFullname));
        if (from.getParseFile(Constants.UserImageFile) != null) {
            map.put(Constants.UserImageFile, from.getParseFile(Constants.UserImageFile).getUrl());
        }
        return new JSONObject(map).put(Constants.fromaddFriendsScreen, true).toString();
    }

    /** Delivers a push to the manifest's receiver, as the Parse SDK does. */
    private void deliver(String alert) throws Exception {
        // setPackage limits delivery to the app's own receiver. The alert goes into the
        // com.parse.Data extra as a JSON object under "alert", and idling the main looper runs the
        // receiver before deliver returns.
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName());
        app.sendBroadcast(intent.putExtra("com.parse.Data", new JSONObject().put("alert", alert).toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification the receiver posts once its picture is fetched. */
    private Notification notification() {
        // The notification appears only after the sender's picture has been fetched, so the test
        // polls for id 1 rather than reading it at once.
        waitFor("the notification", () -> shadowOf(notifications()).getNotification(1) != null);
        return shadowOf(notifications()).getNotification(1);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The entries of the user's list on the server. */
    private static int length(ParseUser user, String key) {
        // Reads the user's row from the server. A missing list counts as 0 entries, and checked
        // exceptions are wrapped so the waitFor lambdas can call this.
        try {
            JSONArray list = row(user).getJSONArray(key);
            return list == null ? 0 : list.length();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Restarts Parse as ApplicationInitializer starts it, recording the bodies of push requests. */
    private List<String> recordPushes() {
        // Records the bodies of requests whose path ends in /push, copied through an okio Buffer
        // and read as UTF-8; every request, recorded or not, goes on unchanged.
        List<String> pushes = new ArrayList<>();
        restartParse(chain -> {
            if (chain.request().url().encodedPath().endsWith("/push")) {
                Buffer body = new Buffer();
                chain.request().body().writeTo(body);
                pushes.add(body.readUtf8());
            }
            return chain.proceed(chain.request());
        });
        return pushes;
    }

    /**
     * URL.getContent() answers as on Android, with the response stream, where the JVM gives an AWT
     * image source.
     */
    @Before
    public void deviceAsAndroid() {
        // The content handler factory can be set only once per JVM; a second call throws an Error,
        // which is caught so later tests keep the first factory, and it behaves the same.
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    // Returns the raw stream whatever the content type is.
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
    }

    private static TextView badge(MainActivity main) {
        // The counter is a TextView inside the action view of the toolbar's notification menu
        // item.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        return (TextView) toolbar.getMenu().findItem(R.id.notification_image).getActionView().findViewById(R.id.counter);
    }

    @Test
    public void requestPushWhileMainScreenInFrontShowsBadge() throws Exception {
        ParseUser a = signUpVerified("Ann Front", "Arsenal");
        ParseUser b = signUpVerified("Ben Front", "Chelsea");
        // One stored request and a recorded count of 1 mean the server list is not empty, yet the
        // badge starts hidden. Clearing the global list lets the wait below tell when the screen
        // has read the list again.
        ParseObject rowB = row(b);
        // an earlier request, seen on another run, whose push came while the app was closed
        rowB.put(Constants.FriendsRequestsJSON, new JSONArray().put(new JSONObject().put(Constants.UserEmail, "old@example.com")));
        rowB.save();
        SharedPreferenceManager.updateValueOfFriendsRequest(app, 1);
        GlobalJsonArray.setFriendsRequests(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("requests read on resume", () -> GlobalJsonArray.getFriendsRequests() != null);
        assertEquals(View.GONE, badge(controller.get()).getVisibility());

        // The new request makes two on the server, one more than already seen, so the badge shows
        // "1".
        request(a, b);
        deliver(requestAlert(a));
        assertEquals(View.VISIBLE, badge(controller.get()).getVisibility());
        assertEquals("1", badge(controller.get()).getText().toString());
        // While the main screen is in front, the push changes only the badge and posts no
        // notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // Once the main screen leaves the front, a push becomes a notification.
        controller.pause().stop();
        // The same push, delivered after pause and stop, turns into a notification.
        deliver(requestAlert(a));
        waitFor("the notification", () -> shadowOf(notifications()).size() == 1);
    }

    @Test
    public void acceptFromNotificationMakesFriendsAndNotifiesSender() throws Exception {
        List<String> pushes = recordPushes();
        ParseUser a = signUpVerified("Amy Sender", "Arsenal");
        // Uses a real PNG from the resources, so the sender has a picture URL that the
        // notification's large icon is read from.
        ParseFile picture = new ParseFile("Image.PNG", Files.readAllBytes(new File("src/main/res/drawable/ic_check.png").toPath()));
        picture.save();
        a.put(Constants.UserImageFile, picture);
        a.save();
        ParseUser b = signUpVerified("Bea Taker", "Chelsea"); // no picture
        request(a, b);

        deliver(requestAlert(a));
        Notification requestNote = notification();
        assertEquals("Amy Sender sent you a friend request", text(requestNote));
        assertNotNull(requestNote.getLargeIcon()); // the sender's picture, read from its URL
        assertEquals("accept", requestNote.actions[0].title.toString());
        assertEquals("decline", requestNote.actions[1].title.toString());
        // Fires the accept action's pending intent; the server updates and the push to the sender
        // happen in the background, so the checks below poll.
        requestNote.actions[0].actionIntent.send();
        waitFor("the accepted push", () -> !pushes.isEmpty());
        waitFor("both lists updated", () -> length(b, Constants.FriendsRequestsJSON) == 0);
        // Accepting removes request notification 1.
        assertNull(shadowOf(notifications()).getNotification(1));
        assertEquals(0, length(a, Constants.SentFriendsRequestsJSON));
        // Each user's friend list now starts with the other user.
        assertEquals(b.getObjectId(), row(a).getJSONArray(Constants.FriendsListJSON).getJSONObject(0).getString(Constants.ParseUserObjectID));
        assertEquals(a.getObjectId(), row(b).getJSONArray(Constants.FriendsListJSON).getJSONObject(0).getString(Constants.ParseUserObjectID));

        // The sender's device receives the accepted push the app sent.
        JSONObject push = new JSONObject(pushes.get(0));
        // The accept push targets the sender through a where clause on the object id.
        assertEquals(a.getObjectId(), push.getJSONObject("where").getString(Constants.ParseUserObjectID));
        // Logs in as the sender so that delivering the recorded alert acts as the sender's device.
        ParseUser.logIn(a.getEmail(), "secret1");
        deliver(push.getJSONObject("data").getString("alert"));
        Notification accepted = notification();
        assertEquals("Bea Taker accepted your friend request", text(accepted));
        // The accepted notification has no actions, only a content intent that opens the profile
        // screen.
        assertNull(accepted.actions);
        Intent open = shadowOf(accepted.contentIntent).getSavedIntent();
        assertEquals(UserProfileScreen.class.getName(), open.getComponent().getClassName());
        // Opening that screen clears every notification.
        follow(open);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void declineFromNotificationRemovesRequestOnly() throws Exception {
        // Recording pushes here serves only to prove that declining sends none.
        List<String> pushes = recordPushes();
        ParseUser a = signUpVerified("Dan Sender", "Arsenal");
        ParseUser b = signUpVerified("Dee Decliner", "Chelsea");
        request(a, b);

        deliver(requestAlert(a));
        Notification requestNote = notification();
        assertEquals("Dan Sender sent you a friend request", text(requestNote));
        // Action 1 is decline: both request lists empty and neither friend list grows.
        requestNote.actions[1].actionIntent.send();
        waitFor("both requests removed", () -> length(b, Constants.FriendsRequestsJSON) == 0);
        assertEquals(0, length(a, Constants.SentFriendsRequestsJSON));
        assertEquals(0, length(a, Constants.FriendsListJSON));
        assertEquals(0, length(b, Constants.FriendsListJSON));
        assertNull(shadowOf(notifications()).getNotification(1));
        assertTrue(pushes.isEmpty());
    }

    /** A picture host that stays silent for two seconds a connection, as on a slow network, holds neither the receiver nor the notification back for good. */
    @Test
    public void slowPictureHostDoesNotHoldTheReceiver() throws Exception {
        // Port 0 picks a free port. The thread holds each connection for two seconds without
        // replying; closing the server at the end of the try makes accept throw, which ends the
        // thread.
        try (ServerSocket host = new ServerSocket(0)) {
            new Thread(() -> {
                while (true) {
                    try (Socket silent = host.accept()) {
                        Thread.sleep(2000);
                    } catch (Exception closed) {
                        return; // the test ended
                    }
                }
            }).start();
            // A hand-built alert whose picture URL points at the silent host.
            String alert = new JSONObject().put(Constants.UserFullname, "Sal Slow").put(Constants.ParseUserObjectID, "s1")
                    .put(Constants.UserImageFile, "http://localhost:" + host.getLocalPort() + "/p.png")
                    .put(Constants.fromaddFriendsScreen, true).toString();
            long start = System.currentTimeMillis();
            deliver(alert);
            // Delivery returns within one second although the host answers nothing for two, so the
            // receiver does not wait on the picture.
            assertTrue(System.currentTimeMillis() - start < 1000);
            // The notification is still posted, with the sender's name, once the picture fetch
            // gives up.
            assertEquals("Sal Slow sent you a friend request", text(notification()));
        }
    }
}

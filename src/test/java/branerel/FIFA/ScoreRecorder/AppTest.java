package branerel.FIFA.ScoreRecorder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;
import branerel.FIFA.ScoreRecorder.UserCreation.activities.LoginScreen;
import branerel.com.app.fifa.R;

/**
 * Base of the tests: the app runs in Robolectric from its manifest against the local Parse Server
 * (stubs/parse-server, started by test.sh). Helpers wait on the main looper for Parse callbacks,
 * follow the activities a screen starts, and make users on the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final File MAIL_DIR = new File("stubs/parse-server/data/mail");

    /**
     * Static because the helpers that fill it are static. It holds controllers in launch order so
     * teardown can close the newest first.
     */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    protected Application app;

    @Before
    public void grantManifestPermissions() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Robolectric makes bindService for this action return false, as on a device without that
        // service.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** Ends every activity a test launched, as a process end would, so none stays resumed. */
    @After
    public void resetParse() {
        // Closes in reverse launch order, newest first, as a back stack unwinds.
        for (int i = launched.size() - 1; i >= 0; i--) launched.get(i).close();
        launched.clear();
        // Logged out before Parse is torn down, so the next test starts with no current user and a
        // fresh Parse.
        ParseUser.logOut();
        ParseTestReset.destroy();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills in LoginScreen and taps log in, as a person would. */
    public static Activity logIn(String email, String password) {
        Activity login = launch(LoginScreen.class);
        type(login, R.id.UserName_Text_View, email);
        type(login, R.id.Password_Text_View, password);
        login.findViewById(R.id.login_layout).performClick();
        return login;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline counts from the first pass. The condition is checked after every idle, so a
        // condition met on the last pass still succeeds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs the main-thread work that Parse callbacks are posted as. The sleep gives
            // background network threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for the given time, for checks that nothing happens. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition ignores app state, so this only pumps the looper. A millis above 20000
        // fails, because waitFor's own deadline ends first.
        waitFor("idle", () -> System.currentTimeMillis() > end);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Waits until the activity starts another one, and returns that intent. */
    public static Intent waitForStarted(Activity activity) {
        // A one-element array because the lambda may only capture effectively final locals; it
        // carries the intent out of the condition.
        Intent[] started = new Intent[1];
        waitFor("an activity started from " + activity.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Launches the activity that the intent names, as a device would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) {
        try {
            // The intent must name a component. For an implicit intent, getComponent() is null and
            // this throws NullPointerException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String waitForToast(String text) {
        // Only the latest toast counts. Tests that expect the same text twice call
        // ShadowToast.reset in between.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        return text;
    }

    /** Every text that a shown view holds, in layout order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Both INVISIBLE and GONE cut off the whole subtree, and empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static String uniqueEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
    }

    /** Follows the newest verification link mailed to the address, as a person would. */
    public static void followVerificationLink(String email) throws Exception {
        String link = null;
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s because the mail may not be written yet.
        while (link == null && System.currentTimeMillis() < end) {
            File[] mails = MAIL_DIR.listFiles();
            if (mails != null) {
                // Sorted by file name. Later matches overwrite link, so the last matching file in
                // name order wins.
                Arrays.sort(mails);
                for (File mail : mails) {
                    JSONObject json = new JSONObject(new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8));
                    Matcher m = Pattern.compile("https?://\\S+verify_email\\S+").matcher(json.getString("text"));
                    // Every mail file must be JSON with "to" and "text", or getString throws
                    // JSONException.
                    if (json.getString("to").equals(email) && m.find()) link = m.group();
                }
            }
            if (link == null) Thread.sleep(100);
        }
        assertNotNull("verification mail to " + email, link);
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        // Reading the body completes the GET, as a browser opening the link would.
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }

    /**
     * Signs up a user the way SignupScreen does (the user and its UserFriendsManager row),
     * verifies the email and, when a name is given, sets the profile fields; the user stays
     * logged in, with the verified flag fetched.
     */
    public static ParseUser signUpVerified(String fullname, String team) throws Exception {
        String email = uniqueEmail();
        ParseUser user = ParseUser.create(ParseUser.class);
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret1");
        // signUp also logs the user in, which is why the user stays current.
        user.signUp();
        ParseObject friends = new ParseObject(Constants.UserFriendsManagerClass);
        friends.put(Constants.CurrentUserPointer, user);
        friends.save();
        followVerificationLink(email);
        if (fullname != null) {
            user.put(Constants.UserFullname, fullname);
            user.put(Constants.FavouriteTeamofUser, team);
            user.save();
        }
        // Verification changes the flag only on the server; fetch brings it into the local user.
        user.fetch();
        return user;
    }

    /** Restarts Parse as ApplicationInitializer starts it, with the interceptor on its HTTP client and no retries. */
    public static void restartParse(Interceptor interceptor) {
        Application app = RuntimeEnvironment.getApplication();
        // Parse is torn down first so it can be initialized again with the new HTTP client.
        ParseTestReset.destroy();
        // Registered again, as at app start, so queries return ScoreTable and CustomParseUser
        // instances.
        ParseObject.registerSubclass(ScoreTable.class);
        ParseObject.registerSubclass(CustomParseUser.class);
        // maxRetries(0) makes a dropped request fail at once rather than being retried.
        Parse.initialize(new Parse.Configuration.Builder(app).applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY").server(app.getString(R.string.parse_server_url)).maxRetries(0)
                .enableLocalDataStore().clientBuilder(new OkHttpClient.Builder().addInterceptor(interceptor)).build());
    }

    /** From now on the connection drops for requests whose method, URL or body holds the text (Parse says "i/o failure"). */
    public static void failRequests(String text) {
        restartParse(chain -> {
            Buffer body = new Buffer();
            // A request without a body is matched on method and URL alone.
            if (chain.request().body() != null) chain.request().body().writeTo(body);
            if ((chain.request().method() + " " + chain.request().url() + " " + body.readUtf8()).contains(text)) {
                // An IOException thrown here reaches Parse as a network failure.
                throw new IOException("network is unreachable");
            }
            return chain.proceed(chain.request());
        });
    }

    /** As above, for requests of the method to the server path. */
    public static void failRequests(String method, String path) {
        // The path is appended directly, so it must continue the server URL exactly as written in
        // the string resource.
        failRequests(method + " " + RuntimeEnvironment.getApplication().getString(R.string.parse_server_url) + path);
    }

    /** The user's UserFriendsManager row on the server. */
    protected static ParseObject row(ParseUser user) throws Exception {
        // getFirst throws ParseException when the user has no row.
        return ParseQuery.getQuery(Constants.UserFriendsManagerClass).whereEqualTo(Constants.CurrentUserPointer, user).getFirst();
    }

    /** Stores a request from one user to another as the app does: the sender's entry with the receiver, and the reverse. */
    protected static void request(ParseUser from, ParseUser to) throws Exception {
        add(to, Constants.FriendsRequestsJSON, entry(from));
        add(from, Constants.SentFriendsRequestsJSON, entry(to));
    }

    protected static void befriend(ParseUser one, ParseUser two) throws Exception {
        add(one, Constants.FriendsListJSON, entry(two));
        add(two, Constants.FriendsListJSON, entry(one));
    }

    protected static JSONObject entry(ParseUser user) throws Exception {
        // A user signed up without a name or team has null there, and JSONObject.put with null
        // leaves that key out.
        return new JSONObject().put(Constants.UserEmail, user.getEmail()).put(Constants.ParseUserObjectID, user.getObjectId())
                .put(Constants.UserFullname, user.getString(Constants.UserFullname))
                .put(Constants.FavouriteTeamofUser, user.getString(Constants.FavouriteTeamofUser));
    }

    protected static void add(ParseUser user, String list, JSONObject entry) throws Exception {
        ParseObject row = row(user);
        // A missing list starts as an empty array. put appends and returns the same array, and the
        // whole array is saved back.
        JSONArray array = row.getJSONArray(list) == null ? new JSONArray() : row.getJSONArray(list);
        row.put(list, array.put(entry));
        row.save();
    }
}

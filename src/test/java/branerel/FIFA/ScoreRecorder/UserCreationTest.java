/*
 * Walks the account flows through the screens: splash routing for guests, unverified and verified
 * users, sign-up from the drawer, input checks, address reset, login after a restart, logout, and
 * a cancelled Facebook login. Users are made straight through the SDK wherever the test is not
 * about the sign-up screen itself. failRequests makes chosen server calls fail so the error paths
 * can be reached. Each screen's next step is read from the intent it starts, and shown compares
 * that intent's class name with the expected activity.
 */
package branerel.FIFA.ScoreRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import java.util.Objects;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import branerel.FIFA.ScoreRecorder.AppMain.activities.MainActivity;
import branerel.FIFA.ScoreRecorder.AppMain.activities.ProfileSetupScreen;
import branerel.FIFA.ScoreRecorder.AppMain.activities.SplashScreen;
import branerel.FIFA.ScoreRecorder.AppMain.activities.UserProfileScreen;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.FIFA.ScoreRecorder.UserCreation.activities.EmailVerificationScreen;
import branerel.FIFA.ScoreRecorder.UserCreation.activities.LoginScreen;
import branerel.FIFA.ScoreRecorder.UserCreation.activities.SignupScreen;
import branerel.com.app.fifa.R;

/** Start, sign up, email verification, log in and out (issue 6), and login after a restart (issue 5). */
public class UserCreationTest extends AppTest {

    /**
     * Compares class names, so an intent with no component fails with an exception rather than an
     * assertion.
     */
    private static void shown(Class<? extends Activity> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** Signs up a user as SignupScreen does, without following the link; stays logged in. */
    private static ParseUser signUpUnverified(String email) throws Exception {
        // The email is also the username, so the same string logs in; signUp blocks and leaves
        // this user logged in.
        ParseUser user = new CustomParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret1");
        user.signUp();
        return user;
    }

    @Test
    public void splashRoutesGuestVerifiedAndUnverifiedUsers() throws Exception {
        // With no current user, the splash screen goes straight to the main screen.
        shown(MainActivity.class, waitForStarted(launch(SplashScreen.class)));
        String email = uniqueEmail();
        signUpUnverified(email);
        // An unverified user is sent to the verification screen.
        shown(EmailVerificationScreen.class, waitForStarted(launch(SplashScreen.class)));
        // the cached user still says unverified: the server's flag decides
        followVerificationLink(email);
        assertFalse(ParseUser.getCurrentUser().getBoolean(Constants.emailVerified));
        // The server's flag is now verified, so the splash screen goes to the main screen even
        // though the cached user disagrees.
        shown(MainActivity.class, waitForStarted(launch(SplashScreen.class)));
        failRequests("classes/_User"); // offline: the cached copy, still unverified, decides
        shown(EmailVerificationScreen.class, waitForStarted(launch(SplashScreen.class)));
    }

    @Test
    public void guestSignsUpFromTheDrawerAndVerifiesTheEmail() throws Exception {
        Activity main = follow(waitForStarted(launch(SplashScreen.class)));
        // The drawer header's go-online row opens the login screen, whose create-account button
        // opens sign-up.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        header.findViewById(R.id.goOnlineLayout).performClick();
        Activity login = follow(waitForStarted(main));
        login.findViewById(R.id.createaccbtn).performClick();
        Activity signup = follow(waitForStarted(login));
        String email = uniqueEmail();
        type(signup, R.id.Email_Text_View, email);
        type(signup, R.id.Password_Text_View, "secret1");
        signup.findViewById(R.id.signup_layout).performClick();
        Activity verify = follow(waitForStarted(signup));
        // Sign-up shows its toast, finishes, and opens the verification screen.
        assertEquals("User created", ShadowToast.getTextOfLatestToast());
        assertTrue(signup.isFinishing());

        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email, user.getUsername());
        // Sign-up also creates a friends-manager row pointing at the user; getFirst throws if
        // there is none.
        ParseObject row = ParseQuery.getQuery(Constants.UserFriendsManagerClass)
                .whereEqualTo(Constants.CurrentUserPointer, user).getFirst();
        assertEquals(user.getObjectId(), row.getParseUser(Constants.CurrentUserPointer).getObjectId());

        assertTrue(((TextView) verify.findViewById(R.id.verification_text)).getText().toString().contains(email));
        verify.findViewById(R.id.verify_layout).performClick();
        // Before the link is followed, the verify button only shows a toast and starts nothing.
        waitForToast("Please verify your email");
        assertNull(shadowOf(verify).getNextStartedActivity());
        followVerificationLink(email);
        verify.findViewById(R.id.verify_layout).performClick();
        // Once the link is followed, the same button opens profile setup.
        shown(ProfileSetupScreen.class, waitForStarted(verify));
        assertEquals("verified", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signupRefusesShortInputAndTakenEmail() throws Exception {
        Activity signup = launch(SignupScreen.class);
        EditText email = signup.findViewById(R.id.Email_Text_View);
        EditText password = signup.findViewById(R.id.Password_Text_View);
        // Each row holds email, password, the expected email error and the expected password
        // error, with null for none. The errors are cleared before each click, so one row never
        // reads the error left by the row before it.
        for (String[] input : new String[][] {{"", "secret1", "enter valid email", null}, {uniqueEmail(), "short", null, "mimimum six characters"}}) {
            email.setText(input[0]);
            password.setText(input[1]);
            email.setError(null);
            password.setError(null);
            signup.findViewById(R.id.signup_layout).performClick();
            // Objects.toString with a null default turns a missing error into null, so it can be
            // compared with the row.
            assertEquals(input[2], Objects.toString(email.getError(), null));
            assertEquals(input[3], Objects.toString(password.getError(), null));
            // Refused input never shows the loading indicator.
            assertEquals(View.GONE, signup.findViewById(R.id.signup_loading).getVisibility());
        }
        String taken = uniqueEmail();
        signUpUnverified(taken);
        // Logging out lets the sign-up screen act for a new visitor trying the taken address.
        ParseUser.logOut();
        email.setText(taken);
        password.setText("secret1");
        signup.findViewById(R.id.signup_layout).performClick();
        waitForToast("Account already exists for this username.");
        assertNull(shadowOf(signup).getNextStartedActivity());
        failRequests("POST", "classes/" + Constants.UserFriendsManagerClass); // the row's save after sign-up
        email.setText(uniqueEmail());
        signup.findViewById(R.id.signup_layout).performClick();
        // A failed row save shows the i/o failure toast, hides the loading indicator and starts no
        // screen.
        waitForToast("i/o failure");
        assertEquals(View.GONE, signup.findViewById(R.id.signup_loading).getVisibility());
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    @Test
    public void resetModeSavesTheNewAddressAndPassword() throws Exception {
        signUpUnverified(uniqueEmail());
        Activity verify = launch(EmailVerificationScreen.class);
        // The reset link reopens the sign-up screen in reset mode.
        verify.findViewById(R.id.reset_text).performClick();
        Activity signup = follow(waitForStarted(verify));
        String email = uniqueEmail();
        type(signup, R.id.Email_Text_View, email);
        type(signup, R.id.Password_Text_View, "newpass1");
        signup.findViewById(R.id.signup_layout).performClick();
        // After the reset, the verification screen opens again, showing the new address.
        Activity again = follow(waitForStarted(signup));
        assertEquals("Email reset complete", ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) again.findViewById(R.id.verification_text)).getText().toString().contains(email));
        ParseUser.logOut();
        // The new address and password now log in.
        assertEquals(email, ParseUser.logIn(email, "newpass1").getEmail());
    }

    @Test
    public void verifiedUserLogsInAfterARestartOpensTheProfileAndLogsOut() throws Exception {
        String email = signUpVerified("Login Tester", "Arsenal").getEmail();
        ParseUser.logOut();
        // restart: the SDK's state is dropped and the Application initialises Parse again
        ParseTestReset.destroy();
        // Running onCreate again makes the Application initialise Parse afresh.
        app.onCreate();
        Activity login = logIn(email, "secret1");
        waitForToast("Login successful");
        assertTrue(login.isFinishing());
        ParseUser user = ParseUser.getCurrentUser();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Login stores the user's object id on the installation; the test polls until the
        // installation has saved.
        assertEquals(user.getObjectId(), installation.getString(Constants.ParseUserObjectID));
        waitFor("installation saved", () -> !installation.isDirty());

        Activity profile = launch(UserProfileScreen.class);
        // Logout clears the current user, opens the login screen and finishes the profile screen.
        profile.findViewById(R.id.logoutImage).performClick();
        assertNull(ParseUser.getCurrentUser());
        shown(LoginScreen.class, waitForStarted(profile));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void unverifiedOrWrongPasswordLoginStaysOut() throws Exception {
        String email = uniqueEmail();
        signUpUnverified(email);
        ParseUser.logOut();
        Activity login = logIn(email, "secret1");
        // A correct password for an unverified account leads to the verification screen with a
        // toast.
        shown(EmailVerificationScreen.class, waitForStarted(login));
        assertEquals("Please verify your email first", ShadowToast.getTextOfLatestToast());
        ParseUser.logOut();
        // A wrong password shows the server's message, starts nothing and leaves the login screen
        // open.
        Activity wrong = logIn(email, "wrong12");
        waitForToast("Invalid username/password.");
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertFalse(wrong.isFinishing());
    }

    @Test
    public void cancelledFacebookLoginReachesTheCancelledBranch() {
        Activity login = launch(LoginScreen.class);
        login.findViewById(R.id.facebook).performClick();
        // The Facebook button starts the Facebook SDK's activity for result; answering it with
        // RESULT_CANCELED and no data takes the cancelled path.
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        shadowOf(login).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        // That path is seen only through its log message under the MyApp tag, which the test polls
        // for.
        waitFor("cancelled branch", () -> ShadowLog.getLogsForTag("MyApp").stream()
                .anyMatch(log -> log.msg.contains("cancelled the Facebook login")));
        // No user is logged in after the cancel.
        assertNull(ParseUser.getCurrentUser());
    }
}

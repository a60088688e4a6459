/*
 * Tests MainActivity's navigation drawer. Guests and users whose email is not verified see a
 * "Guest" header whose go-online link starts LoginScreen. A verified user sees name, email and a
 * picture loaded from the stored file. Tapping the picture starts UserProfileScreen. Each drawer
 * item does its action and the drawer closes. Native graphics mode decodes pictures for real, so
 * their width can be checked.
 */
package branerel.FIFA.ScoreRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseUser;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import branerel.FIFA.ScoreRecorder.AppMain.activities.MainActivity;
import branerel.FIFA.ScoreRecorder.AppMain.activities.UserProfileScreen;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.fragments.FragDayByDayHistory;
import branerel.FIFA.ScoreRecorder.UserCreation.activities.LoginScreen;
import branerel.com.app.fifa.R;

/** Issue 7: MainActivity's drawer header and items (NavigationViewManager). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest extends AppTest {

    /**
     * The drawer header is the NavigationView's first header view.
     */
    static View header(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    static void assertGuestHeader(MainActivity main) {
        View header = header(main);
        assertEquals("Guest", ((TextView) header.findViewById(R.id.username)).getText().toString());
        // INVISIBLE, not GONE: the email keeps its place but shows nothing.
        assertEquals(View.INVISIBLE, header.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.goOnlineLayout).getVisibility());
    }

    @Test
    public void guestAndUnverifiedUserSeeGuestAndGoOnline() throws Exception {
        MainActivity main = launch(MainActivity.class);
        assertGuestHeader(main);
        header(main).findViewById(R.id.goOnlineLayout).performClick();
        assertEquals(LoginScreen.class.getName(), waitForStarted(main).getComponent().getClassName());

        // signUp logs this user in, yet without a verified email the header must stay a guest's.
        ParseUser user = ParseUser.create(ParseUser.class);
        String email = uniqueEmail();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret1");
        user.signUp();
        assertGuestHeader(launch(MainActivity.class));
    }

    @Test
    public void verifiedUserSeesNameEmailAndPicture() throws Exception {
        ParseUser user = signUpVerified("Dora Drawer", "Ajax");
        // The picture is stored as a Parse file, so the drawer must load it from the file's URL.
        user.put(Constants.UserImageFile, new ParseFile("Image.PNG", ProfileTest.png(7)));
        user.save();
        MainActivity main = launch(MainActivity.class);
        View header = header(main);
        assertTrue(shownTexts(header).containsAll(Arrays.asList("Dora Drawer", user.getUsername())));
        assertEquals(View.GONE, header.findViewById(R.id.goOnlineLayout).getVisibility());
        ImageView picture = (ImageView) header.findViewById(R.id.profile_image);
        // Loading is asynchronous, so the wait ends once a bitmap of width 7 is shown.
        waitFor("picture from the file URL", () -> ProfileTest.shownBitmap(picture) != null && ProfileTest.shownBitmap(picture).getWidth() == 7);

        ImageView status = (ImageView) header.findViewById(R.id.edit_status);
        // Each tap swaps the status icon between the check and the edit drawable.
        status.performClick();
        assertEquals(R.drawable.ic_check, shadowOf(status.getDrawable()).getCreatedFromResId());
        status.performClick();
        assertEquals(R.drawable.ic_edit, shadowOf(status.getDrawable()).getCreatedFromResId());

        picture.performClick();
        assertEquals(UserProfileScreen.class.getName(), waitForStarted(main).getComponent().getClassName());
    }

    @Test
    public void drawerItemsActAndCloseTheDrawer() {
        MainActivity main = launch(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        NavigationView navigation = (NavigationView) main.findViewById(R.id.nav_view);
        // another page over the records, so that "day by day" has something to replace
        main.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new Fragment()).commitNow();

        int[] items = {R.id.nav_organize_tournament, R.id.nav_feedback, R.id.nav_share, R.id.nav_day_by_day};
        for (int item : items) {
            // Opens without animation so each item starts from a fully open drawer.
            drawer.openDrawer(GravityCompat.START, false);
            navigation.getMenu().performIdentifierAction(item, 0);
            waitFor("drawer closed", () -> { // the closing slide moves as frames are drawn
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // computeScroll moves the slide on by one step, as a drawn frame would.
                drawer.computeScroll();
                return !drawer.isDrawerOpen(GravityCompat.START);
            });
            // Toasts are checked right after their own item, since a later item could show
            // another.
            if (item == R.id.nav_organize_tournament) assertEquals("tournament mode", ShadowToast.getTextOfLatestToast());
            if (item == R.id.nav_feedback) assertEquals("feedback", ShadowToast.getTextOfLatestToast());
        }
        // The share item starts a plain-text send intent.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
        // "Day by day" replaced the blank page added above with the records fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragDayByDayHistory);
    }
}

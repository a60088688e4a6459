/*
 * Drives the friends screens under Robolectric against a Parse backend, and checks both what the
 * screens show and what ends up stored in each user's row. Each test signs users up and seeds
 * their friend and request lists. It then works the screens by clicks and searches and compares
 * every stored list, flattened by emails(), as a whole ordered string. Request failures are
 * injected by path or object id and then lifted by restarting Parse with a pass-through chain, so
 * each failure check has to come before that restart. Seeded entries from other() make the same
 * assertions prove that adding or removing one entry keeps the rest.
 */
package branerel.FIFA.ScoreRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import branerel.FIFA.ScoreRecorder.AppMain.activities.AddFriendsScreen;
import branerel.FIFA.ScoreRecorder.AppMain.activities.FriendsRequestsScreen;
import branerel.FIFA.ScoreRecorder.AppMain.activities.MainActivity;
import branerel.FIFA.ScoreRecorder.AppMain.activities.UserProfileScreen;
import branerel.FIFA.ScoreRecorder.AppMain.adapters.UserFriendsAdapter;
import branerel.FIFA.ScoreRecorder.AppMain.data.GlobalJsonArray;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.SharedPreferenceManager;
import branerel.com.app.fifa.R;

/** The friends jobs: search and requests, the request badge, accept / decline, profiles and the friends grid. */
public class FriendsTest extends AppTest {

    /**
     * Searches depth-first and returns the first match in child order. Only the candidate's own
     * visibility is tested: a matching view that is not VISIBLE is skipped, but if it is a
     * ViewGroup its children are still searched.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * With two stored entries the result is "e1 e2". The trailing space is trimmed, and a missing
     * or empty list gives "", which lets tests assert emptiness with assertEquals("").
     */
    static String emails(ParseUser user, String list) throws Exception {
        JSONArray array = row(user).getJSONArray(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; array != null && i < array.length(); i++) out.append(array.getJSONObject(i).getString(Constants.UserEmail)).append(' ');
        return out.toString().trim();
    }

    /**
     * The decor view holds the whole window, action bar included, so searches from it also reach
     * menu views such as the SearchView and the badge.
     */
    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Waits first because the SearchView may not be inflated yet. Passing true to setQuery also
     * submits, so the screen runs its search at once.
     */
    static void search(Activity a, String query) {
        waitFor("search view", () -> find(root(a), SearchView.class) != null);
        find(root(a), SearchView.class).setQuery(query, true);
    }


    /** An entry for someone else, which removing another entry must keep. */
    static JSONObject other(String email) throws Exception {
        // The object id is built from the email's hash, so equal emails give equal ids and
        // different seeded entries stay distinct.
        return new JSONObject().put(Constants.UserEmail, email).put(Constants.ParseUserObjectID, "x" + email.hashCode());
    }

    /** The options of the latest popup menu, in order; clicks the one named, if any. */
    static List<String> popupOptions(String click) {
        // Reads the popup that was shown most recently, so the caller must open the menu just
        // before calling.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            options.add(list.getAdapter().getItem(i).toString());
            // The click fires while the loop is still running, and the remaining options are still
            // collected, so the full menu is returned either way.
            if (options.get(i).equals(click)) list.performItemClick(null, i, i);
        }
        return options;
    }

    /** The request badge's text, or null while it is hidden. */
    static String badge(Activity main) {
        // Returns null while the action menu is not inflated yet. isShown() also counts hidden
        // ancestors, so a counter inside a hidden parent reads as hidden.
        View menu = find(root(main), ActionMenuView.class);
        View counter = menu == null ? null : menu.findViewById(R.id.counter);
        return counter == null || !counter.isShown() ? null : ((TextView) counter).getText().toString();
    }

    /**
     * A holder exists only once its row has been laid out, so this waits for the grid to be
     * visible and that position to be bound before returning its view.
     */
    static View item(Activity a, int position) {
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.recycler_view);
        waitFor("row " + position, () -> grid.getVisibility() == View.VISIBLE && grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** AddFriendsScreen from the friends tab: self, unknown and found searches; send and cancel keep other entries. */
    @Test
    public void searchSendAndCancelRequest() throws Exception {
        // The user signed up last is the one the screens act as; searching that user's own email
        // is expected to show "You".
        ParseUser b = signUpVerified("Bea Friend", "Arsenal");
        ParseUser a = signUpVerified("Al Seeker", "Chelsea");
        // These seeded entries must survive both send and cancel, which proves those actions
        // append and remove only the searcher's own entry.
        add(b, Constants.FriendsRequestsJSON, other("x@example.com"));
        add(a, Constants.SentFriendsRequestsJSON, other("y@example.com"));
        Activity profile = launch(UserProfileScreen.class);
        waitFor("+Add Friends", () -> shownTexts(root(profile)).contains("+Add Friends"));
        profile.findViewById(R.id.text).performClick();
        // Clicking the add-friends text only starts an intent; follow() launches the activity that
        // intent names.
        Activity screen = follow(waitForStarted(profile));
        search(screen, a.getEmail());
        waitFor("You", () -> shownTexts(root(screen)).contains("You"));
        search(screen, uniqueEmail());
        waitFor("not found", () -> shownTexts(root(screen)).contains("No User Found. Please try again..."));
        search(screen, b.getEmail());
        TextView action = (TextView) screen.findViewById(R.id.addfriend_text);
        // The label is awaited together with the profile texts, because the button text is set
        // from the searched user's records.
        waitFor("add friend", () -> shownTexts(root(screen)).containsAll(List.of("Bea Friend", "Arsenal", "This user currently has no friends"))
                && action.getText().toString().equals("add friend"));
        failRequests("PUT", "classes/" + Constants.UserFriendsManagerClass + "/" + row(b).getObjectId()); // the request's save fails: told, and the button is back
        screen.findViewById(R.id.addfriends_layout).performClick();
        waitForToast("i/o failure");
        assertTrue(action.isShown());
        assertEquals("add friend", action.getText().toString());
        // A pass-through chain lifts the injected failure, so the same button can be retried
        // successfully.
        restartParse(chain -> chain.proceed(chain.request()));
        screen.findViewById(R.id.addfriends_layout).performClick();
        waitForToast("Friend Request Sent");
        assertEquals("cancel", action.getText().toString());
        // The new request is appended after the seeded entry on the receiver's incoming list, and
        // mirrored on the sender's sent list.
        assertEquals("x@example.com " + a.getEmail(), emails(b, Constants.FriendsRequestsJSON));
        assertEquals("y@example.com " + b.getEmail(), emails(a, Constants.SentFriendsRequestsJSON));
        failRequests(b.getObjectId()); // cancelling, the query of Bea's row fails
        screen.findViewById(R.id.addfriends_layout).performClick();
        waitForToast("i/o failure");
        assertTrue(action.isShown());
        restartParse(chain -> chain.proceed(chain.request()));
        screen.findViewById(R.id.addfriends_layout).performClick();
        waitForToast("Request Cancelled");
        assertEquals("add friend", action.getText().toString());
        // After cancelling, each list is back to exactly its seeded entry.
        assertEquals("x@example.com", emails(b, Constants.FriendsRequestsJSON));
        assertEquals("y@example.com", emails(a, Constants.SentFriendsRequestsJSON));
        // No one has asked the current user, so the requests screen shows its empty text.
        Activity requests = launch(FriendsRequestsScreen.class);
        waitFor("no requests", () -> shownTexts(root(requests)).contains("No Friends Requests"));
        row(a).delete(); // a user without a row has no requests and no lists
        Activity none = launch(FriendsRequestsScreen.class);
        waitFor("no requests", () -> shownTexts(root(none)).contains("No Friends Requests"));
        // Sets a non-null list first, so the wait below proves MainActivity resets the lists to
        // null for a user without a row.
        GlobalJsonArray.setFriendsList(new JSONArray());
        launch(MainActivity.class);
        waitFor("lists cleared", () -> GlobalJsonArray.getFriendsList() == null);
    }

    /**
     * Badge: unseen = requests - seen (never saved = none seen), shown once, none of the last user's after a
     * switch; the requests screen accepts, declines, opens profiles.
     */
    @Test
    public void badgeCountsUnseenRequestsAndRequestsScreenAcceptsAndDeclines() throws Exception {
        // The user signed up last acts first. The first user is kept for the later device switch.
        ParseUser t = signUpVerified("Tia Next", "Leeds");
        ParseUser a = signUpVerified("Ann Asker", "Chelsea");
        ParseUser c = signUpVerified("Cid Asker", "Everton");
        ParseUser d = signUpVerified("Dot Late", "Fulham");
        ParseUser b = signUpVerified("Bo Host", "Arsenal");
        // Two incoming requests, none seen yet, so the badge should read 2.
        request(a, b);
        request(c, b);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("badge 2", () -> "2".equals(badge(main.get())));
        // Counting "2" among all shown texts checks that the count is drawn once and not doubled.
        assertEquals(1, Collections.frequency(shownTexts(root(main.get())), "2"));
        ((View) find(root(main.get()), ActionMenuView.class).findViewById(R.id.counter).getParent()).performClick();
        Activity requests = follow(waitForStarted(main.get()));
        waitFor("two requests", () -> shownTexts(root(requests)).containsAll(List.of("Ann Asker", "Cid Asker")));
        // Returning to the main screen after viewing two requests stores 2 as seen, so the badge
        // is 2 - 2 = 0 and hidden.
        main.pause().stop().restart().resume();
        waitFor("requests marked seen", () -> SharedPreferenceManager.getFriendsRequestsCount(app) == 2);
        assertEquals(null, badge(main.get()));
        // A third request makes it 3 - 2 = 1 unseen, which shows once the main screen resumes.
        request(d, b);
        main.pause().resume();
        waitFor("badge 1", () -> "1".equals(badge(main.get())));
        // Bo logs out and Tia, whose row has no request lists yet, logs in on the same device
        main.pause().stop();
        launch(UserProfileScreen.class).findViewById(R.id.logoutImage).performClick();
        // The newly logged-in user's row has no request lists, so the check below proves the main
        // screen drops the previous user's requests instead of counting them.
        logIn(t.getEmail(), "secret1");
        waitForToast("Login successful");
        main.restart().resume();
        waitFor("Tia's own lists", () -> GlobalJsonArray.getFriendsRequests() == null);
        assertEquals(null, badge(main.get()));
        main.pause().stop().destroy();
        // Logs back in directly; the requests screen opened earlier still holds its two rows.
        ParseUser.logIn(b.getEmail(), "secret1"); // back to Bo's requests screen

        // Accepting removes the first row, so the next row moves to position 0 and is declined
        // there.
        item(requests, 0).findViewById(R.id.accept).performClick();
        waitFor("accepted", () -> !shownTexts(root(requests)).contains("Ann Asker"));
        item(requests, 0).findViewById(R.id.decline).performClick();
        waitFor("none left", () -> shownTexts(root(requests)).contains("No Friends Requests"));
        // Accepting writes each user into the other's friends list and clears the asker's sent
        // entry. Declining clears the other asker's sent entry without adding a friend.
        assertEquals(a.getEmail(), emails(b, Constants.FriendsListJSON));
        assertEquals(b.getEmail(), emails(a, Constants.FriendsListJSON));
        assertEquals("", emails(a, Constants.SentFriendsRequestsJSON));
        assertEquals("", emails(c, Constants.SentFriendsRequestsJSON));
        assertEquals("", emails(c, Constants.FriendsListJSON));
        // The third request came after this screen loaded, so it is still stored.
        assertEquals(d.getEmail(), emails(b, Constants.FriendsRequestsJSON));

        // A fresh screen lists only the remaining request, at position 0, and tapping its avatar
        // opens that user's profile.
        Activity again = launch(FriendsRequestsScreen.class);
        item(again, 0).findViewById(R.id.circular_image_view).performClick();
        Activity profile = follow(waitForStarted(again));
        waitFor("Dot's profile", () -> shownTexts(root(profile)).containsAll(List.of("Dot Late", "Fulham", d.getEmail())));
    }

    /** Friends grid: own list offers unfriend and an add row; another user's offers add or, once sent, cancel. */
    @Test
    public void friendsGridUnfriendsOnOwnProfileAndAddsOrCancelsOnAnother() throws Exception {
        // The last user signed up owns the profile. The middle user is friends with both others,
        // so that user's grid later shows the first user.
        ParseUser e = signUpVerified("Eve Other", "Leeds");
        ParseUser b = signUpVerified("Bob Buddy", "Arsenal");
        ParseUser a = signUpVerified("Amy Owner", "Chelsea");
        befriend(a, b);
        befriend(b, e);
        add(e, Constants.FriendsRequestsJSON, other("z@example.com"));
        add(a, Constants.SentFriendsRequestsJSON, other("w@example.com"));
        Activity own = launch(UserProfileScreen.class);
        // On one's own profile, friends fill positions from 0 and the add row follows them, here
        // at position 1.
        View row = item(own, 0);
        assertTrue(shownTexts(row).contains("Bob Buddy"));
        assertTrue(shownTexts(root(own)).containsAll(List.of("Profile", "Friends", "Amy Owner", "Chelsea", a.getEmail())));
        item(own, 1).findViewById(R.id.addfriends_layout).performClick();
        assertEquals(AddFriendsScreen.class.getName(), waitForStarted(own).getComponent().getClassName());
        // The started intent is kept and followed only after the unfriend checks, to view the
        // friend's profile from outside.
        row.findViewById(R.id.relativelayout).performClick();
        Intent bobsProfile = waitForStarted(own);
        ProgressBar progress = (ProgressBar) own.findViewById(R.id.progressBar);
        // Each pass injects a different failure. ShadowToast is reset so the wait sees this pass's
        // toast and not the previous one.
        for (String failing : new String[] {b.getObjectId(), row(a).getObjectId()}) {
            failRequests(failing); // fetching Bob, or the last save, fails: told, and the spinner stops
            ShadowToast.reset();
            row.findViewById(R.id.overFlow).performClick();
            popupOptions("unfriend");
            waitForToast("i/o failure");
            assertFalse(progress.isShown());
        }
        restartParse(chain -> chain.proceed(chain.request()));
        row.findViewById(R.id.overFlow).performClick();
        // A friend's menu on one's own profile offers only "unfriend".
        assertEquals(List.of("unfriend"), popupOptions("unfriend"));
        waitForToast("UnFriend");
        // With the only friend gone, the grid shows just the add row.
        waitFor("+Add Friends", () -> shownTexts(root(own)).contains("+Add Friends"));
        assertEquals("", emails(a, Constants.FriendsListJSON));
        // Unfriending removes the two users from each other only; the friend keeps their other
        // friend.
        assertEquals(e.getEmail(), emails(b, Constants.FriendsListJSON));

        Activity other = follow(bobsProfile);
        waitFor("Bob's profile and friends", () -> shownTexts(root(other)).containsAll(List.of("Bob Buddy", "Arsenal", "Eve Other")));
        View friend = item(other, 0);
        // On another user's profile the position after the friends is not shown, so the add row
        // appears only on one's own grid.
        assertTrue(!item(other, 1).isShown());
        friend.findViewById(R.id.overFlow).performClick();
        // The viewer is not this friend's friend and has no pending request, so the menu offers
        // only "add friend".
        assertEquals(List.of("add friend"), popupOptions("add friend"));
        waitForToast("Friend Request Sent");
        assertEquals("z@example.com " + a.getEmail(), emails(e, Constants.FriendsRequestsJSON));
        friend.findViewById(R.id.overFlow).performClick();
        // After sending, the same menu switches to "cancel", and cancelling leaves both seeded
        // entries in place.
        assertEquals(List.of("cancel"), popupOptions("cancel"));
        waitForToast("Request Cancelled");
        assertEquals("z@example.com", emails(e, Constants.FriendsRequestsJSON));
        assertEquals("w@example.com", emails(a, Constants.SentFriendsRequestsJSON));
    }

    /** A search result's action reads cancel for a pending request, unfriend for a friend; unfriend updates both lists. */
    @Test
    public void searchedUserActionFollowsTheirRecordsAndUnfriends() throws Exception {
        ParseUser d = signUpVerified("Dan Asked", "Fulham");
        ParseUser b = signUpVerified("Ben Pal", "Arsenal");
        ParseUser a = signUpVerified("Ada Pal", "Chelsea");
        // One friend and one pending outgoing request, so the search result's action label has a
        // different case to read for each.
        befriend(a, b);
        request(a, d);
        // Seeded friends on both sides, so the unfriend below must remove only the pair's own
        // entries.
        add(a, Constants.FriendsListJSON, other("p@example.com"));
        add(b, Constants.FriendsListJSON, other("q@example.com"));
        Activity screen = launch(AddFriendsScreen.class);
        TextView action = (TextView) screen.findViewById(R.id.addfriend_text);
        search(screen, d.getEmail());
        waitFor("cancel", () -> shownTexts(root(screen)).contains("Dan Asked") && action.getText().toString().equals("cancel"));
        search(screen, b.getEmail());
        // A friend found by search reads "unfriend"; clicking it clears both sides and the label
        // returns to "add friend".
        waitFor("unfriend", () -> shownTexts(root(screen)).contains("Ben Pal") && action.getText().toString().equals("unfriend"));
        screen.findViewById(R.id.addfriends_layout).performClick();
        waitForToast("Unfriend");
        assertEquals("add friend", action.getText().toString());
        assertEquals("p@example.com", emails(a, Constants.FriendsListJSON));
        assertEquals("q@example.com", emails(b, Constants.FriendsListJSON));
    }

    /** A recycled holder shows its own row: the overflow for a non-friend, the card for a friend after the add row. */
    @Test
    public void recycledHoldersShowTheirOwnRow() throws Exception {
        signUpVerified("Vic Viewer", "Chelsea");
        // Two entries, of which only the first is in the viewer's global friends list, so the
        // first is a friend and the second is not.
        JSONArray list = new JSONArray().put(other("f@example.com")).put(other("n@example.com"));
        GlobalJsonArray.setFriendsList(new JSONArray().put(other("f@example.com")));
        FrameLayout parent = new FrameLayout(app);
        UserFriendsAdapter anothers = new UserFriendsAdapter(app, list, false, new ProgressBar(app));
        // With true passed here, the friend at position 0 shows no overflow and the non-friend at
        // 1 shows it. Binding both to one holder proves a recycled holder's visibility follows its
        // row.
        anothers.update(list, true);
        UserFriendsAdapter.MyViewHolder holder = anothers.onCreateViewHolder(parent, 0);
        anothers.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.overFlow).getVisibility());
        anothers.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.overFlow).getVisibility());

        UserFriendsAdapter own = new UserFriendsAdapter(app, list, false, new ProgressBar(app));
        // With false, position 2 lies past the two entries and binds as the add row. Rebinding the
        // same holder to position 0 must show the card again and hide the add layout.
        own.update(list, false);
        holder = own.onCreateViewHolder(parent, 0);
        own.onBindViewHolder(holder, 2);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.addfriends_layout).getVisibility());
        own.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.relativelayout).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.addfriends_layout).getVisibility());
    }
}

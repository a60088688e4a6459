/*
 * Tests drive the day-by-day record screens in Robolectric against the Parse server. A guest
 * records a day in MainActivity and opens it. A verified user sees records uploaded by them or
 * owned by this installation, and sorts them. HomeScreen lists and stores this installation's
 * rows, and failed or late saves are still reported. Every check waits on the main looper for a
 * toast or a row, because Parse answers arrive there. Records are seeded straight on the server
 * with record(), and rows are read back by shownRows and shownTexts.
 */
package branerel.FIFA.ScoreRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import branerel.FIFA.ScoreRecorder.AppMain.activities.MainActivity;
import branerel.FIFA.ScoreRecorder.AppMain.activities.SplashScreen;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.activities.HomeScreen;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.activities.MatchStatisticsScreen;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.fragments.FragDayByDayHistory;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;
import branerel.com.app.fifa.R;

/** Day-by-day records: FragDayByDayHistory in MainActivity, its sort menu, and HomeScreen. */
public class DayByDayTest extends AppTest {

    /**
     * A fresh process: the fragment's static instance would otherwise still belong to an activity
     * an earlier test left running in this JVM.
     */
    @Before
    @After
    public void freshProcess() throws Exception {
        // getDeclaredField with setAccessible reaches the field whatever its access; passing null
        // as the target works because the field is static.
        Field instance = FragDayByDayHistory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void guestRecordsADayAndOpensIt() throws Exception {
        // SplashScreen hands on to the next screen by an intent; follow launches that intent, so
        // the test works in the screen it opened.
        Activity main = follow(waitForStarted(launch(SplashScreen.class)));
        TextView empty = main.findViewById(R.id.homescreen_text);
        // The empty text only shows once the asynchronous load of records has ended, so it is
        // waited for rather than read at once.
        waitFor("No records found.", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No records found.", empty.getText().toString());
        // Fetching reads the channels as the server stored them, not just as this device holds
        // them.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.fetch();
        assertEquals(Arrays.asList(Constants.addFriendChannel, Constants.acceptRequestChannel), installation.getList("channels"));

        // The floating button opens the entry panel, whose date label starts at today in day, full
        // month, year form.
        main.findViewById(R.id.fabutton).performClick();
        TextView date = main.findViewById(R.id.DateText);
        assertEquals(new SimpleDateFormat("d-MMMM-yyyy").format(new Date()), date.getText().toString());
        main.findViewById(R.id.changedate_text).performClick();
        waitFor("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 2018, 2, 5 gives 5 March 2018 and the label
        // "5-March-2018".
        picker.updateDate(2018, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("picked date", () -> date.getText().toString().equals("5-March-2018"));

        // A unique first name lets the server queries below find only this test's row.
        String first = uniqueEmail();
        ((EditText) main.findViewById(R.id.FirstPlayerName_Text)).setText(first);
        main.findViewById(R.id.done).performClick();
        // With the second player empty, Done only shows this toast and saves nothing.
        waitForToast("Both players required");
        ((EditText) main.findViewById(R.id.SecondPlayerName_Text)).setText("Bob");
        main.findViewById(R.id.done).performClick();
        waitForToast("Created");
        RecyclerView list = main.findViewById(R.id.homescreen_recyclerview);
        // A row shows its texts in layout order: first player, "vs", second player, date.
        waitFor("the new row", () -> shownTexts(list).equals(Arrays.asList(first, "vs", "Bob", "5-March-2018")));

        List<ScoreTable> saved = ParseQuery.getQuery(ScoreTable.class).whereEqualTo(Constants.FirstPlayerName, first).find();
        assertEquals(1, saved.size());
        assertEquals("5-March-2018", saved.get(0).getDate());
        // A guest's record is owned by this installation's object id and has no uploader.
        assertEquals(installation.getObjectId(), saved.get(0).getOwner());
        // formattedDate holds the picked day as a Date, midnight of 5 March 2018 in the default
        // time zone, so sorting can use real dates.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").parse("05-03-2018"), saved.get(0).getDate(Constants.formattedDate));
        assertNull(saved.get(0).getUploader());

        // Tapping the first row starts MatchStatisticsScreen with both players and the date as
        // extras.
        list.getChildAt(0).performClick();
        Intent open = waitForStarted(main);
        assertEquals(MatchStatisticsScreen.class.getName(), open.getComponent().getClassName());
        assertEquals(first, open.getStringExtra(Constants.FirstPlayerName));
        assertEquals("Bob", open.getStringExtra(Constants.SecondPlayerName));
        assertEquals("5-March-2018", open.getStringExtra(Constants.MatchDate));
    }

    @Test
    public void verifiedUserSeesOwnAndDeviceRecordsAndSortsThem() throws Exception {
        // signUpVerified leaves this user logged in, and no picture has been set yet.
        ParseUser user = signUpVerified("Sort Tester", "Chelsea");
        assertNull(((CustomParseUser) ParseUser.getCurrentUser()).getUserImage());
        // Built here rather than through launch so the test keeps the controller for the pause and
        // resume below.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, waitForStarted(launch(SplashScreen.class))).setup();
        MainActivity main = controller.get();
        waitFor("No records found.", () -> main.findViewById(R.id.homescreen_text).getVisibility() == View.VISIBLE);
        // Sorting an empty list only reports that there is nothing to show.
        sort(main, "Ascending");
        waitForToast("no records to display");

        String first = uniqueEmail();
        // Seeds four rows: Uploaded belongs to the user, ThisDevice and SameDay to this
        // installation, and Neither to neither, so Neither must never show.
        record(first, "Uploaded", "1-5-2020", "another device", user);
        record(first, "ThisDevice", "3-5-2021", ParseInstallation.getCurrentInstallation().getObjectId(), null);
        record(first, "Neither", "3-5-2019", "another device", null);
        record(first, "SameDay", "1-5-2020", ParseInstallation.getCurrentInstallation().getObjectId(), null);
        // The pause and resume make the screen load its list again, now holding the seeded rows.
        controller.pause().resume();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.homescreen_recyclerview);
        waitFor("three rows", () -> shownRows(list).size() == 3);
        // the server returns the or-query's rows in no set order; the sort below orders them
        assertEquals(new HashSet<>(Arrays.asList("ThisDevice", "Uploaded", "SameDay")), new HashSet<>(shownRows(list)));

        sort(main, "Ascending");
        waitForToast("showing in ascending order");
        // Ascending by formattedDate puts the two 1-5-2020 rows first and the 3-5-2021 row,
        // ThisDevice, third.
        waitFor("oldest on top", () -> shownRows(list).size() == 3 && shownRows(list).get(2).equals("ThisDevice"));
        sort(main, "Descending");
        waitForToast("showing in descending order");
        // Descending puts ThisDevice on top; the two rows sharing a day have no fixed order, hence
        // the set check after.
        waitFor("newest on top", () -> shownRows(list).size() == 3 && shownRows(list).get(0).equals("ThisDevice"));
        // each record once, the two of one day together
        assertEquals(new HashSet<>(Arrays.asList("Uploaded", "SameDay")), new HashSet<>(shownRows(list).subList(1, 3)));

        // With a user logged in, a record made from the panel gets that user as uploader.
        main.findViewById(R.id.fabutton).performClick();
        View panel = main.findViewById(R.id.popup);
        ((EditText) panel.findViewById(R.id.FirstPlayerName_Text)).setText(first);
        ((EditText) panel.findViewById(R.id.SecondPlayerName_Text)).setText("Signed in");
        main.findViewById(R.id.done).performClick();
        waitForToast("Created");
        ScoreTable saved = ParseQuery.getQuery(ScoreTable.class).whereEqualTo(Constants.FirstPlayerName, first)
                .whereEqualTo(Constants.SecondPlayerName, "Signed in").getFirst();
        assertEquals(user.getObjectId(), saved.getUploader().getObjectId());
    }

    @Test
    public void homeScreenListsAndCreatesThisDevicesRecords() throws Exception {
        // HomeScreen dates use a short month with two-digit days, for example "05-Mar-2018",
        // unlike MainActivity's label.
        HomeScreen home = launch(HomeScreen.class);
        waitFor("No records found.", () -> home.findViewById(R.id.homescreen_text).getVisibility() == View.VISIBLE);
        TextView date = (TextView) home.findViewById(R.id.DateText);
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new Date()), date.getText().toString());
        home.findViewById(R.id.fabutton).performClick();
        String first = uniqueEmail();
        ((EditText) home.findViewById(R.id.FirstPlayerName_Text)).setText(first);
        // The Done button is found by its shown text.
        View done = findByText(home.getWindow().getDecorView(), "Done");
        done.performClick();
        waitForToast("Both players required");
        ((EditText) home.findViewById(R.id.SecondPlayerName_Text)).setText("Bob");
        done.performClick();
        waitForToast("Created");
        List<String> row = Arrays.asList(first, "vs", "Bob", date.getText().toString());
        waitFor("the new row", () -> shownTexts(home.findViewById(R.id.homescreen_recyclerview)).equals(row));

        // A second, fresh HomeScreen showing the same row proves it was stored, not only held on
        // screen.
        HomeScreen again = launch(HomeScreen.class);
        waitFor("the stored row", () -> shownTexts(again.findViewById(R.id.homescreen_recyclerview)).equals(row));
    }

    /** A record whose save ends after its screen closed is still reported, without a crash. */
    @Test
    public void aSaveEndingAfterTheScreenClosedIsReported() throws Exception {
        // Built directly so the test can destroy the screen while the save is still under way.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Either view may appear depending on what the server already holds; the test only needs
        // loading to have ended.
        waitFor("day list", () -> main.findViewById(R.id.homescreen_text).getVisibility() == View.VISIBLE
                || main.findViewById(R.id.homescreen_recyclerview).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.fabutton).performClick();
        ((EditText) main.findViewById(R.id.FirstPlayerName_Text)).setText(uniqueEmail());
        ((EditText) main.findViewById(R.id.SecondPlayerName_Text)).setText("Bob");
        main.findViewById(R.id.done).performClick();
        // The screen is gone before the save answers, yet the "Created" toast must still appear.
        controller.pause().stop().destroy();
        waitForToast("Created");
    }

    /** HomeScreen reports a failed installation save or load instead of spinning on. */
    @Test
    public void homeScreenReportsFailures() throws Exception {
        // Installation saves now fail, so HomeScreen's first step fails and the spinner must be
        // hidden.
        failRequests("POST", "classes/_Installation");
        HomeScreen home = launch(HomeScreen.class);
        waitForToast("i/o failure");
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());
        // This interceptor replaces the earlier one, so installation saves work again and requests
        // to the ScoreTable class fail.
        failRequests("POST", "classes/ScoreTable");
        // Clears the earlier "i/o failure" toast so the wait below needs a new one.
        ShadowToast.reset();
        HomeScreen again = launch(HomeScreen.class);
        waitForToast("i/o failure");
        assertEquals(View.GONE, again.findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * Saves one record synchronously; day is a "d-M-yyyy" string such as "1-5-2020", which the
     * dd-MM-yyyy parser also accepts, giving 1 May 2020.
     */
    private static void record(String first, String second, String day, String owner, ParseUser user) throws Exception {
        ScoreTable scoreTable = new ScoreTable();
        scoreTable.setFirstPlayerName(first);
        scoreTable.setSecondPlayerName(second);
        scoreTable.setDate(day);
        scoreTable.setOwner(owner);
        // Without a user the uploader stays unset, as for a guest.
        if (user != null) scoreTable.setUploader(user);
        scoreTable.put(Constants.formattedDate, new SimpleDateFormat("dd-MM-yyyy").parse(day));
        scoreTable.save();
    }

    /** Taps the toolbar's sort item, then the order in the popup it shows. */
    private void sort(Activity main, String order) {
        main.findViewById(R.id.sort).performClick();
        // The sort item shows a popup window whose list holds the orders.
        waitFor("sort popup", () -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        ListView items = (ListView) find(shadowOf(app).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        for (int i = 0; i < items.getChildCount(); i++) {
            // The click carries the row's index as both position and id.
            if (findByText(items.getChildAt(i), order) != null) items.performItemClick(items.getChildAt(i), i, i);
        }
    }

    /** Second player names of the shown rows, top to bottom. */
    private static List<String> shownRows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        // Children are sorted by top edge so the names read top to bottom whatever order the list
        // holds its children in.
        rows.sort(Comparator.comparingInt(View::getTop));
        List<String> names = new ArrayList<>();
        for (View row : rows) names.add(((TextView) row.findViewById(R.id.SecondPlayerName_Text)).getText().toString());
        return names;
    }

    private static View findByText(View view, String text) {
        // contentEquals compares against the CharSequence itself, so styled text matches too.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * Depth-first, parent before children; returns the first match, or null if none.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}

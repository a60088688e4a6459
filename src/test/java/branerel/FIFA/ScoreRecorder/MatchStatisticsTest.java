/*
 * Drives a day's match statistics screen and its adapter under Robolectric. A day is either
 * created from the main screen or saved directly as a ScoreTable. Games are then added through the
 * popup, and the tests check rows, winner texts and colours, goal totals, pie slices, centre texts
 * and the games stored on the server. The adapter tests skip the screen: they build
 * MatchStatisticsAdapter over lists from games() and read each card's background colour and title
 * through card(). Player names get a random suffix, so stored() finds this run's day by first
 * player name alone.
 */
package branerel.FIFA.ScoreRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import branerel.FIFA.ScoreRecorder.AppMain.activities.MainActivity;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.activities.MatchStatisticsScreen;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.adapters.MatchStatisticsAdapter;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;
import branerel.com.app.fifa.R;

/** Job 8 (issue 9): a day's match statistics (MatchStatisticsScreen, MatchStatisticsAdapter, MatchStats). */
public class MatchStatisticsTest extends AppTest {

    /**
     * A day made from the main screen opens empty. A game without both teams is refused, and a
     * saved game shows in the list, the totals, the chart and on the server.
     */
    @Test
    public void rowTapShowsTheDayAndAddsAGame() throws Exception {
        MainActivity main = launch(MainActivity.class);
        // The random suffix keeps this day's first player name unique, so stored() cannot pick up
        // another run's day.
        String ann = "Ann" + UUID.randomUUID().toString().substring(0, 8), bob = "Bob" + ann;
        View panel = main.findViewById(R.id.popup);
        RecyclerView days = (RecyclerView) main.findViewById(R.id.homescreen_recyclerview);
        // The main screen shows either its empty text or the day list, depending on stored days,
        // so either one counts as loaded.
        waitFor("day list", () -> main.findViewById(R.id.homescreen_text).getVisibility() == View.VISIBLE
                || days.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.fabutton).performClick();
        ((EditText) panel.findViewById(R.id.FirstPlayerName_Text)).setText(ann);
        ((EditText) panel.findViewById(R.id.SecondPlayerName_Text)).setText(bob);
        main.findViewById(R.id.done).performClick();
        // A one-element array lets the lambda record the matching row, since a captured local must
        // be effectively final.
        View[] row = new View[1];
        waitFor("the new day's row", () -> {
            for (int i = 0; i < days.getChildCount(); i++)
                if (shownTexts(days.getChildAt(i)).contains(ann)) row[0] = days.getChildAt(i);
            return row[0] != null;
        });
        row[0].performClick();
        MatchStatisticsScreen s = (MatchStatisticsScreen) follow(waitForStarted(main));
        // A day with no games shows the empty text and hides the win layout.
        waitFor("empty text", () -> s.findViewById(R.id.scoreUpdateScreenText).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, s.findViewById(R.id.winPercentLayout).getVisibility());

        s.findViewById(R.id.fab).performClick();
        NumberPicker picker = (NumberPicker) s.findViewById(R.id.firstPlayernumberPicker);
        assertEquals(Arrays.asList(0, 20), Arrays.asList(picker.getMinValue(), picker.getMaxValue()));
        // Goals are set but both team fields are still empty, so saving is refused with a toast.
        pick(s, 3, 1);
        save(s);
        waitForToast("Both teams required");
        AutoCompleteTextView team = (AutoCompleteTextView) s.findViewById(R.id.popup).findViewById(R.id.firstTeamName);
        team.requestFocus();
        // A partial name is expected to match exactly one club suggestion. Clicking it below fills
        // the full name.
        team.setText("Chel");
        waitFor("club suggestion", () -> team.getAdapter().getCount() == 1);
        team.showDropDown(); // a typing user gets it shown; Robolectric gives the window no focus
        ListView suggestions = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        waitFor("suggestion row", () -> suggestions.getChildCount() == 1);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        ((TextView) s.findViewById(R.id.popup).findViewById(R.id.secondTeamName)).setText("Ajax");
        save(s);

        // Row texts in order: match number, first team, goals, separator, goals, second team,
        // winner text.
        assertEquals(Arrays.asList("Match # 1", "Chelsea", "3", "-", "1", "Ajax", ann + " won"), rows(s).get(0));
        assertEquals(Color.parseColor("#AA66CC"), winText(s, 0).getCurrentTextColor());
        // The two fields hold goal totals, here 3 and 1 after one game.
        waitFor("totals", () -> "3".equals(text(s, R.id.firstPlayerPercentage)) && "1".equals(text(s, R.id.secondPlayerPercentage)));
        assertEquals(Arrays.asList(ann + " 1"), slices(s));
        // One win for the first player: one slice, and a centre of that name over "wins".
        assertEquals(ann + "|wins", centre(s));
        waitFor("game on the server", () -> stored(ann).length() == 1);
        JSONObject game = stored(ann).getJSONObject(0);
        // The stored goal counts are read with getInt, and the teams and winner text must match
        // what was entered.
        assertEquals("3 1 Chelsea Ajax " + ann + " won", game.getInt(Constants.FirstPlayerGoalCount) + " "
                + game.getInt(Constants.SecondPlayerGoalCount) + " " + game.getString(Constants.FirstPlayerTeam) + " "
                + game.getString(Constants.SecondPlayerTeam) + " " + game.getString(Constants.WhoWon));

        s.findViewById(R.id.backImage).performClick();
        assertTrue(s.isFinishing());
    }

    /** A stored day is tallied on load; each added game gets its winner text, totals and slices. */
    @Test
    public void storedGamesAreTalliedAndAddedGamesGetWinnerTexts() throws Exception {
        String ann = "Ann" + UUID.randomUUID().toString().substring(0, 8), bob = "Bob" + ann;
        // Stores one 3-0 game before the screen opens, so the screen has to tally it on load.
        ScoreTable day = new ScoreTable();
        day.setFirstPlayerName(ann);
        day.setSecondPlayerName(bob);
        day.setDate("3-May-2020");
        day.put(Constants.PlayersGoalCount, games(ann, "3-0"));
        day.save();
        MatchStatisticsScreen s = launch(MatchStatisticsScreen.class, new Intent(app, MatchStatisticsScreen.class)
                .putExtra(Constants.FirstPlayerName, ann).putExtra(Constants.SecondPlayerName, bob)
                .putExtra(Constants.MatchDate, "3-May-2020"));
        // Once the stored row is listed, the empty text is gone and the totals read 3 and 0.
        waitFor("stored games", () -> rows(s).size() == 1);
        assertEquals(View.GONE, s.findViewById(R.id.scoreUpdateScreenText).getVisibility());
        assertEquals("3 0", text(s, R.id.firstPlayerPercentage) + " " + text(s, R.id.secondPlayerPercentage));
        assertEquals(Arrays.asList(ann + " 1"), slices(s));

        s.findViewById(R.id.fab).performClick();
        ((TextView) s.findViewById(R.id.popup).findViewById(R.id.firstTeamName)).setText("Roma");
        ((TextView) s.findViewById(R.id.popup).findViewById(R.id.secondTeamName)).setText("Lazio");
        // 1-2 is the second player's win, shown in a different colour from a first-player win.
        pick(s, 1, 2);
        save(s);
        assertEquals(bob + " won", winText(s, 1).getText().toString());
        assertEquals(Color.parseColor("#FF4444"), winText(s, 1).getCurrentTextColor());
        // After one win each, the centre reads "Scores level" and has no second line, so it prints
        // as null.
        waitFor("level chart", () -> centre(s).equals("Scores level|null"));
        s.findViewById(R.id.fab).performClick();
        // 2-2 is a draw. Totals become 3+1+2 = 6 and 0+2+2 = 4, with one slice each for both
        // players and for draws.
        pick(s, 2, 2);
        save(s);
        assertEquals("Draw", winText(s, 2).getText().toString());
        assertEquals(Color.parseColor("#FFBB33"), winText(s, 2).getCurrentTextColor());
        waitFor("three slices", () -> slices(s).size() == 3);
        assertEquals(Arrays.asList(ann + " 1", bob + " 1", "Drawn 1"), slices(s));
        assertEquals("Scores level|null", centre(s));
        assertEquals("6 4", text(s, R.id.firstPlayerPercentage) + " " + text(s, R.id.secondPlayerPercentage));
        waitFor("games on the server", () -> stored(ann).length() == 3);
        assertEquals("Draw", stored(ann).getJSONObject(2).getString(Constants.WhoWon));

        // Failing every ScoreTable POST makes the next game's save fail, and that is reported by
        // toast.
        failRequests("POST", "classes/ScoreTable"); // a game that cannot be stored is reported
        s.findViewById(R.id.fab).performClick();
        pick(s, 1, 0);
        save(s);
        waitForToast("i/o failure");
    }

    /** Best win: largest gap, earlier on ties; best match: smallest gap, highest total, later on ties. */
    @Test
    public void bestWinAndBestMatchSelection() throws Exception {
        // Gaps are 3, 0, 3, 0, 0, 0, 0. The best win is game 0, not the equal game 2, because ties
        // go to the earlier game. Among the level games, 3-3 has the highest total, and of its two
        // the later, game 3, is the best match.
        MatchStatisticsAdapter day = adapter(games("Ann", "3-0", "3-3", "0-3", "3-3", "2-2", "1-1", "0-0"));
        assertEquals(Arrays.asList("magenta Best Win of the day", "white ", "white ", "green Best Match of the day",
                "white ", "white ", "white "), cards(day, 7));
        // 1-1 and 0-0 are no best match; the 2-1 holding both titles shows the best match
        assertEquals(Arrays.asList("green Best Match of the day", "white ", "white "),
                cards(adapter(games("Ann", "2-1", "1-1", "0-0")), 3));
    }

    /** Highlights only above two games; a growing day moves them off the cards that lose them. */
    @Test
    public void highlightsOnlyAboveTwoGamesAndFollowTheGrowingDay() throws Exception {
        // Two games get no highlight at all; both cards stay white with no title.
        JSONArray games = games("Ann", "5-0", "2-2");
        MatchStatisticsAdapter day = adapter(games);
        assertEquals(Arrays.asList("white ", "white "), cards(day, 2));
        // A holder made now and rebound after each update shows whether a card keeps or drops its
        // title.
        MatchStatisticsAdapter.MyViewHolder first = day.onCreateViewHolder(new FrameLayout(app), 0);
        // A third game turns on highlights: 5-0 becomes the best win and 2-2 the best match.
        games.put(games("Ann", "1-0").get(0));
        day.update(games);
        day.onBindViewHolder(first, 0);
        assertEquals("magenta Best Win of the day", card(first));
        assertEquals(Arrays.asList("magenta Best Win of the day", "green Best Match of the day", "white "), cards(day, 3));
        // 6-0 beats the 5-0 gap, so the best win moves to the last card and the first card's
        // rebind must drop back to white.
        games.put(games("Ann", "6-0").get(0));
        day.update(games);
        day.onBindViewHolder(first, 0);
        assertEquals("white ", card(first));
        assertEquals("magenta Best Win of the day", cards(day, 4).get(3));
    }

    /** A day given again with other games is ranked on those alone; a rebound card loses its title. */
    @Test
    public void anUpdatedDayIsRankedOnItsOwnGames() throws Exception {
        MatchStatisticsAdapter day = adapter(games("Ann", "1-0", "5-0", "4-4"));
        // Bound at position 1, the 5-0 best win, so the holder first carries the win title.
        MatchStatisticsAdapter.MyViewHolder win = day.onCreateViewHolder(new FrameLayout(app), 0);
        day.onBindViewHolder(win, 1);
        // Ranked only on the new games, where 3-3 is the best match at position 0.
        day.update(games("Ann", "3-3", "0-0", "1-1"));
        assertEquals(Arrays.asList("green Best Match of the day", "white ", "white "), cards(day, 3));
        // With two games there are no highlights, so rebinding the old holder must clear its
        // title.
        day.update(games("Ann", "2-0", "1-0"));
        day.onBindViewHolder(win, 1);
        assertEquals("white ", card(win));
    }

    /** Games as the screen stores them: goal counts as strings, teams and the winner text. */
    private static JSONArray games(String first, String... scores) throws Exception {
        // Goal counts are stored as strings. Every game has the same teams and winner text, so
        // only the goals differ between games.
        JSONArray games = new JSONArray();
        for (String score : scores) {
            String[] goals = score.split("-");
            games.put(new JSONObject().put(Constants.FirstPlayerGoalCount, goals[0])
                    .put(Constants.SecondPlayerGoalCount, goals[1]).put(Constants.FirstPlayerTeam, "Roma")
                    .put(Constants.SecondPlayerTeam, "Lazio").put(Constants.WhoWon, first + " won"));
        }
        return games;
    }

    /**
     * Starts from an empty list and hands the games in through update(), the same path a reloaded
     * day takes. The intent supplies the two player names.
     */
    private MatchStatisticsAdapter adapter(JSONArray games) {
        MatchStatisticsAdapter adapter = new MatchStatisticsAdapter(app, new JSONArray(), new Intent()
                .putExtra(Constants.FirstPlayerName, "Ann").putExtra(Constants.SecondPlayerName, "Bob"));
        adapter.update(games);
        return adapter;
    }

    private List<String> cards(MatchStatisticsAdapter adapter, int count) {
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A fresh holder for each position, so no state from an earlier bind can leak into a
            // card.
            MatchStatisticsAdapter.MyViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
            adapter.onBindViewHolder(holder, i);
            cards.add(card(holder));
        }
        return cards;
    }

    private static String card(RecyclerView.ViewHolder holder) {
        int colour = ((CardView) holder.itemView).getCardBackgroundColor().getDefaultColor();
        // Colours other than the three named ones are printed as their int value, so an unexpected
        // colour still shows up in a failed assertion.
        String name = colour == Color.MAGENTA ? "magenta" : colour == Color.GREEN ? "green" : colour == Color.WHITE ? "white" : "" + colour;
        return name + " " + ((TextView) holder.itemView.findViewById(R.id.bestWinText)).getText();
    }

    /** Sets both goal counts as a user does, typing into the pickers' fields. */
    private static void pick(MatchStatisticsScreen s, int first, int second) {
        int[] ids = {R.id.firstPlayernumberPicker, R.id.secondPlayernumberPicker};
        int[] goals = {first, second};
        for (int i = 0; i < 2; i++) {
            // The picker's first child is taken as its text field. Typing into it and sending
            // IME_ACTION_DONE commits the value as a user's keyboard would.
            EditText field = (EditText) ((NumberPicker) s.findViewById(ids[i])).getChildAt(0);
            field.requestFocus();
            field.setText(String.valueOf(goals[i]));
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
    }

    private static void save(MatchStatisticsScreen s) {
        ArrayList<View> buttons = new ArrayList<>();
        // The Save button is found by its text inside the popup. Toasts are reset first, so a
        // later wait sees only this save's toast.
        s.findViewById(R.id.popup).findViewsWithText(buttons, "Save", View.FIND_VIEWS_WITH_TEXT);
        ShadowToast.reset();
        buttons.get(0).performClick();
        waitFor("layout", () -> true);
    }

    private static List<List<String>> rows(MatchStatisticsScreen s) {
        RecyclerView list = (RecyclerView) s.findViewById(R.id.scoreupdation_recyclerview);
        List<List<String>> rows = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled out of view are not included.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(shownTexts(list.getChildAt(i)));
        return rows;
    }

    private static TextView winText(MatchStatisticsScreen s, int row) {
        RecyclerView list = (RecyclerView) s.findViewById(R.id.scoreupdation_recyclerview);
        // Scrolling first makes the row lay out, because findViewHolderForAdapterPosition returns
        // null for rows that are not laid out.
        list.scrollToPosition(row);
        waitFor("row " + row, () -> list.findViewHolderForAdapterPosition(row) != null);
        return (TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.winText);
    }

    private static String text(MatchStatisticsScreen s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static List<String> slices(MatchStatisticsScreen s) {
        List<String> labels = new ArrayList<>();
        for (SliceValue slice : ((PieChartView) s.findViewById(R.id.pieChart)).getPieChartData().getValues())
            labels.add(new String(slice.getLabelAsChars()));
        return labels;
    }

    private static String centre(MatchStatisticsScreen s) {
        PieChartData data = ((PieChartView) s.findViewById(R.id.pieChart)).getPieChartData();
        // Joins the two centre texts with "|". A missing second text prints as "null", as the
        // level-score checks expect.
        return data.getCenterText1() + "|" + data.getCenterText2();
    }

    private static JSONArray stored(String first) {
        try {
            // Takes the first day whose first player name matches, and returns an empty array when
            // it has no games. Checked exceptions are rethrown unchecked so callers can use this
            // inside waitFor lambdas.
            ScoreTable day = ParseQuery.getQuery(ScoreTable.class).whereEqualTo(Constants.FirstPlayerName, first).getFirst();
            JSONArray games = day.getJSONArray(Constants.PlayersGoalCount);
            return games == null ? new JSONArray() : games;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

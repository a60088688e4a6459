/*
 * Shows and records the results of games between two players on one date, kept as a JSON array of
 * entries on a ScoreTable row in Parse. On start it reads the names and date from the launching
 * Intent, queries that row and fills the list, the goal totals and a win/draw pie chart from its
 * entries. The floating button opens a sliding panel with two 0–20 pickers and team fields.
 * Submitting appends the entry to the local list, then re-queries the row, appends the entry to
 * the stored array, recomputes totals and chart, and saves with saveEventually. The
 * forMatchScoreAdding flag, set by the button and cleared by the panel listener, decides when the
 * popup gives way to the chart again.
 */
package branerel.FIFA.ScoreRecorder.DayByDayScoring.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.PieChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.activities.BasicAppCompatActivity;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.adapters.MatchStatisticsAdapter;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;
import branerel.com.app.fifa.R;

public class MatchStatisticsScreen extends BasicAppCompatActivity {


    // following strings are the values that we get from last screen
    String firstPlayer, secondPlayer;
    /**
     * Used with both player names as the third filter that picks the ScoreTable row in both
     * queries.
     */
    String matchDate;


    /**
     * Entries shown by the adapter, each a JSON object with both goal counts, both team names and
     * the WhoWon text. It starts empty, is replaced by the stored array when the first query finds
     * entries, and grows by one entry on each submit.
     */
    JSONArray jsonArray = new JSONArray();

    /**
     * These show each player's summed goals over all entries, not a percentage.
     */
    TextView firstPlayerAggregate,secondPlayerAggregate;

    FloatingActionButton floatingActionButton;

    AutoCompleteTextView firstTeam,secondTeam;

    TextView firstPlayerName,secondPlayerName;

    NumberPicker firstPlayerPicker,secondPlayerPicker;

    /**
     * Mirror the picker values as the user turns the wheels.
     */
    TextView firstPlayerGoalCount,secondPlayerGoalCount;

    // this will set the popup window data

    TextView FirstPlayerPopup,SecondPlayerPopup;

    // goal of the players that will set from popup window
    int firstPlayerGoals,secondPlayerGoals;

    /**
     * Shows the date string exactly as it was passed in.
     */
    TextView dateText;

    /**
     * Hidden when the row has no entries yet and shown again once a score is added.
     */
    LinearLayout winPercentageLayout;

    SlidingUpPanelLayout slidingUpPanelLayout;

    MatchStatisticsAdapter matchStatisticsAdapter;

    RecyclerView recyclerView;

    /**
     * Rebuilt from scratch on every makePieChart call.
     */
    PieChartData pieChartData;

    PieChartView pieChartView;

    LinearLayout pieChartLayout;

    /**
     * Score-entry form inside the sliding panel; it is visible only while a score is being added,
     * and pieChartLayout takes its place otherwise.
     */
    LinearLayout popup;

    /**
     * Hidden as soon as the first query returns, whichever branch runs.
     */
    ProgressBar progressBar;

    ImageView backImage;

    /**
     * Placeholder shown when the row has no entries; hidden again as soon as a score is submitted.
     */
    TextView scoreUpdateScreenText;

    Boolean forMatchScoreAdding = false;// true while the popup for adding a score is shown;
    // reset to false once the panel leaves the dragging/expanded state

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.match_statistics_screen_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is blanked and title display is turned off so no activity label is drawn in
        // the toolbar.
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);






    }

    /**
     * Binds every view field used by the other init methods, the listeners and the Parse
     * callbacks, so it has to run before them. The list, the popup and the placeholder start
     * hidden until the query result decides what to show.
     */
    @Override
    public void initViews() {


        // initialize views
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);

        scoreUpdateScreenText = (TextView) findViewById(R.id.scoreUpdateScreenText);

        scoreUpdateScreenText.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        backImage = (ImageView) findViewById(R.id.backImage);

        // this will set the popup window data

        FirstPlayerPopup = (TextView)findViewById(R.id.firstPlayerName);
        // These ids differ only in letter case from the FirstPlayerName and SecondPlayerName ids
        // bound below; makePieChart reads its slice labels and centre text from these two views.
        SecondPlayerPopup = (TextView)findViewById(R.id.secondPlayerName);

        recyclerView = (RecyclerView) findViewById(R.id.scoreupdation_recyclerview);

        recyclerView.setVisibility(View.GONE);

        firstPlayerAggregate = (TextView)findViewById(R.id.firstPlayerPercentage);
        secondPlayerAggregate = (TextView) findViewById(R.id.secondPlayerPercentage);

        winPercentageLayout = (LinearLayout) findViewById(R.id.winPercentLayout);

        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        pieChartView  = (PieChartView)findViewById(R.id.pieChart);

        popup = (LinearLayout)findViewById(R.id.popup);

        popup.setVisibility(View.GONE);

        pieChartLayout = (LinearLayout) findViewById(R.id.pieChartLayout);

        firstPlayerPicker = (NumberPicker)findViewById(R.id.firstPlayernumberPicker);
        secondPlayerPicker = (NumberPicker)findViewById(R.id.secondPlayernumberPicker);

        firstPlayerGoalCount = (TextView)findViewById(R.id.firstPlayerGoal);
        secondPlayerGoalCount = (TextView)findViewById(R.id.secondPlayerGoal);

        firstPlayerName = (TextView)findViewById(R.id.FirstPlayerName);

        secondPlayerName = (TextView)findViewById(R.id.SecondPlayerName);

        dateText = (TextView)findViewById(R.id.dateText);

        firstTeam = (AutoCompleteTextView) findViewById(R.id.firstTeamName);
        secondTeam = (AutoCompleteTextView) findViewById(R.id.secondTeamName);
    }

    /**
     * Only the layout manager is set here; the adapter is attached later, once data arrives from
     * getAllGoalStats or from a submitted score.
     */
    @Override
    public void initValues() {
        // set the values of recyclerview
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

        recyclerView.setLayoutManager(mLayoutManager);

    }

    /**
     * Needs initViews to have run, since it writes into the bound views and starts the first
     * query, whose callback uses them.
     */
    @Override
    public void initValuesInViews() {
        // initialize the values
        Intent intent = getIntent();

        firstPlayer = intent.getStringExtra(Constants.FirstPlayerName);
        secondPlayer = intent.getStringExtra(Constants.SecondPlayerName);
        matchDate = intent.getStringExtra(Constants.MatchDate);


        dateText.setText(matchDate);

        FirstPlayerPopup.setText(firstPlayer);
        SecondPlayerPopup.setText(secondPlayer);
        // set data to the popup window

        firstPlayerName.setText(firstPlayer);
        secondPlayerName.setText(secondPlayer);

        // set the goal list to the recyclerview

        Intent playerNames = new Intent();
        // This Intent is only a carrier that hands both names to the adapter; it is never started.
        playerNames.putExtra(Constants.FirstPlayerName, firstPlayer);
        playerNames.putExtra(Constants.SecondPlayerName,secondPlayer);

        // Built over the still-empty jsonArray; getAllGoalStats later passes the stored entries in
        // through update.
        matchStatisticsAdapter = new MatchStatisticsAdapter(getApplicationContext(),jsonArray,playerNames);

        // find the data from database
        getAllGoalStats();

        // One adapter over the fixed club list serves both team fields; the fields still accept
        // any typed text, since suggestions do not restrict input.
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.arrayadapater_layout,listofClubs());

        firstTeam.setAdapter(stringArrayAdapter);
        secondTeam.setAdapter(stringArrayAdapter);
    }

    @Override
    public void setOnViewClickListener() {

        // Tapping the back image ends this activity.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the panel is expanded, so state changes caused by this
                // expansion are handled in the score-adding branch of the panel listener.
                forMatchScoreAdding = true;
                pieChartLayout.setVisibility(View.GONE);
                popup.setVisibility(View.VISIBLE);

                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED); // expand popup window layout
                // show popup window

                showPopupWindow();
            }
        });
    }

    @Override
    public void setOnViewSwipe() {
        // The listener hides the button while the panel is dragging or expanded and shows it in
        // every other state. In adding mode, any other state also ends adding mode and swaps the
        // chart back in for the popup. Outside adding mode, only a collapse does that swap.
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                // Example: a tap on the button expands the panel and the button hides; dragging
                // keeps it hidden; reaching COLLAPSED takes the else branch, which clears the
                // flag, shows the button and the chart, and hides the popup.
                if(forMatchScoreAdding){
                    // The chart is hidden on every event in adding mode, including the one that
                    // ends it; the else branch then shows it again.
                    pieChartLayout.setVisibility(View.GONE);
                    if(newState.equals(SlidingUpPanelLayout.PanelState.DRAGGING) || newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                        floatingActionButton.setVisibility(View.GONE);
                    }

                    else{
                        floatingActionButton.setVisibility(View.VISIBLE);
                        forMatchScoreAdding = false;

                        pieChartLayout.setVisibility(View.VISIBLE);
                        popup.setVisibility(View.GONE);

                    }

                }

                else {
                    // Without braces, only the next statement belongs to this if.
                    if(newState.equals(SlidingUpPanelLayout.PanelState.DRAGGING) || newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED))
                    floatingActionButton.setVisibility(View.GONE);
                    else{
                        floatingActionButton.setVisibility(View.VISIBLE);
                    }


                }

                // check to see whether to show pie chart layout while sliding to previous state or not

                if(newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)){
                    // Runs in both modes, so a collapse always restores the chart, even when the
                    // flag was already clear.
                    pieChartLayout.setVisibility(View.VISIBLE);
                    popup.setVisibility(View.GONE);
                }
            }


        });
    }

    /**
     * Runs on each button tap. It sets both pickers to 0..20 with wrapping, so scrolling past 20
     * comes back to 0, and installs listeners that copy the chosen value into a goal field and its
     * text view. NumberPicker keeps one listener, so each call replaces the one set before. The
     * wheels keep their last positions from the previous entry.
     */
    private void showPopupWindow() {

        // put the limit to  number picker

        firstPlayerPicker.setMinValue(0);
        // 20 caps the goals a single entry can record for one player.
        firstPlayerPicker.setMaxValue(20);
        firstPlayerPicker.setWrapSelectorWheel(true);

        secondPlayerPicker.setMinValue(0);
        secondPlayerPicker.setMaxValue(20);
        secondPlayerPicker.setWrapSelectorWheel(true);


        firstPlayerPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only a change made by the user fires this listener. If the picker is left
                // untouched, firstPlayerGoals keeps its old value even though the wheel shows
                // something else.
                firstPlayerGoalCount.setText(String.valueOf(newVal));

                firstPlayerGoals = newVal;
            }
        });

        // Same as the first listener, for the second player's goal field and text.
        secondPlayerPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                secondPlayerGoalCount.setText(String.valueOf(newVal));

                secondPlayerGoals = newVal;

            }
        });






    }

    /**
     * Both team fields must be non-empty; the text is not trimmed, so a field holding only spaces
     * passes. The local append runs before the server update, so the list changes at once while
     * the query is still pending.
     */
    public void setGoalCount(View view){

        // if both team is not empty only then the upcoming statistics added
       if(!firstTeam.getText().toString().equals("") && !secondTeam.getText().toString().equals("")) {
           // Appends the entry locally, refreshes the list and collapses the panel.
           getGoalCount();

           // Sends the same entry to the stored row and recomputes totals and the chart from the
           // whole stored array.
           addPlayersScore(firstPlayer,secondPlayer);
       }
        else
       {
           Toast.makeText(MatchStatisticsScreen.this,"Both teams required", Toast.LENGTH_SHORT).show();
       }

    }

    /**
     * Builds one entry from the current goal fields and team texts, appends it to jsonArray,
     * refreshes the adapter and collapses the panel.
     */
    private void getGoalCount() {

        scoreUpdateScreenText.setVisibility(View.GONE);

        recyclerView.setVisibility(View.VISIBLE);


        HashMap<String,String> hashMap = new HashMap<String, String>();
        // Goals are stored as strings, for example "3"; the readers use getInt, which org.json
        // parses back from numeric strings.
        hashMap.put(Constants.FirstPlayerGoalCount, String.valueOf(firstPlayerGoals));
        hashMap.put(Constants.SecondPlayerGoalCount, String.valueOf(secondPlayerGoals));

        hashMap.put(Constants.FirstPlayerTeam,firstTeam.getText().toString());
        hashMap.put(Constants.SecondPlayerTeam,secondTeam.getText().toString());

        // put values to the hashmap to check who won the match

         // if goal of the second player is more than the first player then make the winText of second player won

        if(firstPlayerGoals<secondPlayerGoals){
            // Example: goals 1 and 3 give "<second player> won"; 2 and 2 give "Draw".
            hashMap.put(Constants.WhoWon,secondPlayer+" won");
        }
        else if(firstPlayerGoals>secondPlayerGoals)
            hashMap.put(Constants.WhoWon,firstPlayer+" won");

        else
            hashMap.put(Constants.WhoWon,"Draw");

        // convert hashmap to json object
        JSONObject jsonObject = new JSONObject(hashMap);

        // put appends at the end, so the list keeps submission order.
        jsonArray.put(jsonObject);

        // add the data to the recyclerview

        matchStatisticsAdapter.update(jsonArray);

        // The collapse reaches the panel listener, which clears forMatchScoreAdding and brings
        // back the button and chart.
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        // Attaching here makes the list show even when the first query failed and never attached
        // the adapter.
        recyclerView.setAdapter(matchStatisticsAdapter);


    }



    /**
     * Runs after getGoalCount on each submit. It finds the row by names and date, rebuilds the
     * entry from the fields as they stand when the query returns, and appends it to the stored
     * array. It then recomputes totals and outcome counts over the whole array, new entry
     * included, and queues a save. The parameters carry the same values as the fields of the same
     * names.
     */
    private void addPlayersScore(final String firstPlayer, final String secondPlayer){

        // find the data from the database
        final ParseQuery<ScoreTable> parseQuery = ParseQuery.getQuery(ScoreTable.class);
        // Same three filters as getAllGoalStats, so both reach the same row; the callback takes
        // the first match.
        parseQuery.whereEqualTo(Constants.FirstPlayerName,firstPlayer);
        parseQuery.whereEqualTo(Constants.SecondPlayerName,secondPlayer);
        parseQuery.whereEqualTo(Constants.MatchDate,matchDate);

        parseQuery.findInBackground(new FindCallback<ScoreTable>() {
            @Override
            public void done(List<ScoreTable> list, ParseException e) {
                if(e==null) {
                    // Shown once the query succeeds, before the save is queued.
                    Toast.makeText(getApplicationContext(), "Score updated", Toast.LENGTH_SHORT).show();

                    // add the goals of each team in an array format

                    ParseObject parseObject = list.get(0);
                    // Null when the row has no entries yet.
                    JSONArray goalsofthePlayer = parseObject.getJSONArray(Constants.PlayersGoalCount);

                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    // Reads both goal counts as they were when the query finished. They keep the
                    // last picker values and are never reset, so an untouched picker reports 0 on
                    // first use or the previous match's value later.
                    hashMap.put(Constants.FirstPlayerGoalCount, String.valueOf(firstPlayerGoals));
                    hashMap.put(Constants.SecondPlayerGoalCount, String.valueOf(secondPlayerGoals));

                    // add teams

                    hashMap.put(Constants.FirstPlayerTeam,firstTeam.getText().toString());
                    hashMap.put(Constants.SecondPlayerTeam,secondTeam.getText().toString());

                    if(firstPlayerGoals<secondPlayerGoals){
                        hashMap.put(Constants.WhoWon,secondPlayer+" won");
                    }
                    else if(firstPlayerGoals>secondPlayerGoals)
                        hashMap.put(Constants.WhoWon,firstPlayer+" won");

                    else
                        hashMap.put(Constants.WhoWon,"Draw");

                    // convert hashmap to json object
                    JSONObject jsonObject = new JSONObject(hashMap);
                    // Both branches end with the new entry as the last element; a missing or empty
                    // array is replaced by a new one holding just this entry.
                    if (goalsofthePlayer == null || goalsofthePlayer.length()==0)
                    {
                          goalsofthePlayer = new JSONArray();
                          goalsofthePlayer.put(jsonObject);

                    }
                    else
                    {
                        goalsofthePlayer.put(jsonObject);
                    }

                    // push back this json array to the parse object value

                    parseObject.put(Constants.PlayersGoalCount,goalsofthePlayer);

                    // put data to the pie chart with data

                    int counter = 0;
                    // Integer sums here, float sums in getAllGoalStats; the values shown are the
                    // same.
                    int sumofFirstPlayerGoals = 0, sumofSecondPlayerGoals = 0;
                    int noOfMatchesWonbyFirstPlayer = 0, noOfMatchesWonbySecondPlayer = 0, noOfMatchesDrawn = 0;

                    // Shown because the array now holds at least this entry.
                    winPercentageLayout.setVisibility(View.VISIBLE);

                    // Example: entries (2,1), (0,0), (1,3) give sums 3 and 4, one win each and one
                    // draw.
                    while (counter < goalsofthePlayer.length()) {


                        // An entry missing a key or holding a non-numeric value throws; it is
                        // logged and skipped, and the counter still advances.
                        try {
                            int goalofFirstplayer = goalsofthePlayer.getJSONObject(counter).getInt(Constants.FirstPlayerGoalCount);
                            int goalofSecondplayer = goalsofthePlayer.getJSONObject(counter).getInt(Constants.SecondPlayerGoalCount);

                            sumofFirstPlayerGoals += goalofFirstplayer;
                            sumofSecondPlayerGoals += goalofSecondplayer;

                            // Outcomes come from the goal numbers, not from the stored WhoWon
                            // text.
                            if (goalofFirstplayer > goalofSecondplayer) {
                                noOfMatchesWonbyFirstPlayer++;

                            } else if (goalofFirstplayer == goalofSecondplayer) {
                                noOfMatchesDrawn++;
                            } else
                                noOfMatchesWonbySecondPlayer++;


                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        counter++;

                    }

                    // Totals cover every stored entry, including the one just added.
                    firstPlayerAggregate.setText(String.valueOf(sumofFirstPlayerGoals));
                    secondPlayerAggregate.setText(String.valueOf(sumofSecondPlayerGoals));

                    makePieChart(noOfMatchesWonbyFirstPlayer,noOfMatchesWonbySecondPlayer,noOfMatchesDrawn);

                    // save this object to the server eventually

                    parseObject.saveEventually(new SaveCallback() {
                        // The callback is empty; saveEventually queues the change so it can be
                        // sent later, for example when the device is offline.
                        @Override
                        public void done(ParseException e) {
                        }
                    });


                }
                else {
                    // On a query error nothing is stored and the totals stay as they were, but the
                    // entry already added by getGoalCount stays in the list.
                    Toast.makeText(MatchStatisticsScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }


            }
        });


    }


    /**
     * First load. On success with entries it adopts the stored array as jsonArray, hides the
     * progress bar, shows the list and computes totals and the chart. With no entries it shows the
     * placeholder and hides the win layout. Either way the adapter gets the stored array, which
     * may be null, and is attached. On error it only hides the progress bar and shows the message.
     */
    private void getAllGoalStats(){


        final ParseQuery<ScoreTable> parseQuery = ParseQuery.getQuery(ScoreTable.class);
        parseQuery.whereEqualTo(Constants.FirstPlayerName,firstPlayer);
        parseQuery.whereEqualTo(Constants.SecondPlayerName,secondPlayer);
        parseQuery.whereEqualTo(Constants.MatchDate,matchDate);

        parseQuery.findInBackground(new FindCallback<ScoreTable>() {
            @Override
            public void done(List<ScoreTable> list, ParseException e) {

                if(e==null) {

                    ParseObject parseObject = list.get(0);

                    JSONArray goalCounts = parseObject.getJSONArray(Constants.PlayersGoalCount);

                    // send each of the json object inside the json array to each of the recyclerview

                    // update the percentage of each player and show the pie chart

                    int counter = 0;
                    int noOfMatchesWonbyFirstPlayer = 0, noOfMatchesWonbySecondPlayer = 0, noOfMatchesDrawn = 0;
                    float sumofFirstPlayerGoals = 0, sumofSecondPlayerGoals = 0;

                    if (goalCounts != null && goalCounts.length()!=0) {

                        // jsonArray now refers to the stored array, so later getGoalCount calls
                        // append to it.
                        jsonArray = goalCounts;
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // find the win or lose data
                        while (counter < jsonArray.length()) {


                            try {
                                // getInt values widen to float here; for goal counts of this size
                                // the equality comparison below is exact.
                                float goalofFirstplayer = jsonArray.getJSONObject(counter).getInt(Constants.FirstPlayerGoalCount);
                                float goalofSecondplayer = jsonArray.getJSONObject(counter).getInt(Constants.SecondPlayerGoalCount);

                                sumofFirstPlayerGoals += goalofFirstplayer;
                                sumofSecondPlayerGoals += goalofSecondplayer;

                                if (goalofFirstplayer > goalofSecondplayer) {
                                    noOfMatchesWonbyFirstPlayer++;

                                } else if (goalofFirstplayer == goalofSecondplayer) {
                                    noOfMatchesDrawn++;
                                } else
                                    noOfMatchesWonbySecondPlayer++;


                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            counter++;

                        }
                        // The cast turns, for example, 3.0f into "3" rather than "3.0"; the sums
                        // are whole numbers, so nothing is lost.
                        firstPlayerAggregate.setText(String.valueOf((int)sumofFirstPlayerGoals));
                        secondPlayerAggregate.setText(String.valueOf((int)sumofSecondPlayerGoals));

                        // show win percentage on screen through view
                        // get the number of games won by each player and get percentage

                        makePieChart(noOfMatchesWonbyFirstPlayer,noOfMatchesWonbySecondPlayer,noOfMatchesDrawn);
                    }
                    else {
                        progressBar.setVisibility(View.GONE);
                        scoreUpdateScreenText.setVisibility(View.VISIBLE);

                        winPercentageLayout.setVisibility(View.GONE);
                    }

                    //update the corresponding adapter to give data that is found from the database

                    matchStatisticsAdapter.update(goalCounts);
                    // The adapter is attached only now, after the stored data has been passed in.
                    recyclerView.setAdapter(matchStatisticsAdapter);




                }
                else {
                    // The list stays hidden and no adapter is attached on this path.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(MatchStatisticsScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }



            }
        });



    }


    // make pie chart
    private void makePieChart(int noOfMatchesWonbyFirstPlayer, int noOfMatchesWonbySecondPlayer, int noOfMatchesDrawn) {
        // One slice each for the first player's wins, the second player's wins and draws; each
        // label joins the name from the popup view with the count.
        SliceValue firstPlayerSlice = new SliceValue(noOfMatchesWonbyFirstPlayer, ChartUtils.COLOR_VIOLET);
        SliceValue secondPlayerSlice = new SliceValue(noOfMatchesWonbySecondPlayer, ChartUtils.COLOR_RED);
        SliceValue DrawSlice = new SliceValue(noOfMatchesDrawn, ChartUtils.COLOR_ORANGE);

        firstPlayerSlice.setLabel(FirstPlayerPopup.getText().toString() + " " + String.valueOf(noOfMatchesWonbyFirstPlayer));
        secondPlayerSlice.setLabel(SecondPlayerPopup.getText().toString() + " " + String.valueOf(noOfMatchesWonbySecondPlayer));
        DrawSlice.setLabel("Drawn " +  String.valueOf(noOfMatchesDrawn));


        // add these slices to an arraylist
        ArrayList<SliceValue> sliceValues = new ArrayList<SliceValue>();

        // check which slice should be added according to the data wont by each player

        // add only the slices whose value is not zero

        if(noOfMatchesWonbyFirstPlayer!=0)
            sliceValues.add(firstPlayerSlice);

        // Slices of zero are left out so no empty labelled slice is drawn; with all three counts
        // at zero the chart gets an empty list.
        if(noOfMatchesWonbySecondPlayer!=0)
            sliceValues.add(secondPlayerSlice);

        if(noOfMatchesDrawn!=0)
            sliceValues.add(DrawSlice);

        pieChartData = new PieChartData(sliceValues);
        pieChartData.setHasCenterCircle(true);
        pieChartData.setCenterText1FontSize(20);
        pieChartData.setHasLabels(true);
        pieChartData.setHasLabelsOnlyForSelected(false);

        // condition to check whether both player has equal win chance or not?
        // Only wins are compared and draws are ignored. For example, 2 wins each with 5 draws
        // still shows "Scores level".
        if(noOfMatchesWonbyFirstPlayer==noOfMatchesWonbySecondPlayer){
            // PieChartData is built fresh on each call, so nothing set on an earlier call carries
            // over, such as a "wins" line.
            pieChartData.setCenterText1("Scores level");
        }
        else if(noOfMatchesWonbyFirstPlayer>noOfMatchesWonbySecondPlayer){
            // The leader's name goes on the first centre line and "wins" on the second.
            pieChartData.setCenterText1(FirstPlayerPopup.getText().toString());
            pieChartData.setCenterText2("wins");
        }
        else{
            pieChartData.setCenterText1(SecondPlayerPopup.getText().toString());
            pieChartData.setCenterText2("wins");
        }
        // Replaces whatever chart data the view showed before.
        pieChartView.setPieChartData(pieChartData);
    }


    /**
     * Fixed list of 50 club names offered as suggestions in both team fields; a new array is built
     * on each call.
     */
    private String[] listofClubs(){
        String[] clubs = {"Real Madrid","Arsenal","Barcelona","Chelsea",
                "Bayern Munchen","Atletico Madrid","Borussia Dortmund","Manchester City",
                "Manchester United","Juventus","Paris Saint German","Roma",
                "Benfica","SSC Napoli","Sevilla","Tottenham Hotspur",
                "Monaco","Ajax","Liverpool FC","Inter Milan",
                "Atlanta","Everton FC","AC Milan","Atletico Bilbao",
                "Shakhtar Donetsk","FC Porto","Nice","RasenBallsport Leipzig",
                "Hoffenheim","Lazio","Celtic","Zenit St. Petersburg",
                "Palmeiras","Lyon","Sporting","Feyenoord",
                "Olympiakos","Borussia Monchengladbach","Besiktas","Fiorentina",
                "Boca Juniors","Victoria Plzen","Santos FC","Selta Vigo",
                "Bayer Leverkusen","Schalke 04","Villarreal","Dynamo Kyiv",
                "PSV Eindhoven","Real Sociedad"};

        return clubs;
    }

}

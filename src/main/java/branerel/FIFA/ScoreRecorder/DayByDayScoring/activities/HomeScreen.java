/*
 * Android screen that lists the matches owned by this device and lets the user add new ones.
 * setupInstallation saves the Parse installation, and on success stores its object id as deviceID
 * and runs getAllMatches. getAllMatches fills the scoreTables list that the adapter shares. A
 * floating button expands a sliding panel holding the form. createMatches saves a ScoreTable and,
 * once the save succeeds, getUser appends it to the same list. The static dateText is shared with
 * the nested date picker, which rewrites it.
 */
package branerel.FIFA.ScoreRecorder.DayByDayScoring.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.activities.BasicAppCompatActivity;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.adapters.HomeScreenAdapter;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;
import branerel.com.app.fifa.R;

public class HomeScreen extends BasicAppCompatActivity {

    ProgressBar progressBar;
    FloatingActionButton floatingActionButton;
    RecyclerView homeScreenrecyclerView;
    HomeScreenAdapter homeScreenAdapter;
    /**
     * Null until the installation save succeeds; used both as the query filter and as the owner of
     * new matches.
     */
    String deviceID;
    ProgressBar popProgressBar;
    /**
     * Gets a JSON copy of each loaded or created match, in step with scoreTables.
     */
    JSONArray jsonArray = new JSONArray();
    /**
     * The same list object is handed to the adapter, so rows appear only because both loaders
     * append here and then reattach the adapter.
     */
    ArrayList<ScoreTable> scoreTables = new ArrayList<>();
    /**
     * Static so the static nested DatePickerFragment can write the chosen date; createMatches
     * reads it back as the match date.
     */
    private static TextView dateText;
    private static TextView homeScreenText;
    LinearLayout linearLayout;
    SlidingUpPanelLayout slidingUpPanelLayout;
    EditText firstPlayerEditText, secondPlayerEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void initViews() {
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        floatingActionButton= (FloatingActionButton)findViewById(R.id.fabutton);
        homeScreenrecyclerView = (RecyclerView)findViewById(R.id.homescreen_recyclerview);
        homeScreenText = (TextView)findViewById(R.id.homescreen_text);
        // Both stay hidden until getAllMatches decides between the list and the empty-state text.
        homeScreenText.setVisibility(View.GONE);
        homeScreenrecyclerView.setVisibility(View.GONE);
        homeScreenAdapter = new HomeScreenAdapter(getApplicationContext(),scoreTables);
        linearLayout = (LinearLayout)findViewById(R.id.popup);
        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.homeScreenSliding_layout);
        // Zero height makes the collapsed panel invisible, so it is opened only through the
        // floating button.
        slidingUpPanelLayout.setPanelHeight(0);
        firstPlayerEditText = (EditText)findViewById(R.id.FirstPlayerName_Text);
        secondPlayerEditText = (EditText)findViewById(R.id.SecondPlayerName_Text);
        dateText = (TextView)findViewById(R.id.DateText);
        popProgressBar = (ProgressBar)findViewById(R.id.popupProgress);
        popProgressBar.setVisibility(View.GONE);
    }

    /**
     * Uses homeScreenrecyclerView, so initViews must have run first or this throws a
     * NullPointerException.
     */
    @Override
    public void initValues() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Reversed layout stacked from the end draws the last-added match first, at the top.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        homeScreenrecyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    public void initValuesInViews() {
        // Starts the asynchronous chain that ends in getAllMatches; the list stays hidden until it
        // completes.
        setupInstallation();
        Calendar c = Calendar.getInstance();
        // Default date text uses a two-digit day and a short month name, while the picker writes
        // an unpadded day and a full month name, so stored dates can differ in shape.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = df.format(c.getTime());
        dateText.setText(formattedDate);
    }

    @Override
    public void setOnViewClickListener() {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding the panel reveals the player-name form; the panel listener below then
                // hides the button.
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
    }

    @Override
    public void setOnViewSwipe() {
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
              // Reasserted on every slide step so a collapsing panel leaves no visible strip.
              slidingUpPanelLayout.setPanelHeight(0);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)){
                    slidingUpPanelLayout.setPanelHeight(0);
                }
                // The button is hidden while the panel is open or being dragged and shown in every
                // other state, such as collapsed.
                if (newState.equals(SlidingUpPanelLayout.PanelState.DRAGGING) || newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)){
                    floatingActionButton.setVisibility(View.GONE);
                }else {
                    floatingActionButton.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no
            // adjustment is needed.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The month arrives as a zero-based index and is turned into a name by formatting a
            // Calendar set to that month.
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
            // Avoid rolling over into the next month when today's day doesn't exist in the chosen month
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH,month);
            String month_name = month_date.format(cal.getTime());
            // Day and year are not padded, so choosing day 7 gives text beginning "7-".
            dateText.setText(String.valueOf(day)+"-"+month_name+"-"+String.valueOf(year));
        }
    }

    /**
     * The View argument is not used; the picker writes its result straight into dateText.
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(),"datePicker");
    }

    private void setupInstallation(){
        final ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // On failure deviceID stays null and no matches are loaded, so a match created
                // afterwards is saved with a null owner; the error is shown.
                if (e == null){
                    // The installation's object id serves as the device key that scopes which
                    // matches are loaded.
                    deviceID = parseInstallation.getObjectId();
                    getAllMatches();
                }else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(HomeScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void createMatches(View v){
        // Only exact empty strings are rejected, so names made only of spaces still pass.
        if (!firstPlayerEditText.getText().toString().equals("") && !secondPlayerEditText.getText().toString().equals("")) {
            popProgressBar.setVisibility(View.VISIBLE);

            final ScoreTable scoreTable = new ScoreTable();
            scoreTable.setFirstPlayerName(firstPlayerEditText.getText().toString());
            scoreTable.setSecondPlayerName(secondPlayerEditText.getText().toString());
            scoreTable.setDate(dateText.getText().toString());
            // May be null if the installation save failed, as noted in setupInstallation.
            scoreTable.setOwner(deviceID);
            // saveEventually lets Parse queue the save while offline, so the callback and the new
            // row may arrive much later.
            scoreTable.saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Toast.makeText(HomeScreen.this, "Created", Toast.LENGTH_SHORT).show();
                        popProgressBar.setVisibility(View.GONE);
                        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        // The new match is added to the local list rather than fetched again from
                        // the server.
                        getUser(scoreTable);
                    }else {
                        popProgressBar.setVisibility(View.GONE);
                        Toast.makeText(HomeScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }else {
            Toast.makeText(this, "Both players required", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches from the empty-state text to the list, because the first match may be created while
     * the text is showing.
     */
    private void getUser(ScoreTable scoreTable){
        homeScreenText.setVisibility(View.GONE);
        homeScreenrecyclerView.setVisibility(View.VISIBLE);
        HashMap<String,String> hashMap = new HashMap<String, String>();
        hashMap.put(Constants.FirstPlayerName,scoreTable.getFirstPlayerName());
        hashMap.put(Constants.SecondPlayerName,scoreTable.getSecondPlayerName());
        hashMap.put(Constants.MatchDate,scoreTable.getDate());
        // Unlike getAllMatches, this map also records the owner.
        hashMap.put(Constants.DeviceOwner,deviceID);
        JSONObject jsonObject = new JSONObject(hashMap);
        jsonArray.put(jsonObject);
        scoreTables.add(scoreTable);
        // No notify call is made; reattaching the same adapter is what makes the RecyclerView
        // rebind and show the appended match.
        homeScreenrecyclerView.setAdapter(homeScreenAdapter);
    }

    private void getAllMatches(){

        ParseQuery<ScoreTable> objectParseQuery = ParseQuery.getQuery(ScoreTable.class);
        // Only rows whose owner field equals this installation's id are returned.
        objectParseQuery.whereEqualTo(Constants.DeviceOwner,deviceID);
        objectParseQuery.findInBackground(new FindCallback<ScoreTable>() {
            @Override
            public void done(List<ScoreTable> objects, ParseException e) {
                if (e == null){
                    // An empty result shows the empty-state text instead of the list.
                    if (objects.size()==0){
                        progressBar.setVisibility(View.GONE);
                        homeScreenrecyclerView.setVisibility(View.GONE);
                        homeScreenText.setVisibility(View.VISIBLE);
                    }else {
                        progressBar.setVisibility(View.GONE);
                        homeScreenrecyclerView.setVisibility(View.VISIBLE);
                        // Results are appended without clearing the list, so a second call would
                        // duplicate every match.
                        for (ScoreTable object : objects){
                            HashMap<String,String> hashMap = new HashMap<String, String>();
                            // Fields are read through the shared key constants, and no owner is
                            // stored in this map.
                            hashMap.put(Constants.FirstPlayerName, object.getString(Constants.FirstPlayerName));
                            hashMap.put(Constants.SecondPlayerName,object.getString(Constants.SecondPlayerName));
                            hashMap.put(Constants.MatchDate,object.getString(Constants.MatchDate));
                            JSONObject jsonObject = new JSONObject(hashMap);
                            jsonArray.put(jsonObject);
                            scoreTables.add(object);
                        }
                    }
                    // Set in both branches so the adapter is attached even when the list is empty,
                    // ready for later additions.
                    homeScreenrecyclerView.setAdapter(homeScreenAdapter);
                }else {
                    // On a query error both the list and the empty-state text stay hidden, leaving
                    // only the toast.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(HomeScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

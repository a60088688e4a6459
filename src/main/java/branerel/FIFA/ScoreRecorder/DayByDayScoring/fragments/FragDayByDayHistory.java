/*
 * Shows the user's recorded matches in a list and lets them add a new one from a sliding-up panel.
 * Each resume subscribes to two push channels and saves the Parse installation; on success its
 * object id becomes the device id, and all ScoreTable rows owned by that device or uploaded by the
 * current user are fetched into the adapter and the two global holders. The panel's date label is
 * written as "day-MonthName-year" and parsed back into a Date when a match is created. initViews
 * must run before the other init and listener methods, since they use the views it looks up.
 */
package branerel.FIFA.ScoreRecorder.DayByDayScoring.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import branerel.FIFA.ScoreRecorder.AppMain.data.GlobalMatchDatesArray;
import branerel.FIFA.ScoreRecorder.AppMain.data.GlobalParseObjectArrayList;
import branerel.FIFA.ScoreRecorder.AppMain.fragment.BasicV4Fragment;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.adapters.HomeScreenAdapter;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;
import branerel.com.app.fifa.R;

/**
 * All views are found on the hosting activity rather than in rootView, so the activity layout must
 * contain these ids.
 */
public class FragDayByDayHistory extends BasicV4Fragment {

    /**
     * Set when a view is created, so getInstance returns the live fragment once one exists.
     */
    private static FragDayByDayHistory instance = null;
    View rootView;
    /**
     * Static so the nested DatePickerFragment, which has no reference to this fragment, can write
     * the chosen date into it.
     */
    private static TextView dateText;
    EditText firstPlayerEditText;
    EditText secondPlayerEditText;
    FloatingActionButton floatingActionButton;
    RecyclerView homeScreenrecyclerView;
    HomeScreenAdapter homeScreenAdapter;
    private static TextView homeScreenText;
    SlidingUpPanelLayout slidingUpPanelLayout;
    LinearLayout linearLayout;
    ProgressBar popProgressBar;
    ProgressBar progressBar;
    /**
     * Parsed from the date label in createMatches and kept between calls; it is the value sent to
     * the server and added to the shared date list.
     */
    Date formattedDate = null;
    /**
     * Null until the installation save succeeds; createMatches stores it as owner and
     * getAllMatches queries by it.
     */
    String deviceID;
    AdView adView;

    /**
     * Until onCreateView has run, each call returns a fresh, unstored fragment.
     */
    public static FragDayByDayHistory getInstance() {
        return instance != null ? instance : new FragDayByDayHistory();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_day_by_day_history, container, false);
        instance = this;
        return rootView;
    }

    @Override
    public void initViews() {
        super.initViews();
        // These lookups only work once the activity's content view holds the fragment's views,
        // which is why they are done here and not in the constructor.
        progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar);
        floatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.fabutton);
        homeScreenrecyclerView = (RecyclerView) getActivity().findViewById(R.id.homescreen_recyclerview);
        homeScreenText = (TextView) getActivity().findViewById(R.id.homescreen_text);
        homeScreenText.setVisibility(View.GONE);
        homeScreenrecyclerView.setVisibility(View.GONE);
        homeScreenAdapter = new HomeScreenAdapter(getActivity(), new ArrayList<ScoreTable>());
        linearLayout = (LinearLayout) getActivity().findViewById(R.id.popup);
        slidingUpPanelLayout = (SlidingUpPanelLayout) getActivity().findViewById(R.id.homeScreenSliding_layout);
        // Height 0 keeps the popup panel fully hidden when collapsed; it is only shown by
        // expanding it from the button.
        slidingUpPanelLayout.setPanelHeight(0); // you can use different height here
        firstPlayerEditText = (EditText) getActivity().findViewById(R.id.FirstPlayerName_Text);
        secondPlayerEditText = (EditText) getActivity().findViewById(R.id.SecondPlayerName_Text);
        dateText = (TextView) getActivity().findViewById(R.id.DateText);
        popProgressBar = (ProgressBar) getActivity().findViewById(R.id.popupProgress);
        popProgressBar.setVisibility(View.GONE);
        adView = (AdView) getActivity().findViewById(R.id.adView);

    }

    @Override
    public void initValues() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        // Reverse layout with stack-from-end draws the last item of the list at the top, so a
        // match appended by getUser appears first.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        homeScreenrecyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    public void onPause() {
        // The null checks cover lifecycle calls that can arrive before initViews has found the ad
        // view.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        if (adView != null) {
            adView.resume();
        }
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void initValuesInViews() {

        // Builds today's label in the same "day-MonthName-year" form as the picker, e.g.
        // "5-March-2018", so createMatches can split it on "-".
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        //Month
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
        c.set(Calendar.MONTH, month);
        String month_name = month_date.format(c.getTime());

        dateText.setText(String.valueOf(day) + "-" + month_name + "-" + String.valueOf(year));
    }

    @Override
    public void onResume() {
        super.onResume();
        // No null check here, so initViews must have set adView before the first resume.
        adView.resume();
        setupInstallation();
        loadAd();
    }

    /**
     * Each resume replaces the listener and issues a new ad request; the listener only passes
     * every event on to the default handlers.
     */
    private void loadAd() {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    @Override
    public void setOnViewClickListener() {
        // Expanding the panel hides this button through the state listener set in setOnViewSwipe.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        // Opens the picker whose result overwrites the static date label.
        getActivity().findViewById(R.id.changedate_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });

        // The done button in the popup submits the two names and the current date label.
        getActivity().findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMatches(v);
            }
        });

    }

    @Override
    public void setOnViewSwipe() {
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Keeps the collapsed height at 0 while the panel moves, so dragging cannot leave
                // a visible strip.
                slidingUpPanelLayout.setPanelHeight(0);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED))
                    slidingUpPanelLayout.setPanelHeight(0);
                // The button is hidden whenever the panel is open or being dragged and shown in
                // every other state.
                if (newState.equals(SlidingUpPanelLayout.PanelState.DRAGGING) || newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED))
                    floatingActionButton.setVisibility(View.GONE);
                else floatingActionButton.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Replaces the adapter's rows and reattaches it, which rebinds the list from scratch.
     */
    public void UpdateDates(ArrayList<ScoreTable> scoreTableArrayList) {
        homeScreenAdapter.update(scoreTableArrayList);
        homeScreenrecyclerView.setAdapter(homeScreenAdapter);
    }

    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * Static nested dialog so it can be recreated by the framework; it talks back only through the
     * static dateText.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * The picker always starts on today, not on the date currently in the label.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), R.style.DatePickerDialogTheme, this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            //Month
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
            // Only the month is applied to the current calendar to get its localized name; day and
            // year come straight from the picker. Example: month 2 with day 5 and year 2018 gives
            // "5-March-2018". Day 1 first, so today's day cannot roll the month over.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, month);
            String month_name = month_date.format(cal.getTime());
            dateText.setText(String.valueOf(day) + "-" + month_name + "-" + String.valueOf(year));
        }
    }

    /**
     * The list load is chained to the installation save because the device id it queries by is
     * only known after that save.
     */
    private void setupInstallation() {
        ParsePush.subscribeInBackground(Constants.addFriendChannel);
        ParsePush.subscribeInBackground(Constants.acceptRequestChannel);
        final ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    deviceID = parseInstallation.getObjectId();
                    getAllMatches();
                } else {
                    // On failure the spinner is hidden and no query runs, so the list stays empty
                    // until the next resume.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(rootView.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Validates the names, builds a ScoreTable from the popup, converts the label to a Date and
     * saves it with saveEventually.
     */
    public void createMatches(View v) {
        // Both names must be non-empty; whitespace-only names pass this check.
        if (!firstPlayerEditText.getText().toString().equals("") && !secondPlayerEditText.getText().toString().equals("")) {
            popProgressBar.setVisibility(View.VISIBLE);

            final ScoreTable scoreTable = new ScoreTable();
            scoreTable.setFirstPlayerName(firstPlayerEditText.getText().toString());
            scoreTable.setSecondPlayerName(secondPlayerEditText.getText().toString());
            scoreTable.setDate(dateText.getText().toString());
            scoreTable.setOwner(deviceID);
            int monthNumber = 0;
            ArrayList<Date> matchDatesArray = GlobalMatchDatesArray.getMatchDatesArray();
            // Splits the label into day, month name and year, e.g. "5-March-2018" into "5",
            // "March", "2018"; a label without two dashes would throw here.
            String[] dateParts = dateText.getText().toString().split("-");
            try {
                // Parses the month name in the default locale, the same locale used to write it,
                // giving a date in that month; for "March" the calendar month is 2, so monthNumber
                // becomes 3.
                Date date = new SimpleDateFormat("MMMM").parse(dateParts[1]);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // If the name cannot be parsed, monthNumber stays 0 and is passed on as is.
                monthNumber = cal.get(Calendar.MONTH) + 1;
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
            // Rebuilds the label as numbers, e.g. "5-3-2018", which the dd-MM-yyyy format below
            // reads as 5 March 2018.
            String date = dateParts[0] + "-" + String.valueOf(monthNumber) + "-" + dateParts[2];
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            try {
                // If this parse fails, formattedDate keeps the value from the previous call, or
                // null on the first.
                formattedDate = simpleDateFormat.parse(date);
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
            // The shared date list is updated before the save is attempted; a save that reports an
            // error takes the entry out again.
            matchDatesArray.add(formattedDate);
            GlobalMatchDatesArray.setMatchDatesArray(matchDatesArray);

            // Signed-in users are also linked as uploader, so the row is found by either query in
            // getAllMatches.
            if (CustomParseUser.getCurrentUser() != null)
                scoreTable.setUploader(CustomParseUser.getCurrentUser());
            scoreTable.put(Constants.formattedDate, formattedDate);
            // saveEventually may queue the save while offline; the list is updated only once the
            // callback reports success, and on failure the error is shown. The callback may come
            // after the fragment has left its activity, so the toasts use the view's context.
            scoreTable.saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Toast.makeText(rootView.getContext(), "Created", Toast.LENGTH_SHORT).show();
                        popProgressBar.setVisibility(View.GONE);
                        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        getUser(scoreTable);
                    } else {
                        // Removes the date read back from the object, which is the same Date added
                        // to the shared list before the save.
                        matchDatesArray.remove(scoreTable.getDate(Constants.formattedDate));
                        popProgressBar.setVisibility(View.GONE);
                        Toast.makeText(rootView.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(getContext(), "Both players required", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends the saved match to the shared match list, shows the list and refreshes the adapter;
     * it fetches no user despite its name.
     */
    private void getUser(ScoreTable scoreTable) {

        ArrayList<ScoreTable> scoreTables = GlobalParseObjectArrayList.getParseObjectArrayList();
        scoreTables.add(scoreTable);

        homeScreenText.setVisibility(View.GONE);
        homeScreenrecyclerView.setVisibility(View.VISIBLE);
        homeScreenAdapter.update(scoreTables);
        homeScreenrecyclerView.setAdapter(homeScreenAdapter);
        GlobalParseObjectArrayList.setParseObjectArrayList(scoreTables);
    }

    /**
     * Builds one query by device owner, or, when signed in, an OR of uploader and device-owner
     * queries, and loads every match found.
     */
    private void getAllMatches() {
        final ArrayList<ScoreTable> scoreTables = new ArrayList<>();
        ArrayList<ParseQuery<ScoreTable>> queries = new ArrayList<>();
        ParseQuery<ScoreTable> objectParseQuery;

        if (CustomParseUser.getCurrentUser() == null) {
            objectParseQuery = ParseQuery.getQuery(ScoreTable.class);
            objectParseQuery.whereEqualTo(Constants.DeviceOwner, deviceID);
            queries.add(objectParseQuery);
        } else {
            ParseQuery<ScoreTable> uploaderQuery = ParseQuery.getQuery(ScoreTable.class);
            ParseQuery<ScoreTable> ownerQuery = ParseQuery.getQuery(ScoreTable.class);
            uploaderQuery.whereEqualTo(Constants.CurrentUserPointer, CustomParseUser.getCurrentUser());
            ownerQuery.whereEqualTo(Constants.DeviceOwner, deviceID);
            queries.add(uploaderQuery);
            queries.add(ownerQuery);
        }

        // With a single query the OR returns the same rows as that query alone.
        ParseQuery<ScoreTable> mainQuery = ParseQuery.or(queries);
        mainQuery.findInBackground(new FindCallback<ScoreTable>() {
            @Override
            public void done(List<ScoreTable> objects, ParseException e) {
                if (e == null) {
                    // An empty result shows the message and hides the list, but the adapter and
                    // shared lists are still replaced with empty lists so stale rows and dates do
                    // not remain.
                    if (objects.size() == 0) {
                        progressBar.setVisibility(View.GONE);
                        homeScreenrecyclerView.setVisibility(View.GONE);
                        homeScreenText.setText("No records found.");
                        homeScreenText.setVisibility(View.VISIBLE);
                        GlobalMatchDatesArray.setMatchDatesArray(new ArrayList<Date>());

                    } else {
                        homeScreenText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        homeScreenrecyclerView.setVisibility(View.VISIBLE);
                        ArrayList<Date> dates = new ArrayList<>();
                        // Dates are collected in the same order as the matches, so each index in
                        // the date list lines up with the match at that index.
                        for (ScoreTable object : objects) {
                            scoreTables.add(object);
                            dates.add(object.getDate(Constants.formattedDate));
                        }
                        GlobalMatchDatesArray.setMatchDatesArray(dates);
                    }
                    // Runs for both empty and non-empty results, replacing the adapter rows and
                    // the shared match list.
                    homeScreenAdapter.update(scoreTables);
                    homeScreenrecyclerView.setAdapter(homeScreenAdapter);
                    GlobalParseObjectArrayList.setParseObjectArrayList(scoreTables);
                } else {
                    // On a query error the old list and shared holders are left unchanged; only
                    // the spinner is hidden and the message shown.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(rootView.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}

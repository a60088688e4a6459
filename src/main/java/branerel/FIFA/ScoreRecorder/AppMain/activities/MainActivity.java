/*
 * Hosts the home screen: a toolbar, a navigation drawer handled by NavigationViewManager, a sort
 * popup for the day-by-day score history and a badge counting unseen friend requests. On each
 * resume it refreshes the drawer header and rebuilds the options menu. For a verified user it also
 * reloads the friend lists from Parse into GlobalJsonArray, and the badge becomes the number of
 * requests minus the seen count kept in SharedPreferenceManager. Opening the requests screen sets
 * a flag so that the next reload stores the current total as seen. EventBus notifications,
 * received only between onStart and onStop, raise the stored total without a reload.
 */
package branerel.FIFA.ScoreRecorder.AppMain.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.data.EventBusHandling;
import branerel.FIFA.ScoreRecorder.AppMain.data.GlobalJsonArray;
import branerel.FIFA.ScoreRecorder.AppMain.data.GlobalMatchDatesArray;
import branerel.FIFA.ScoreRecorder.AppMain.data.GlobalParseObjectArrayList;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.NavigationViewManager;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.SharedPreferenceManager;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.fragments.FragDayByDayHistory;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.ScoreTable;
import branerel.com.app.fifa.R;

public class MainActivity extends BasicAppCompatActivity {
    NavigationViewManager navigationViewManager;
    Toolbar toolbar;
    TextView counter;
    /**
     * Request total computed by the latest notification event: the stored total plus one.
     */
    int newlength;
    /**
     * Set when the requests screen is opened. The next getAllJsons consumes it to mark all current
     * requests as seen.
     */
    Boolean isFriendsRequestsChecked = false;
    Boolean fromAddFriendsScreen = false;
    /**
     * True between onResume and onPause. Because it is static and public, it can be read without
     * an instance.
     */
    public static Boolean isAppRunning = false;
    View notificationImageView;

    /**
     * Request code matched in onActivityResult; a RESULT_OK result with it reloads the drawer
     * header.
     */
    public static final int RESULT_EDIT_USER_PROFILE = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Binds the badge from the activity layout. onCreateOptionsMenu later replaces it with the
        // badge inside the notification action view.
        counter = (TextView) findViewById(R.id.counter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are delivered only while the activity is started, and the unregister in onStop
        // pairs with this call.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // onResume and onBackPressed use this without a null check; they run after onPostCreate
        // has called initViews.
        navigationViewManager = new NavigationViewManager(this);
    }

    @Override
    public void initValues() {
        super.initValues();
    }

    @Override
    public void initValuesInViews() {
        super.initValuesInViews();

        navigationViewManager.addFragmentSchedules();
        navigationViewManager.setUpHeaderView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit-profile result refreshes the header; other results are ignored
        // here.
        if (RESULT_OK == resultCode) {
            if (RESULT_EDIT_USER_PROFILE == requestCode) {
                navigationViewManager.setUpHeaderView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (navigationViewManager.getDrawer().isDrawerOpen(GravityCompat.START)) {
            navigationViewManager.getDrawer().closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With no user, or with an unverified email, no menu is inflated, so neither the sort item
        // nor the badge appears.
        if (CustomParseUser.getCurrentUser() != null) {
            Boolean isEmailVerified = CustomParseUser.getCurrentUser().getBoolean(Constants.emailVerified);
                    /*If User Email  Is Verified**/
            if (isEmailVerified) {
                getMenuInflater().inflate(R.menu.menu_home_screen, menu);

                tintMenuIcon(getApplicationContext(), menu.findItem(R.id.notification_image), R.color.colorWhite);
                tintMenuIcon(getApplicationContext(), menu.findItem(R.id.sort), R.color.colorWhite);

                notificationImageView = menu.findItem(R.id.notification_image).getActionView();

                // Points the badge at the view inside the action layout, replacing the view bound
                // in onCreate, which is hidden so that the count shows only once.
                counter.setVisibility(View.GONE);
                counter = (TextView) notificationImageView.findViewById(R.id.counter);
                // Fills the new badge from the data already in GlobalJsonArray. getAllJsons calls
                // this again once its reload finishes.
                getNumberofRequests();
                notificationImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, FriendsRequestsScreen.class));
                        // With this flag set, the getAllJsons run from the next onResume, after
                        // the requests screen closes, stores the current total as seen.
                        isFriendsRequestsChecked = true;
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void tintMenuIcon(Context context, MenuItem item, @ColorRes int color) {
        Drawable normalDrawable = item.getIcon();
        // The icon is wrapped with DrawableCompat so it can be tinted, and the wrapped drawable is
        // then put back on the item.
        Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
        DrawableCompat.setTint(wrapDrawable, context.getResources().getColor(color));

        item.setIcon(wrapDrawable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigationViewManager.setUpHeaderView();
        // Makes onCreateOptionsMenu run again, which rebinds the badge and recounts it.
        invalidateOptionsMenu();
        isAppRunning = true;

        if (CustomParseUser.getCurrentUser() != null) {
            Boolean isEmailVerified = CustomParseUser.getCurrentUser().getBoolean(Constants.emailVerified);
                    /*If User Email  Is Verified**/
            if (isEmailVerified) {
                // Reloads the request lists each time the activity returns to the foreground, for
                // example when the requests screen closes.
                getAllJsons();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAppRunning = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.sort) {
            // The popup is anchored to the sort item's view, built from R.menu.sort and shown with
            // icons.
            View menuItemView = findViewById(R.id.sort);
            MenuBuilder menuBuilder = new MenuBuilder(this);
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.sort, menuBuilder);
            MenuPopupHelper optionsMenu = new MenuPopupHelper(this, menuBuilder, menuItemView);
            optionsMenu.setForceShowIcon(true);

            optionsMenu.show();
            menuBuilder.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    if (item.getItemId() == R.id.sort_ascend) {
                        // An empty score list only shows a toast and leaves the history fragment
                        // as it is.
                        if (GlobalParseObjectArrayList.getParseObjectArrayList().size() > 0) {
                            ArrayList<ScoreTable> scoreTableArrayList = new ArrayList<>();
                            // Sorts the list returned by getMatchDatesArray in place, latest date
                            // first.
                            Collections.sort(GlobalMatchDatesArray.getMatchDatesArray(), Collections.<Date>reverseOrder());

                            // Collects the score rows in the order of the sorted dates; a row that
                            // an equal earlier date already collected is not added again.
                            for (int i = 0; i < GlobalMatchDatesArray.getMatchDatesArray().size(); i++) {
                                // Example: with dates sorted to d2, d1 and rows A(d1), B(d2),
                                // C(d1), the result is B, A, C. A second d1 in the date list adds
                                // nothing, since A and C are already present.
                                for (int j = 0; j < GlobalParseObjectArrayList.getParseObjectArrayList().size(); j++) {
                                    if (GlobalMatchDatesArray.getMatchDatesArray().get(i).equals(GlobalParseObjectArrayList.getParseObjectArrayList().get(j).get(Constants.formattedDate))
                                            && !scoreTableArrayList.contains(GlobalParseObjectArrayList.getParseObjectArrayList().get(j))) {

                                        scoreTableArrayList.add(GlobalParseObjectArrayList.getParseObjectArrayList().get(j));
                                    }
                                }
                            }
                            Toast.makeText(MainActivity.this, "showing in ascending order", Toast.LENGTH_SHORT).show();
                            // Hands the reordered rows to the history fragment instance so it
                            // shows them.
                            FragDayByDayHistory.getInstance().UpdateDates(scoreTableArrayList);
                        } else {
                            Toast.makeText(MainActivity.this, "no records to display", Toast.LENGTH_SHORT).show();
                        }
                    } else if (item.getItemId() == R.id.sort_descend) {
                        if (GlobalParseObjectArrayList.getParseObjectArrayList().size() > 0) {
                            ArrayList<ScoreTable> scoreTableArrayList = new ArrayList<>();
                            // ascending
                            Collections.sort(GlobalMatchDatesArray.getMatchDatesArray());

                            for (int i = 0; i < GlobalMatchDatesArray.getMatchDatesArray().size(); i++) {
                                for (int j = 0; j < GlobalParseObjectArrayList.getParseObjectArrayList().size(); j++) {
                                    if (GlobalMatchDatesArray.getMatchDatesArray().get(i).equals(GlobalParseObjectArrayList.getParseObjectArrayList().get(j).get(Constants.formattedDate))
                                            && !scoreTableArrayList.contains(GlobalParseObjectArrayList.getParseObjectArrayList().get(j))) {

                                        scoreTableArrayList.add(GlobalParseObjectArrayList.getParseObjectArrayList().get(j));
                                    }
                                }
                            }

                            Toast.makeText(MainActivity.this, "showing in descending order", Toast.LENGTH_SHORT).show();
                            FragDayByDayHistory.getInstance().UpdateDates(scoreTableArrayList);
                        } else {
                            Toast.makeText(MainActivity.this, "no records to display", Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {

                }
            });
        }

        // Every item, including sort, is also passed to the drawer toggle, and the toggle's answer
        // is returned.
        return navigationViewManager.getToggle().onOptionsItemSelected(item);
    }

    @Override
    public void setAppBar() {
        super.setAppBar();
        // Runs from onPostCreate after initViews, so toolbar is already bound.
        setSupportActionBar(toolbar);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiverNotificationEvent(EventBusHandling eventBusHandling) {
        // A fresh array holding only this event, so its length is always 1 and newlength is the
        // stored total plus one.
        JSONArray jsonArray = new JSONArray();
        // Requests known so far: those read on the last refresh plus the notifications since.
        int length = SharedPreferenceManager.getArrayLengthofNotification(getApplicationContext());

        JSONObject jsonObject = eventBusHandling.getJsonObject();

        // Hidden first; the code below shows it again only when the seen count is below the total.
        counter.setVisibility(View.GONE);

        // This is the seen count stored by getAllJsons; a stored -1 is treated as zero.
        int count = SharedPreferenceManager.getFriendsRequestsCount(getApplicationContext());

        if (count == -1) {
            count = 0;
        }

        try {
            // If the key is missing, the exception is printed and the field keeps its value from
            // the previous event.
            fromAddFriendsScreen = jsonObject.getBoolean(Constants.fromaddFriendsScreen);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonArray.put(jsonObject);
        newlength = jsonArray.length() + length;

        // Example: with a stored total of 3 and 2 seen, an add-friends event stores 4 and shows 2.
        // Any other event leaves the total at 3 and shows 1.
        if (fromAddFriendsScreen) {
            SharedPreferenceManager.updateArrayLengthofNotification(getApplicationContext(), newlength);

            // Compares against the total just stored, which equals newlength.
            if (count >= SharedPreferenceManager.getArrayLengthofNotification(getApplicationContext())) {
                counter.setVisibility(View.GONE);
            } else {
                counter.setVisibility(View.VISIBLE);
                counter.setText(String.valueOf(newlength - count));
            }
        } else if (count < length) {
            // Other notifications leave the unseen requests shown.
            counter.setVisibility(View.VISIBLE);
            counter.setText(String.valueOf(length - count));
        }
    }

    private void getAllJsons() {
        if (CustomParseUser.getCurrentUser() != null) {
            ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(Constants.UserFriendsManagerClass);
            parseQuery.whereEqualTo(Constants.CurrentUserPointer, CustomParseUser.getCurrentUser());
            parseQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        // A user with no row reads as one with no lists; on a query error the
                        // global arrays keep their old values.
                        ParseObject parseObject = objects.isEmpty() ? new ParseObject(Constants.UserFriendsManagerClass) : objects.get(0);

                        // A missing field clears the global value, so no earlier user's list stays.
                        GlobalJsonArray.setFriendsRequests(parseObject.getJSONArray(Constants.FriendsRequestsJSON));
                        GlobalJsonArray.setSentFriendsRequests(parseObject.getJSONArray(Constants.SentFriendsRequestsJSON));
                        GlobalJsonArray.setFriendsList(parseObject.getJSONArray(Constants.FriendsListJSON));
                        // The notification total restarts from the requests read here, the measure
                        // that the seen count is stored in.
                        SharedPreferenceManager.updateArrayLengthofNotification(getApplicationContext(), GlobalJsonArray.getFriendsRequests() == null ? 0 : GlobalJsonArray.getFriendsRequests().length());

                        // Runs once after the requests screen was opened. The current total
                        // becomes the seen count, so the badge stays hidden until more requests
                        // arrive.
                        if (isFriendsRequestsChecked) {
                            counter.setVisibility(View.GONE);
                            if (GlobalJsonArray.getFriendsRequests() != null) {
                                // the count is number of FriendsRequests sent by friend to user
                                SharedPreferenceManager.updateValueOfFriendsRequest(getApplicationContext(), GlobalJsonArray.getFriendsRequests().length());
                            }
                            isFriendsRequestsChecked = false;
                        }
                        // Recomputes the badge from the refreshed lists.
                        getNumberofRequests();
                    }
                }
            });
        }
    }

    /**
     * Shows the badge as requests minus seen: for example, 5 requests with 3 seen shows 2. With 5
     * or more seen, or with no requests at all, the badge is hidden.
     */
    private void getNumberofRequests() {
        // counter numbers for friends requests
        int count = SharedPreferenceManager.getFriendsRequestsCount(getApplicationContext());

        if (count == -1) {
            count = 0;
        }

        if (GlobalJsonArray.getFriendsRequests() != null && GlobalJsonArray.getFriendsRequests().length() != 0) {
            if (count >= GlobalJsonArray.getFriendsRequests().length()) {
                counter.setVisibility(View.GONE);
            } else {
                counter.setVisibility(View.VISIBLE);
                counter.setText(String.valueOf(GlobalJsonArray.getFriendsRequests().length() - count));
            }
        } else if (GlobalJsonArray.getFriendsRequests() == null || GlobalJsonArray.getFriendsRequests().length() == 0) {
            counter.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a user's friends in a two-column grid, read from a row of the Parse class named by
 * Constants.UserFriendsManagerClass. Arguments read in onCreateView decide whose row is queried:
 * the searched user from the add-friends screen, otherwise the signed-in user. The init hooks
 * depend on order: initViews binds the views and builds the adapter, initValues hides the grid and
 * label, and initValuesInViews starts the query. Each callback switches between progress bar, grid
 * and label; updateFriendsList does the same for a user given by object id.
 */
package branerel.FIFA.ScoreRecorder.AppMain.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.activities.AddFriendsScreen;
import branerel.FIFA.ScoreRecorder.AppMain.adapters.UserFriendsAdapter;
import branerel.FIFA.ScoreRecorder.AppMain.listeners.OnItemClickListener;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.com.app.fifa.R;

public class UserFriendsFragment extends BasicV4Fragment {
    UserFriendsAdapter userFriendsAdapter;

    RecyclerView recyclerView;

    ParseUser parseUser;
    /**
     * Both stay null when the fragment has no arguments; updateList unboxes fromAddFriendsScreen,
     * so arguments must be set before initValuesInViews runs.
     */
    Boolean fromAddFriendsScreen, isUserClicked;
    TextView textView;
    ProgressBar progressBar;

    public UserFriendsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The "user" argument is cast to ParseUser; it is the user listed when
            // fromAddFriendsScreen is true.
            parseUser = (ParseUser) getArguments().getSerializable("user");
            // getBoolean yields false for a missing key, so a bundle without these flags selects
            // the signed-in user's list.
            fromAddFriendsScreen = getArguments().getBoolean("fromAddFriendsScreen");
            isUserClicked = getArguments().getBoolean("isUserClicked");

        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_friends, container, false);
        return view;
    }

    @Override
    public void initViews() {
        // Views are looked up in the host activity's hierarchy, not this fragment's inflated view,
        // so the layout must already be attached and these ids must be unique in the activity.
        textView = (TextView) getActivity().findViewById(R.id.text);
        progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        // The adapter starts with an empty array and gets real data only through update after a
        // successful query.
        userFriendsAdapter = new UserFriendsAdapter(getContext(), new JSONArray(), fromAddFriendsScreen, progressBar);

    }

    @Override
    public void initValues() {
        // Grid and label start hidden until a callback reveals one; this text is the default for
        // the empty case.
        textView.setText("+Add Friends");
        textView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void initValuesInViews() {
        updateList(fromAddFriendsScreen, parseUser, isUserClicked);
    }

    @Override
    public void setOnViewClickListener() {
        super.setOnViewClickListener();
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is visible only in the empty or unfriended state, so this is the route
                // from an empty list to the add-friends screen, flagged with
                // toAddFriendsScreen=true.
                Intent intent = new Intent(UserFriendsFragment.this.getContext(), AddFriendsScreen.class);
                intent.putExtra("toAddFriendsScreen", true);
                startActivity(intent);
            }
        });
    }

    /**
     * The query runs in the background and the views change later in the callback; the flags are
     * final so the callback can read them.
     */
    public void updateList(final Boolean fromAddFriendsScreen, ParseUser searchedParseUser, final Boolean isUserProfileChecked) {

        ParseQuery<ParseObject> PQ = ParseQuery.getQuery(Constants.UserFriendsManagerClass);

        // Picks whose row is fetched: the searched user when coming from the add-friends screen,
        // otherwise the signed-in user.
        if (fromAddFriendsScreen) PQ.whereEqualTo(Constants.CurrentUserPointer, searchedParseUser);
        else
            PQ.whereEqualTo(Constants.CurrentUserPointer, CustomParseUser.getCurrentUser());

        PQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On a query error the progress bar hides and the error is shown.
                if (e == null) {
                    // A user with no row reads as one with no friends. Only the first row is used
                    // if several match.
                    ParseObject parseObject = objects.isEmpty() ? new ParseObject(Constants.UserFriendsManagerClass) : objects.get(0);
                    // The array is null when the row lacks the field, which is always the case for
                    // the blank ParseObject built for an empty result.
                    JSONArray friendsList = parseObject.getJSONArray(Constants.FriendsListJSON);
                    if (friendsList == null || friendsList.length() == 0) {
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        // Only the add-friends view replaces the label; the user's own empty list
                        // keeps "+Add Friends" from initValues.
                        if(fromAddFriendsScreen)
                        textView.setText("This user currently has no friends");
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        textView.setVisibility(View.GONE);
                        // Data is pushed into the adapter before it is attached; setAdapter runs
                        // on every successful load.
                        userFriendsAdapter.update(friendsList, isUserProfileChecked);
                        recyclerView.setAdapter(userFriendsAdapter);
                        // Set after each load; unfriending switches the screen to the empty state
                        // with the add-friends label.
                        userFriendsAdapter.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void manageFriendsRequests() {

                            }

                            @Override
                            public void unFriendUser() {
                                recyclerView.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                textView.setVisibility(View.VISIBLE);
                                textView.setText("+Add Friends");
                            }
                        });
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    // The toast context comes from the progress bar view; the grid and label keep
                    // whatever visibility they had.
                    Toast.makeText(progressBar.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    /**
     * Resolves the user whose object id is stored under Constants.ParseUserObjectID in jsonObject,
     * then loads that user's friends row. Both steps run in the background, and a failure in
     * either hides the progress bar and shows a toast.
     */
    public void updateFriendsList(final JSONObject jsonObject, final Boolean isUserProfileChecked, final RelativeLayout relativeLayout) {
        ParseQuery<ParseUser> PQ = CustomParseUser.getQuery();
        try {
            PQ.getInBackground(jsonObject.getString(Constants.ParseUserObjectID), new GetCallback<ParseUser>() {
                @Override
                public void done(final ParseUser object, ParseException e) {
                    if (e == null) {
                        ParseQuery<ParseObject> PQ = ParseQuery.getQuery(Constants.UserFriendsManagerClass);
                        PQ.whereEqualTo(Constants.CurrentUserPointer, object);
                        PQ.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    // As in updateList, a user with no row has no friends.
                                    ParseObject parseObject = objects.isEmpty() ? new ParseObject(Constants.UserFriendsManagerClass) : objects.get(0);
                                    final JSONArray friendsList = parseObject.getJSONArray(Constants.FriendsListJSON);
                                    if (friendsList == null || friendsList.length() == 0) {
                                        progressBar.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.GONE);
                                        textView.setVisibility(View.VISIBLE);
                                        // Unlike updateList, this path always uses the no-friends
                                        // text, whatever the flags.
                                        textView.setText("This user currently has no friends");
                                    } else {
                                        Boolean finalseeing = isUserProfileChecked;
                                        // This is a reference comparison: the flag is cleared only
                                        // when the fetched ParseUser is the same instance that
                                        // getCurrentUser returns.
                                        if (object == CustomParseUser.getCurrentUser()) finalseeing = false;
                                        // The caller's layout is hidden only when friends are
                                        // found; in the empty and error cases it stays as it was.
                                        relativeLayout.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        textView.setVisibility(View.GONE);
                                        userFriendsAdapter.update(friendsList, finalseeing);
                                        recyclerView.setAdapter(userFriendsAdapter);
                                    }
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(progressBar.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(progressBar.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (JSONException e1) {
            // A missing or non-string id only logs the trace; no query starts and the views are
            // left unchanged.
            e1.printStackTrace();
        }

    }

}

/*
 * Shows the current user's friend requests in a list. onCreate sets the layout, and the base
 * class's onPostCreate then binds the views, hides the list and message, and starts a background
 * Parse query for the user's friends-manager row. When the query returns, the progress bar is
 * hidden and either the list is filled through FriendsRequestsAdapter or a "No Friends Requests"
 * message is shown. A query error only shows a toast, and the back image closes the screen.
 */
package branerel.FIFA.ScoreRecorder.AppMain.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.json.JSONArray;

import branerel.FIFA.ScoreRecorder.AppMain.adapters.FriendsRequestsAdapter;
import branerel.FIFA.ScoreRecorder.AppMain.listeners.OnItemClickListener;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.com.app.fifa.R;

public class FriendsRequestsScreen extends BasicAppCompatActivity {
    ImageView backImage;
    TextView textView;
    ProgressBar progressBar;
    /**
     * Starts as an empty array so the adapter built in initViews has data. The query callback
     * replaces it, possibly with null.
     */
    JSONArray FriendsRequests = new JSONArray();
    RecyclerView recyclerView;
    FriendsRequestsAdapter friendsRequestsAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_requests_layout);
    }

    @Override
    public void initViews() {
        backImage = (ImageView) findViewById(R.id.image);
        textView = (TextView) findViewById(R.id.text);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter is built with the empty array and is only attached to the list once a
        // non-empty result arrives.
        friendsRequestsAdapter = new FriendsRequestsAdapter(getApplicationContext(), FriendsRequests);
    }

    @Override
    public void initValues() {
        // Only the progress bar shows until the query returns.
        recyclerView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    public void initValuesInViews() {
        // Runs after initValues in the onPostCreate chain, so the list already has its layout
        // manager when results arrive.
        getFriendsRequests();
    }

    @Override
    public void setOnViewClickListener() {
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads the requests of the current user from the first matching friends-manager row; a user
     * with no row reads as one with no requests, and a query error is shown.
     */
    private void getFriendsRequests() {
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(Constants.UserFriendsManagerClass);
        parseQuery.whereEqualTo(Constants.CurrentUserPointer, CustomParseUser.getCurrentUser());
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ParseObject parseObject = objects.isEmpty() ? new ParseObject(Constants.UserFriendsManagerClass) : objects.get(0);

                    // Parse returns null when the field is absent, and the check below treats that
                    // like an empty array.
                    FriendsRequests = parseObject.getJSONArray(Constants.FriendsRequestsJSON);

                    if (FriendsRequests != null && FriendsRequests.length() != 0) {

                        recyclerView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // The adapter gets the new array before it is set on the list.
                        friendsRequestsAdapter.update(FriendsRequests);
                        recyclerView.setAdapter(friendsRequestsAdapter);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        textView.setText("No Friends Requests");
                        textView.setVisibility(View.VISIBLE);
                    }

                    // Registered whether or not there are requests. manageFriendsRequests switches
                    // the screen to the empty message, and unFriendUser does nothing on this
                    // screen.
                    friendsRequestsAdapter.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void manageFriendsRequests() {
                            textView.setText("No Friends Requests");
                            progressBar.setVisibility(View.GONE);
                            textView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }

                        @Override
                        public void unFriendUser() {
                        }
                    });
                } else {
                    progressBar.setVisibility(View.GONE);
                    // The list stays hidden, so the toast with the Parse error message is all the
                    // user sees.
                    Toast.makeText(FriendsRequestsScreen.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

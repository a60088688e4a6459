/*
 * Shows a user's full name, favourite team and email in three TextViews. initValuesInViews fills
 * them from the signed-in Parse user. updateProfile writes given strings, and updateUserData
 * copies a searched user's fields. updateuserprofile fetches a user by object id and, after a
 * second query, fills the texts and tells the pager's friends page to load that user's friends.
 */
package branerel.FIFA.ScoreRecorder.AppMain.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.adapters.ViewPagerAdapter;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.com.app.fifa.R;

public class UserProfileFragment extends BasicV4Fragment {
    TextView fullName, favouriteTeam, email;
    View view;

    public UserProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        return view;
    }
    @Override
    public void initViews() {
        // Looked up in this fragment's own view saved by onCreateView, so initViews must run after
        // onCreateView.
        fullName = (TextView)view.findViewById(R.id.fullnameText);
        favouriteTeam = (TextView)view.findViewById(R.id.favouriteteam_text);
        email = (TextView)view.findViewById(R.id.dobText);
    }

    @Override
    public void initValues() {

    }
    @Override
    public void initValuesInViews() {
        setUserProfile();
    }

    private void setUserProfile() {
        // With no signed-in user the three texts are left as the layout sets them.
        if (CustomParseUser.getCurrentUser() != null) {
            fullName.setText(CustomParseUser.getCurrentUser().getString(Constants.UserFullname));
            favouriteTeam.setText(CustomParseUser.getCurrentUser().getString(Constants.FavouriteTeamofUser));
            email.setText(CustomParseUser.getCurrentUser().getEmail());
        }
    }

    /**
     * Overwrites the three texts directly with the given strings, with no query.
     */
    public void updateProfile(String fullname, String team, String email){
        fullName.setText(fullname);
        favouriteTeam.setText(team);
        this.email.setText(email);
    }

    public void updateUserData(Boolean toAddFriendsScreen, ParseUser searchedParseUser) {
        // When the flag is false the call does nothing.
        if(toAddFriendsScreen){
        fullName.setText(searchedParseUser.getString(Constants.UserFullname));
        favouriteTeam.setText(searchedParseUser.getString(Constants.FavouriteTeamofUser));
        email.setText(searchedParseUser.getEmail());
        }
    }

    /**
     * Fetches the user by the object id under Constants.ParseUserObjectID in jsonObject, then runs
     * a friends-row query for that user. The texts are filled and the friends page told to load
     * only when both queries succeed.
     */
    public void updateuserprofile(final JSONObject jsonObject, final RelativeLayout relativeLayout, final ViewPagerAdapter viewPagerAdapter) {
        ParseQuery<ParseUser> PQ = CustomParseUser.getQuery();
        try {
            PQ.getInBackground(jsonObject.getString(Constants.ParseUserObjectID), new GetCallback<ParseUser>() {
                @Override
                public void done(final ParseUser object, ParseException e) {
                    // On either query's error nothing is shown and the views keep their content.
                    if (e == null) {
                        ParseQuery<ParseObject> PQ = ParseQuery.getQuery(Constants.UserFriendsManagerClass);
                        PQ.whereEqualTo(Constants.CurrentUserPointer, object);
                        PQ.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    fullName.setText(object.getString(Constants.UserFullname));
                                    favouriteTeam.setText(object.getString(Constants.FavouriteTeamofUser));
                                    // The email here is read from the Constants.UserEmail field,
                                    // not through getEmail as in setUserProfile.
                                    email.setText(object.getString(Constants.UserEmail));
                                    // The friends page is expected at index 1 of the pager. It is
                                    // updated only if getItem returns a UserFriendsFragment, and
                                    // always with isUserProfileChecked true.
                                    Fragment fragment = viewPagerAdapter.getItem(1);
                                    if (fragment instanceof UserFriendsFragment) {
                                        UserFriendsFragment userFriendsFragment = (UserFriendsFragment) fragment;
                                        userFriendsFragment.updateFriendsList(jsonObject, true, relativeLayout);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } catch (JSONException e1) {
            // A missing id only logs the trace, and no query starts.
            e1.printStackTrace();
        }
    }
}

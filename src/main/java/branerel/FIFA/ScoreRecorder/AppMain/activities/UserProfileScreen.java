/*
 * Shows a user profile as a two-tab pager (Profile, then Friends) in one of two modes, chosen by
 * the boolean extra fromAddFriendsScreen. By default it shows the signed-in Parse user and offers
 * edit and logout. When the flag is set, as FriendsRequestsAdapter sets it, the screen reads
 * another user's data from the string extra "json", hides edit and logout, and hands that data to
 * the pager adapter. The init overrides share fields and depend on running in order: initViews
 * creates the views and the adapter, initValues fills the adapter and reads the mode, and
 * initValuesInViews attaches the adapter and draws the profile.
 */
package branerel.FIFA.ScoreRecorder.AppMain.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.adapters.ViewPagerAdapter;
import branerel.FIFA.ScoreRecorder.AppMain.fragment.UserFriendsFragment;
import branerel.FIFA.ScoreRecorder.AppMain.fragment.UserProfileFragment;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.Constants;
import branerel.FIFA.ScoreRecorder.AppMain.utilities.ImageLoaderUtils;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.FIFA.ScoreRecorder.UserCreation.activities.LoginScreen;
import branerel.com.app.fifa.R;

public class UserProfileScreen extends BasicAppCompatActivity {

    ViewPagerAdapter viewPagerAdapter;
    ViewPager viewPager;
    TabLayout tabLayout;

    CircleImageView profileImage;

    ImageView backImage,editImage,logoutImage;

    /**
     * Holds the other user's data parsed from the "json" extra; it stays null in the default mode
     * or when parsing fails.
     */
    JSONObject jsonObject=null;

    /**
     * Set in initValues from the intent extra, defaulting to false; setUserProfile branches on it.
     */
    Boolean fromAddFriendsScreen=false;

    RelativeLayout relativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_layout);

        // -1 is the default when the extra is absent, so only a real id cancels a status-bar
        // notification, dismissing it once the screen opens.
        int NotificationID=getIntent().getIntExtra("notificationid",-1);
        if(NotificationID!=-1){
            NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(NotificationID);
        }
    }

    @Override
    public void initViews() {

        backImage=(ImageView)findViewById(R.id.backImage);

        editImage=(ImageView)findViewById(R.id.editImage);

        logoutImage=(ImageView)findViewById(R.id.logoutImage);

        profileImage=(CircleImageView)findViewById(R.id.profileImage);

        viewPager=(ViewPager)findViewById(R.id.view_pager);

        tabLayout=(TabLayout)findViewById(R.id.tab);

        viewPagerAdapter=new ViewPagerAdapter(getSupportFragmentManager());

        relativeLayout=(RelativeLayout)findViewById(R.id.relativelayout);
        // Hidden here and made visible only in the other-user branch of setUserProfile.
        relativeLayout.setVisibility(View.GONE);


    }

    @Override
    public void initValues() {

        // Fragments are added in tab order, so Profile is the first page and Friends the second,
        // each with its tab title.
        viewPagerAdapter.addFragment(new UserProfileFragment(),"Profile");

        UserFriendsFragment userFriendsFragment=new UserFriendsFragment();
        Bundle bundle=new Bundle();
        // These arguments always describe the signed-in user, whatever the mode; the other user's
        // data reaches the adapter later through updateUser in setUserProfile.
        bundle.putBoolean("fromAddFriendsScreen",false);
        bundle.putBoolean("isUserClicked",false);
        bundle.putSerializable("user", (Serializable) CustomParseUser.getCurrentUser());
        userFriendsFragment.setArguments(bundle);

        viewPagerAdapter.addFragment(userFriendsFragment,"Friends");

        Intent intent=getIntent();

        fromAddFriendsScreen=intent.getBooleanExtra("fromAddFriendsScreen",false);

        // INVISIBLE keeps the space of the edit and logout icons in the layout. If the JSON cannot
        // be parsed, the stack trace is printed and jsonObject stays null.
        if(fromAddFriendsScreen){
            editImage.setVisibility(View.INVISIBLE);
            logoutImage.setVisibility(View.INVISIBLE);
            try {
                jsonObject=new JSONObject(intent.getStringExtra("json"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initValuesInViews() {

        // The adapter is attached only after initValues has added both fragments, so the tabs
        // built by setupWithViewPager take their titles from those pages.
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        setUserProfile();
    }

    @Override
    public void setOnViewClickListener() {

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(UserProfileScreen.this,ProfileSetupScreen.class);
                intent.putExtra(Constants.isProfileEdited,true);
                // Request code 0 is the value onActivityResult checks before refreshing the
                // profile.
                startActivityForResult(intent,0);
            }
        });

        logoutImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The login screen is started before the session is cleared, and finish then
                // removes this screen so back does not return to it.
                startActivity(new Intent(UserProfileScreen.this, LoginScreen.class));
                CustomParseUser.logOut();
                finish();
            }
        });

    }

    /**
     * In the default mode the avatar is loaded from the URL of the current user's image file, with
     * the placeholder used when there is no current user or no file. In the other-user mode the
     * screen shows relativeLayout, loads the avatar from the image URL string in jsonObject, and
     * passes the JSON, the layout and the adapter to updateUser. The method also runs again after
     * a successful edit.
     */
    private void setUserProfile() {
        if(!fromAddFriendsScreen) {
            if (CustomParseUser.getCurrentUser() != null) {
                if (CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile) != null) {
                    ImageLoaderUtils.loadProfileImage(CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile).getUrl(), profileImage);
                } else {
                    profileImage.setImageResource(R.drawable.ic_dp_placeholder);
                }
            } else {
                profileImage.setImageResource(R.drawable.ic_dp_placeholder);
            }
        }else{
            relativeLayout.setVisibility(View.VISIBLE);
            try {
                ImageLoaderUtils.loadImage(jsonObject.getString(Constants.UserImageFile),profileImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            viewPagerAdapter.updateUser(jsonObject,relativeLayout,viewPagerAdapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to the edit request, code 0, refreshes the avatar and pushes the
        // current user's name, favourite team and email to the adapter.
        if(requestCode==0 && resultCode==RESULT_OK){
            setUserProfile();
           viewPagerAdapter.updateUserProfile(CustomParseUser.getCurrentUser().getString(Constants.UserFullname),
                   CustomParseUser.getCurrentUser().getString(Constants.FavouriteTeamofUser),CustomParseUser.getCurrentUser().getEmail());

        }
    }
}

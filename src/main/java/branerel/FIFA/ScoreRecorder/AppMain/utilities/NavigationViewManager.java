/*
 * Sets up the host activity's navigation drawer. It finds the toolbar, drawer and navigation view
 * by id, links them with a drawer toggle, handles menu selections and click actions in the header,
 * and fills the header from the current user. The constructor runs init immediately, so the
 * activity must already have a layout that contains those ids; otherwise the lookups return null
 * and the later listener calls fail. init does not fill in the header content, so setUpHeaderView
 * must be called separately to show either the signed-in profile or the guest view.
 */
package branerel.FIFA.ScoreRecorder.AppMain.utilities;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import branerel.FIFA.ScoreRecorder.AppMain.activities.MainActivity;
import branerel.FIFA.ScoreRecorder.AppMain.activities.UserProfileScreen;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.fragments.FragDayByDayHistory;
import branerel.FIFA.ScoreRecorder.DayByDayScoring.models.CustomParseUser;
import branerel.FIFA.ScoreRecorder.UserCreation.activities.LoginScreen;
import branerel.com.app.fifa.R;

public class NavigationViewManager implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Host activity. Every view lookup, intent and toast goes through it, and fragment replacement
     * only happens when it is a MainActivity.
     */
    Activity mActivity;

    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;
    NavigationView navigationView;
    LinearLayout navigationHeaderView;
    TextView userName, email;
    CircleImageView profileImageView;
    ImageView editStatus;
    LinearLayout goOnlineLayout;
    Toolbar toolbar;

    /**
     * Flips on each tap of editStatus between the edit icon and the check icon. Only the icon
     * changes; nothing else is saved.
     */
    boolean isStatusEdit = false;

    public NavigationViewManager(Activity activity) {
        this.mActivity = activity;
        init();
    }

    /**
     * The order matters. setOnClickListeners dereferences views that initViews assigns, so calling
     * it first would throw a NullPointerException.
     */
    public void init() {
        initViews();
        initValues();
        setOnClickListeners();
    }

    private void initViews() {

        toolbar = (Toolbar) mActivity.findViewById(R.id.toolbar);

        drawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);

        // The toggle needs the toolbar already found so it can place the drawer indicator on it.
        // The two string ids are the content descriptions for the open and closed states.
        toggle = new ActionBarDrawerToggle(mActivity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);

        // syncState matches the indicator to the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) mActivity.findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // Index 0 is the first header of the navigation view, and it must be a LinearLayout or
        // this cast throws a ClassCastException.
        navigationHeaderView = (LinearLayout) navigationView.getHeaderView(0);

        userName = (TextView) navigationHeaderView.findViewById(R.id.username);

        profileImageView = (CircleImageView) navigationHeaderView.findViewById(R.id.profile_image);

        editStatus = (ImageView) navigationHeaderView.findViewById(R.id.edit_status);

        email = (TextView) navigationHeaderView.findViewById(R.id.email);

        goOnlineLayout = (LinearLayout) navigationHeaderView.findViewById(R.id.goOnlineLayout);
    }

    private void initValues() {
    }

    private void setOnClickListeners() {
        editStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isStatusEdit) {
                    editStatus.setImageResource(R.drawable.ic_check);
                    isStatusEdit = true;
                } else {
                    isStatusEdit = false;
                    editStatus.setImageResource(R.drawable.ic_edit);
                }
            }
        });
        goOnlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.startActivity(new Intent(mActivity, LoginScreen.class));
            }
        });
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile screen opens only when a user is signed in; for a guest, tapping the
                // avatar does nothing.
                if (CustomParseUser.getCurrentUser() != null) {
                    mActivity.startActivity(new Intent(mActivity, UserProfileScreen.class));
                }
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_day_by_day) {
            addFragmentSchedules();
        } else if (id == R.id.nav_organize_tournament) {
            Toast.makeText(mActivity, "tournament mode", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_share) {
            // ACTION_SEND with the text/plain type lets the system offer any app that accepts
            // shared text.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey, check out my app :) https://play.google.com/store/apps/details?id=branerel.com.app.fifa");
            mActivity.startActivity(shareIntent);
        } else if (id == R.id.nav_feedback) {
            Toast.makeText(mActivity, "feedback", Toast.LENGTH_SHORT).show();

        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    public ActionBarDrawerToggle getToggle() {
        return toggle;
    }

    public void setUpHeaderView() {

        // A null current user means nobody is signed in, so the header falls back to the guest
        // name, the go-online prompt and the placeholder avatar.
        if (CustomParseUser.getCurrentUser() != null) {
            setUserProfile();
        } else {
            userName.setText("Guest");
            goOnlineLayout.setVisibility(View.VISIBLE);
            email.setVisibility(View.INVISIBLE);
            profileImageView.setImageResource(R.drawable.ic_dp_placeholder);
        }

    }

    /**
     * Replaces whatever is in fragment_container with the day-by-day history fragment. It does
     * nothing when the host is not a MainActivity, because the cast to MainActivity is what
     * provides the support fragment manager.
     */
    public void addFragmentSchedules() {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, FragDayByDayHistory.getInstance())
                    .commit();
        }
    }

    /**
     * Called only when a current user exists. A signed-in account that is not yet verified still
     * gets the guest header, so the name, the email line and the photo appear only once
     * emailVerified is true.
     */
    private void setUserProfile() {

        Boolean isEmailVerified = CustomParseUser.getCurrentUser().getBoolean(Constants.emailVerified);

        if (isEmailVerified) {
            userName.setText(CustomParseUser.getCurrentUser().getString(Constants.UserFullname));
            // The email line shows the account's username.
            email.setText(CustomParseUser.getCurrentUser().getUsername());
            email.setVisibility(View.VISIBLE);
            goOnlineLayout.setVisibility(View.GONE);

            // A user without an uploaded image gets the placeholder. Otherwise the file URL goes
            // to ImageLoaderUtils, whose failure callback also falls back to the placeholder.
            if (CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile) != null) {
                ImageLoaderUtils.loadProfileImage(CustomParseUser.getCurrentUser().getParseFile(Constants.UserImageFile).getUrl(), profileImageView);
            } else {
                profileImageView.setImageResource(R.drawable.ic_dp_placeholder);
            }

        } else {
            userName.setText("Guest");
            email.setVisibility(View.INVISIBLE);
            goOnlineLayout.setVisibility(View.VISIBLE);
            profileImageView.setImageResource(R.drawable.ic_dp_placeholder);
        }

    }

}

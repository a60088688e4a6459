package branerel.FIFA.ScoreRecorder.AppMain.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.RelativeLayout;

import com.parse.ParseUser;

import java.util.ArrayList;

import org.json.JSONObject;

import branerel.FIFA.ScoreRecorder.AppMain.fragment.UserFriendsFragment;
import branerel.FIFA.ScoreRecorder.AppMain.fragment.UserProfileFragment;

/**
 * Pages of the profile screens: the profile page first, then the friends page. getItem returns
 * the fragment instances that were added, so the pages on screen are the ones handed on to.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Kept in step with titles: addFragment is the only writer, so index i of both lists always
     * names the same page.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Pages appear in the order added. updateUser and updateUserProfile cast getItem(0), so the
     * first page added must be a UserProfileFragment or they throw ClassCastException.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance that was added rather than a new one, so the updates below reach
        // the page on screen.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Shows a searched user on both pages; a page whose view is not created yet loads itself from
     * its arguments.
     */
    public void updateData(Boolean toAddFriendsScreen, ParseUser parseUser) {
        for (Fragment fragment : fragments) {
            // A page with no view yet is skipped; it is left to load from its arguments when its
            // view is made.
            if (fragment.getView() == null) continue;
            if (fragment instanceof UserProfileFragment) {
                ((UserProfileFragment) fragment).updateUserData(toAddFriendsScreen, parseUser);
            } else if (fragment instanceof UserFriendsFragment) {
                ((UserFriendsFragment) fragment).updateList(true, parseUser, false);
            }
        }
    }

    public void updateUser(JSONObject jsonObject, RelativeLayout relativeLayout, ViewPagerAdapter viewPagerAdapter) {
        ((UserProfileFragment) getItem(0)).updateuserprofile(jsonObject, relativeLayout, viewPagerAdapter);
    }

    public void updateUserProfile(String fullname, String team, String email) {
        ((UserProfileFragment) getItem(0)).updateProfile(fullname, team, email);
    }
}

package branerel.FIFA.ScoreRecorder.AppMain.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Base fragment that runs the same sequence of overridable setup hooks as BasicAppCompatActivity,
 * once the fragment's view has been added to the activity.
 */
public class BasicV4Fragment extends Fragment {
    private static final String TAG = "BasicV4Fragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here so that views looked up through getActivity() are already in the activity.
        initViews();
        initValues();
        setAppBar();
        initValuesInViews();

        setOnViewClickListener();
        setOnViewTouchListener();
        setOnViewItemClickListener();
        setOnViewSwipe();
        onPageChangeListener();
    }

    /**
     * Each hook only logs by default; a subclass overrides the ones it needs and loses nothing by
     * not calling super.
     */
    public void setOnViewSwipe() {
        Log.v(TAG, "setOnViewSwipe");
    }

    public void initViews() {
        Log.v(TAG, "initViews()");
    }

    public void initValues() {
        Log.v(TAG, "initValues()");
    }

    public void setAppBar() {
        Log.v(TAG, "setAppBar");
    }

    public void initValuesInViews() {
        Log.v(TAG, "initValuesInViews");
    }

    public void setOnViewTouchListener() {
        Log.v(TAG, "setOnViewTouchListener");
    }

    public void setOnViewClickListener() {
        Log.v(TAG, "setOnViewClickListener");
    }

    public void setOnViewItemClickListener() {
        Log.v(TAG, "setOnViewItemClickListener()");
    }

    public void onPageChangeListener() {
        Log.v(TAG, "onPageChangeListener()");
    }
}

/*
 * Base activity that, after a subclass's onCreate has set its layout, runs a fixed chain of
 * overridable hooks from onPostCreate. The chain binds views, sets values, sets up the app bar and
 * fills the views, then attaches click, touch, item-click, swipe and page-change listeners. The
 * default hooks only log, except setOnViewSwipe, which does nothing, and subclasses override the
 * ones they need. Typed lookups wrap findViewById with a cast.
 */
package branerel.FIFA.ScoreRecorder.AppMain.activities;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BasicAppCompatActivity extends AppCompatActivity {
    private static final String TAG = "BasicAppCompatActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Binding comes first because the later hooks use the bound views. The shown subclasses
        // call setContentView in onCreate, which runs before onPostCreate.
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
     * Each typed lookup returns null for an absent id and throws ClassCastException when the view
     * found has another type.
     */
    public TextView getTextViewById(@IdRes int id) {
        return (TextView) findViewById(id);
    }

    public Button getButtonById(@IdRes int id) {
        return (Button) findViewById(id);
    }

    public RecyclerView getRecyclerViewById(@IdRes int id) {
        return (RecyclerView) findViewById(id);
    }

    public ImageView getImageViewById(@IdRes int id) {
        return (ImageView) findViewById(id);
    }

    public void setOnViewSwipe(){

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

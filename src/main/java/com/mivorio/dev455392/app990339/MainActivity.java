/*
 * Feeds the title strings, in SCREEN_TITLES order, to a ListView, and starts the activity at the
 * same index in SCREENS when a row is tapped. The base class's onCreate calls this class's
 * setContentView() hook before the list is looked up, and reads its toolbar and parent settings.
 */
package com.mivorio.dev455392.app990339;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: it lists the app's screens by their titles and opens the one chosen. Every
 * screen names it, through R.array.activity_000_classes, as the parent it goes Up to.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to SCREEN_TITLES: row i shows SCREEN_TITLES[i] and opens SCREENS[i], so both arrays
     * must keep the same length and order.
     */
    static final Class<?>[] SCREENS = {
            Audio550399.class,
            Audio550401.class,
            Audio550405.class,
            Audio550417.class,
            Audio555563.class,
            Custompage886774.class};
    static final int[] SCREEN_TITLES = {
            R.string.Audio550399_activity_title,
            R.string.Audio550401_activity_title,
            R.string.Audio550405_activity_title,
            R.string.Audio550417_activity_title,
            R.string.Audio555563_activity_title,
            R.string.Custompage886774_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        // The layout set by the setContentView() hook during super.onCreate is what makes this id
        // findable here.
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the row index, so it indexes SCREENS directly; tapping the third row
        // opens Audio550405.
        startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * False turns off the toolbar's Up arrow in MivorioActivity.onCreate.
     */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * getParentIntent walks these names, skipping this class's own name.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}

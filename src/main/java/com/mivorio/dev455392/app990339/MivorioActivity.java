package com.mivorio.dev455392.app990339;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's content through the setContentView() hook, sets up
 * the toolbar (the action bar), reports the screen to analytics, loads ads a little after the
 * screen is shown, and navigates Up to the first parent screen that getParentClassNamesArray() names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout, with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has a plain colour and no image, so there is no swatch to hand on.
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen(this, getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
    }

    /** Called with the toolbar's colour and its text colour, each -1 when there is none. */
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
    }

    /** Called once the screen is shown, so that ads load after the content. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends a screen's onCreateOptionsMenu once its own items are in the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent(this);
            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first screen named by getParentClassNamesArray() that is not this one and that the app declares. */
    static Intent getParentIntent(MivorioActivity activity) {
        PackageManager pm = activity.getPackageManager();
        for (String className : activity.getParentClassNamesArray()) {
            if (className.equals(activity.getClass().getName())) {
                continue;
            }
            ComponentName component = new ComponentName(activity, className);
            try {
                pm.getActivityInfo(component, 0);
                return new Intent().setComponent(component);
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: try the next one
            }
        }
        return null;
    }

    /** Tells whether a screen can go Up to a parent in the given style of navigation. */
    public static class ThemeHelper {
        /** In the "material" style Up goes through the toolbar, so it is there when a parent screen is declared. */
        public boolean isReachable(Activity activity, String style) {
            return "material".equals(style) && activity instanceof MivorioActivity
                    && getParentIntent((MivorioActivity) activity) != null;
        }
    }
}

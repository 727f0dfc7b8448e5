package com.norbevel.adellamp3thebest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, colours the action bar from the theme and takes
 * the Up button to the first reachable parent named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent screen it can go up to. */
    static class ParentChecker {
        boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /** The first named class that is an Activity other than this one, or null. */
        static Class<?> findParent(AndromoActivity activity) {
            final String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        final Class<?> parent = Class.forName(name);
                        if (Activity.class.isAssignableFrom(parent) && (parent != activity.getClass())) {
                            return parent;
                        }
                    } catch (ClassNotFoundException e) {
                        // not part of this app; try the next one
                    }
                }
            }
            return null;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    /** Called once the toolbar colour is known: color is -1 when there is none. */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    /** Called when an ad may be loaded after the screen has come up. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && isToolbarEnabled()) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeUtils.resolveColor(this, R.attr.colorPrimary)));
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), 0xffffffff);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

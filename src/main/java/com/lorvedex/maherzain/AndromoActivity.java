package com.lorvedex.maherzain;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of every screen: lays out the screen, sets its toolbar as the action bar, gives the
 * toolbar colours to the screen, offers up navigation to a parent screen and keeps the retained
 * instance across a configuration change.
 */
public abstract class AndromoActivity extends Activity {

    /** Decides whether a screen has a parent screen to navigate up to. */
    public static class NavigationHelper {
        /**
         * True when the navigation style shows an up arrow ("material") and the screen's parent
         * class names name an activity of this app other than the screen itself.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The up arrow shows only when both hold; a parent that resolves under any other style
            // is ignored.
            return "material".equals(style) && findParent(activity) != null;
        }

        /**
         * Returns the first listed name that is a declared activity of this app and is not this
         * screen's own class. Returns null when the array is null or no name matches.
         */
        static ComponentName findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null)
                return null;
            for (String name : names) {
                // Built against this context's package, so a name can only resolve to an activity
                // of this app.
                ComponentName component = new ComponentName(activity, name);
                // Skipping its own class keeps up from relaunching the same screen.
                if (name.equals(activity.getClass().getName()))
                    continue;
                try {
                    // Only the throw matters here. A name that isn't declared as an activity
                    // throws NameNotFoundException and the loop moves on.
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the toolbar lookup, or findViewById finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the window's own action bar, if the theme has
            // one.
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        // getActionBar() is null for a theme without an action bar when no toolbar was set.
        if (getActionBar() != null && (isDetailActivity() || isParentReachable())) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Once the screen has built its views it gets the toolbar's colour, and -1 as the accent so it
     * takes its icon colours from the toolbar theme; the delayed ad load follows.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        // The ad load is queued on the main thread instead of running inside onPostCreate. By the
        // time it runs, the screen may already be finishing.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The options menu the screen has inflated, shown as is; the home item is added by the system. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showHome) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a parent, that parent is started with FLAG_ACTIVITY_CLEAR_TOP, which reuses an
        // existing instance and closes the screens above it. This screen finishes either way, so
        // with no parent, up acts like back.
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = NavigationHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** What the screen keeps across a configuration change: nothing unless it says so. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * This is final so that subclasses keep state only through
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}

package com.mivorio.dev519044.app753594;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the screen's setContentView() hook, keeps
 * the title in the theme's action bar, and after the screen's onCreate loads the ad and hands the
 * action bar's colour to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Finds the screen's parents; a screen without parent classes has none to reach. */
    public static class NavigationHelper {
        public boolean canReachParent(Activity activity, String style) {
            // Only MivorioActivity screens list parents; the style argument is not consulted.
            String[] parents = (activity instanceof MivorioActivity)
                    ? ((MivorioActivity) activity).getParentClassNamesArray()
                    : null;
            // A null or empty array means there is no parent.
            return parents != null && parents.length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        // A theme without an action bar gives null, and hiding and the up button are then skipped.
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            }
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's whole onCreate, so the ad and the colour see its
        // finished views.
        onDelayedAdLoad();
        // Passing -1 tells the screen that no text colour is given.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Called once after the screen's onCreate; the screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /** The action bar's colour and its text colour (-1 = none) are known. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screens' menus come whole from their own inflater; the base adds no items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }
}

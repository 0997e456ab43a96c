package com.mivorio.dev726603.app866499;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * What every audio screen extends: it sets the screen's content, sets up the action bar (title,
 * up navigation to the first reachable parent class), hands the toolbar colours to the screen once
 * its views exist, and asks it to load its ad after a short delay.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate before anything else. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the up button is shown; the screens ask ActivityHelper. */
    protected abstract boolean isParentReachable();

    /** The parent classes in order of preference; up navigation goes to the first reachable. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar colour and the colour that reads on it (from R.attr.toolbar_theme), or -1 for
     * the latter when the theme names no toolbar theme. -1 is also opaque white, so a screen reads
     * the toolbar theme's text colour itself on -1. Called once the screen's onCreate is done.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), toolbarTheme != 0
                ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Runs a moment after onCreate; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends the screens' onCreateOptionsMenu once they have inflated their items. The base has no
     * items of its own, so addCommonItems finds nothing to add.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ActivityHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells the screens whether they have a parent to navigate up to. */
    public static class ActivityHelper {

        /**
         * Whether up navigation in the given mode reaches a parent. "material" is the up arrow of
         * the toolbar, so it needs the toolbar.
         */
        public boolean isParentReachable(MivorioActivity activity, String mode) {
            return (!"material".equals(mode) || activity.isToolbarEnabled()) && findParent(activity) != null;
        }

        /** The first of the activity's parent classes that this app declares, or null. */
        static String findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                if (new Intent().setClassName(activity, name).resolveActivity(activity.getPackageManager()) != null) {
                    return name;
                }
            }
            return null;
        }
    }
}

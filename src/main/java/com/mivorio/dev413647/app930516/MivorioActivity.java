package com.mivorio.dev413647.app930516;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate takes the screen's content from setContentView(); the
 * toolbar is the action bar of the AppCompat theme, with home-as-up when the parent screen is
 * reachable. Once the screen is built its toolbar colours go to onToolbarSwatchReady, and a
 * second later onDelayedAdLoad runs. Each time the screen shows, its analytics names are logged.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";
    private static final long AD_LOAD_DELAY_MS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!isToolbarEnabled())
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * Runs after the screen's onCreate, so the views it colours exist. The swatch is the toolbar's
     * background (the theme's colorPrimary), or -1 without a toolbar; the text colour is -1, which
     * tells the screen to take it from its toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        int background = isToolbarEnabled() ? ThemeUtils.getColorAttr(this, R.attr.colorPrimary) : -1;
        if (getHandleCustomWindowColor() && background != -1)
            getWindow().setStatusBarColor(background);
        onToolbarSwatchReady(background, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Ends a screen's onCreateOptionsMenu. The menu shows unless hideWhenEmpty is set and it has no
     * visible item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideWhenEmpty) {
        return super.onCreateOptionsMenu(menu) && !(hideWhenEmpty && !menu.hasVisibleItems());
    }

    /**
     * Up goes back for a detail screen; any other screen starts the first of its parent classes
     * that exists, over the ones above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home || !isParentReachable())
            return super.onOptionsItemSelected(item);
        if (!isDetailActivity()) {
            for (String name : getParentClassNamesArray()) {
                try {
                    startActivity(new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "no parent screen " + name);
                }
            }
        }
        finish();
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called once from onCreate. */
    protected abstract void setContentView();

    /** The toolbar's background colour or -1 for none; the text colour or -1 for the theme's. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** True to colour the status bar like the toolbar. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Tells a theme kind by the name of the activity's theme resource, e.g. "material". */
    public static class ThemeHelper {
        public boolean isTheme(Activity activity, String kind) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme)
                        .toLowerCase(Locale.ROOT).contains(kind.toLowerCase(Locale.ROOT));
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                return false;
            }
        }
    }
}

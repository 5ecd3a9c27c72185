package com.mivorio.dev665279.app978709;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the content hook, the action bar with its title and Up, the delayed ad
 * load and the toolbar colours.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Delay after onCreate before {@link #onDelayedAdLoad()} runs. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen's parent can be reached under a navigation style. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** True under the "material" style when the screen names a parent other than itself. */
        public boolean isReachable(Activity activity, String style) {
            if (!"material".equals(style) || !(activity instanceof MivorioActivity)) return false;
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) return true;
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has returned, so its views are all in place.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse});
        int color = a.getColor(0, -1);
        int textColor = a.getColor(1, -1);
        a.recycle();
        onToolbarSwatchReady(color, textColor);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called by onCreate before the action bar is set up. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The options menu common to all screens; the screen has inflated its own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateToParent() {
        for (String name : getParentClassNamesArray()) {
            try {
                Intent intent = new Intent(this, Class.forName(name));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return;
            } catch (ClassNotFoundException e) {
                // Not in this build: try the next one.
            }
        }
        finish();
    }

    /** Called a moment after the screen starts; screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar colour and its text colour are known; -1 means none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Analytics labels: no analytics service exists here, so nothing is sent. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}

package com.valtavel.riad.asalehen;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, the toolbar as action bar and Up, and tells the
 * screen the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views exist only once its onCreate is done. The toolbar is drawn in
        // colorPrimary; a swatch of -1 lets the screen read the toolbar theme.
        onToolbarSwatchReady(ThemeUtil.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** Called by the screen's onCreateOptionsMenu once it has filled the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarSwatchColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public static class ParentHelper {
        /**
         * The screens are listed in getParentClassNamesArray(), relative to the package; a screen
         * can go Up only when a class listed before it exists. The style is not used.
         */
        boolean isParentReachable(AndromoActivity activity, String style) {
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (activity.getClass().getName().equals(prefix + name)) {
                    break;
                }
                try {
                    Class.forName(prefix + name, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not built into this app: not a parent.
                }
            }
            return false;
        }
    }
}

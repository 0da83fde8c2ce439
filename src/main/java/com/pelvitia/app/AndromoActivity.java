package com.pelvitia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view through the subclass's hook, shows the
 * title in the action bar with up navigation when a parent screen is reachable, and reports the
 * toolbar's colours once the subclass's views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's hook runs after super.onCreate and before getSupportActionBar, so the
        // action bar is looked up only once the layout is in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when the subclass reports a reachable parent. With the
                // toolbar off, the action bar is hidden instead.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate is done, so the views it looks up exist now
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // A theme id of 0 means there is no toolbar theme. The text colour is then -1, which
        // onToolbarSwatchReady takes as unknown.
        int textColor = toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), textColor);
    }

    /** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The toolbar's background and text colours; -1 for a colour that is not known. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    /** The screens of the app, as class names relative to the package. */
    public abstract String[] getParentClassNamesArray();

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item looks for a parent. Any other item, or up with no parent found, goes
        // to the default handling.
        String parent = item.getItemId() == android.R.id.home ? ParentChecker.findParent(this) : null;
        if (parent != null) {
            Intent intent = new Intent().setClassName(this, parent);
            // CLEAR_TOP brings back a parent already in the task and closes the screens above it,
            // and finish() closes this one, so up does not stack a second parent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds the screen that up navigation leads to: another screen named in the classes array. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // Reachable only for an AndromoActivity whose classes array names some other screen.
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            // The first name that is not this activity's own class is the parent, so the array
            // order decides it. An empty array, or one naming only this screen, gives null.
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                if (!className.equals(activity.getClass().getName())) {
                    return className;
                }
            }
            return null;
        }
    }
}

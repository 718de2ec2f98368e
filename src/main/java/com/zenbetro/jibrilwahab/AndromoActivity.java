/*
 * Shared base for the audio screens. onCreate lets the subclass fill the window and then looks for
 * R.id.toolbar in it, so setContentView() must inflate a layout with that id for any toolbar
 * handling to happen. When the toolbar exists and isParentReachable() agrees, Up is shown, and
 * pressing it walks getParentClassNamesArray() through findParentClassName to start the first
 * declared parent. onPostCreate reads the theme's toolbar colours and passes them to
 * onToolbarSwatchReady. Subclasses also answer the other abstract questions, such as the analytics
 * names.
 */
package com.zenbetro.jibrilwahab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It sets the content through the subclass's setContentView() hook,
 * installs the layout's toolbar as the action bar, passes the toolbar colours to
 * onToolbarSwatchReady, adds the preferences entry to the options menu and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Decides whether Up can lead anywhere. Only the "material" theme family draws Up in the
     * toolbar, and one of the parent classes the activity lists must be an activity this app
     * declares.
     */
    public static class ParentChecker {
        /**
         * Both checks must pass: the theme string is exactly "material", and the activity extends
         * AndromoActivity, the only kind that lists parents. A null theme fails the first check.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (! "material".equals(theme) || ! (activity instanceof AndromoActivity)) {
                return false;
            }
            // Asks the package manager once for each listed name until one matches.
            return (findParentClassName((AndromoActivity) activity) != null);
        }
    }

    /**
     * Set in onCreate only when the subclass enables the toolbar and the layout has R.id.toolbar.
     * Otherwise it stays null, which also makes onPostCreate skip the swatch.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtils.init(this);
        // This is the subclass hook, not one of the framework overloads. It must run before
        // findViewById so the toolbar can be found.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // The toolbar is installed first, so getSupportActionBar() below returns the bar
                // backed by this toolbar.
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Up is drawn only when the subclass reports its parent as reachable. A press
                // still leads somewhere only if findParentClassName finds a declared parent at
                // that moment.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The swatch goes out after the subclass's onCreate, once the views it colours exist. Each
     * colour is -1 when the theme does not set it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // The text colour comes from the style named by toolbar_theme. A resource id of 0
            // means the theme names no such style, so the text colour stays -1.
            int textColor = -1;
            int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarStyleResId));
            }
            onToolbarSwatchReady(backgroundColor, textColor);
        }
    }

    /** Fills the window, normally with setContentView(layoutResId). */
    protected abstract void setContentView();

    /**
     * Checked once in onCreate. Returning false leaves toolbar null, so onPostCreate sends no
     * swatch.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Consulted only after a toolbar has been installed; true shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the activities Up may lead to, the first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    /**
     * This base class never reads this name or the type below.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Like isDetailActivity, this is not read by this base class.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Toolbar background and text colours, -1 for a colour the theme does not set. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * Subclasses reload their content ad here. The base has no ad of its own; ads are stand-ins
     * (see ActivityLifecycleHelper).
     */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int resId) {
        // Falls back to the activity title when getSupportActionBar() is null, for instance when
        // no toolbar was installed and the theme provides no action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /**
     * Adds the base part of the options menu, the preferences entry. It stays in the overflow
     * unless preferencesOnActionBar asks for room on the toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean preferencesOnActionBar) {
        // Inflated into the menu the subclass passes in, so the subclass's own items and this
        // entry share one menu. Returning true lets the menu be shown.
        inflater.inflate(R.menu.preferences_options_menu, menu);
        if (preferencesOnActionBar) {
            MenuItem menuItem = menu.findItem(R.id.preferences);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Looked up again at press time rather than kept from onCreate.
            String parentClassName = findParentClassName(this);
            if (parentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                // CLEAR_TOP brings back an existing instance of the parent and closes the
                // activities above it, instead of stacking a new copy. finish() then drops this
                // screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        else if (itemId == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Up with no declared parent, and any other item, falls through to AppCompat's default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class name of getParentClassNamesArray() that this app declares as an activity, or
     * null when none is.
     */
    static String findParentClassName(AndromoActivity activity) {
        // The order of the array is the priority. For example, with {A, B} where only B is
        // declared, B is returned.
        String[] classNames = activity.getParentClassNamesArray();
        if (classNames != null) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : classNames) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class the manifest does
                    // not declare, which turns the lookup into a test. Flags 0 ask for no extra
                    // data.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not declared in this app; try the next one.
                }
            }
        }
        return null;
    }
}

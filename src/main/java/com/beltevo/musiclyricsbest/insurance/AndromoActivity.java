/*
 * Provides a common base for the app's screens, which fixes the order of screen set-up. onCreate
 * calls the subclass's setContentView() first, because the toolbar can only be found once the
 * layout exists. The Up arrow is shown only when isParentReachable() allows it, and it finishes
 * the screen. onPostCreate then reports the toolbar colours through onToolbarSwatchReady.
 * Subclasses supply the layout, the flags and the parent class names that ParentChecker resolves
 * by class loading.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the subclass set its layout through setContentView(),
 * then installs the layout's toolbar (R.id.toolbar) as the action bar when the subclass enables
 * it.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Non-null only when the subclass enables the toolbar and its layout holds R.id.toolbar.
     * onPostCreate reports colours only in that case.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must come before findViewById. Before the layout is set there is no toolbar view to
        // find, and the action bar would stay unset.
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Without a reachable parent, no Up arrow is shown, so android.R.id.home never
                // reaches onOptionsItemSelected from the toolbar.
                if ((actionBar != null) && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The toolbar colours are reported here rather than in onCreate, so the subclass's onCreate
     * has finished building its views (the screen inflates its controls after super.onCreate).
     * The background is the theme's colorPrimary and the foreground the text colour of
     * toolbar_theme, each -1 when the theme does not give it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null)
        {
            int foregroundColor = -1;
            // A result of 0 is taken to mean no toolbar theme, and the foreground colour stays -1.
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
            onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), foregroundColor);
        }
    }

    /**
     * The Up arrow, shown only when isParentReachable(), closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up only finishes this screen. No parent intent is built, so the user returns to
            // whatever lies below it in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by subclasses after they have inflated their menu. The inflater and the flag are not
     * used here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated)
    {
        // Only the menu is passed on. The platform's result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Hook for loading ads after the screen is shown. There is no ad service, so it does nothing.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Receives the toolbar's background and foreground colours once the screen is built; -1 means
     * unknown.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
    }

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names, relative to the package, of the screens this one may return to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class ParentChecker
    {
        /**
         * True when the activity's parent list names a class, other than the activity itself,
         * that exists as getPackageName() + "." + name. The theme name is not used.
         */
        public boolean isReachable(AndromoActivity activity, String theme)
        {
            String[] names = activity.getParentClassNamesArray();
            String prefix = activity.getPackageName() + ".";
            String self = activity.getClass().getName();
            // Example: with names {"A", "B"} and the running class "<package>.A", "A" is skipped,
            // and the result is true only if "<package>.B" loads.
            for (String name : names)
            {
                String className = prefix + name;
                if (className.equals(self)) {
                    continue;
                }
                try
                {
                    // Passing false finds the class without running its static initialisers. The
                    // class loader is the activity's own, so only classes packaged with the app
                    // count.
                    Class.forName(className, false, activity.getClassLoader());
                    return true;
                }
                catch (ClassNotFoundException e)
                {
                    // not in this app; try the next name
                }
            }
            return false;
        }
    }
}

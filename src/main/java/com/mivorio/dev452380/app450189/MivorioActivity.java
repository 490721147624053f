/*
 * Gives the audio screens a shared frame. The subclass supplies its layout through the abstract
 * hook and answers overridable questions: whether the toolbar is on, whether a parent is
 * reachable, and the parent class names. This class wires up the toolbar and Up navigation from
 * those answers. The layout must be in place before the toolbar lookup, and the swatch report
 * comes after the subclass's own onCreate has run.
 */
package com.mivorio.dev452380.app450189;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the content through the setContentView() hook and
 * makes the layout's toolbar (R.id.toolbar) the action bar, showing Up when isParentReachable().
 * Up starts the first class of getParentClassNamesArray() that resolves, else just finishes.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Decides whether a screen of the given theme family can show Up to its parent. */
    public static class ThemeHelper {

        public ThemeHelper() {
        }

        /**
         * "material" is reachable when the context's theme is a material (AppCompat) one, that is
         * when it defines colorPrimary; other families are not.
         */
        public boolean isReachable(Context context, String family) {
            // resolveAttribute returns true only when the theme defines colorPrimary; the
            // TypedValue it fills is not used. Any other family, for example "holo", gives false
            // at once.
            return "material".equals(family)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    /** Sets the content view; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before the lookup, because findViewById finds nothing without a content
        // view.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout with no R.id.toolbar keeps whatever action bar the theme gives, and Up is
            // not set up here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * No palette source here, so the swatch is reported once as none (-1, -1), after the
     * subclass's onCreate has inflated its controls.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int stringRes) {
        // With no support action bar (toolbar disabled or missing), the title goes to the activity
        // itself.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    /** Called by the subclasses' onCreateOptionsMenu once they have inflated their menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // Only the menu is passed on; the inflater and the flag are ignored, so the result is the
        // base class's answer.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when isParentReachable(); otherwise the home item goes to the
        // base class.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Names are tried in order, and one that does not load as a class is skipped. Example:
            // ["a.Missing", "a.Home"] starts a.Home with CLEAR_TOP, which brings a running
            // instance forward and closes the screens above it.
            for (String className : getParentClassNamesArray()) {
                Class<?> parent;
                try {
                    parent = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            }
            // The screen finishes in every case, so when no parent loads, Up just closes it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Reloads the ads; the ad stand-in never asks for it. */
    public void onDelayedAdLoad() {
    }

    /** A colour of -1 means none: bg for the controls' background, fg for their tint. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public String[] getParentClassNamesArray() {
        // With this default empty array, Up only finishes the screen.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Subclasses return false to skip the whole toolbar set-up in onCreate.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }
}

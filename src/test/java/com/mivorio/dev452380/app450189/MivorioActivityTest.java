/*
 * Checks MivorioActivity's toolbar and up navigation through a minimal subclass built like the
 * audio screens. Screen sets its theme before super.onCreate and supplies its layout through the
 * setContentView hook. It inflates the controls stub afterward, and reads parent class names from
 * a static field set before each build. Pressing home must start the first listed parent that
 * resolves, with CLEAR_TOP, and finish. When no parent resolves, it must only finish.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ViewStub;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** Built like the audio screens: stub inflated after super.onCreate, swatch casts the root. */
    public static class Screen extends MivorioActivity {
        /**
         * Static because Robolectric builds the activity itself; open() assigns it just before
         * each build.
         */
        static String[] parents;
        LinearLayout controls;

        @Override
        public void onCreate(Bundle bundle) {
            // The theme is set before super.onCreate, which sets up the action bar the test reads.
            setTheme(R.style.AppTheme);
            super.onCreate(bundle);
            setToolbarTitle(R.string.no_track);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // being given a new one.
            stub.setInflatedId(-1);
            stub.inflate();
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onToolbarSwatchReady(int bg, int fg) {
            // The assertion below expects this lookup to find the inflated controls as a
            // LinearLayout, so the callback must run after the stub is inflated.
            controls = (LinearLayout) findViewById(R.id.music_controls);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return new ThemeHelper().isReachable(this, "material");
        }
    }

    private static Screen open(String... parents) {
        Screen.parents = parents;
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void upStartsFirstResolvableParentElseFinishes() {
        // The first name does not resolve to an activity, so up must skip it and start
        // HomeActivity.
        Screen screen = open("com.example.Missing", HomeActivity.class.getName());
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.no_track), bar.getTitle());
        // The home-as-up option must be on, because a parent was listed.
        assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(screen.controls != null);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to an existing HomeActivity instead of stacking a new one, and the
        // screen itself finishes.
        assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());

        // With no resolvable parent, home is still handled and returns true. Nothing is started
        // and the screen just finishes.
        screen = open("com.example.Missing");
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}

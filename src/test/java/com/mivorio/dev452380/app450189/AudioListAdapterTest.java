/*
 * Checks that AudioListAdapter builds one row per playlist track and marks the current track's
 * row. It also checks that a description is shown only when it has text, and that taps and long
 * presses report the row's adapter position. The test class is itself both listeners the adapter
 * needs, so each callback only appends its position to a list that the assertions compare.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest implements AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextListener {

    /**
     * Positions from onItemClick, in call order. The assertions compare the whole list, so an
     * extra or repeated callback fails the test just as a wrong position does.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();

    @Override
    public void onItemClick(int position) {
        clicks.add(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menus.add(position);
    }

    @Test
    public void rowsReportTheirPositionsAndShowTheCurrentTrack() {
        // setup() takes the activity through create, start and resume, so the RecyclerView set as
        // content below is attached to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The four arrays are parallel by track index. The second array supplies titles, as
        // getItem(2).title shows, and the third supplies descriptions: only track 0 has a
        // non-empty one.
        Playlist playlist = new Playlist.Builder("id", "name").addTracks(
                new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" },
                new String[] { "first", "", "" }, new String[] { "asset", "asset", "asset" }).build();
        playlist.setCurrentIndex(1);
        AudioListAdapter adapter = new AudioListAdapter(activity, this, this, playlist, R.layout.audio_list_row);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Measuring and laying out by hand creates and binds the rows now. At 800 px of height all
        // three rows are expected to fit, which the child count of 3 depends on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        // Row 1 is activated because setCurrentIndex(1) made it the current track, and row 0 must
        // not be.
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        // The description view is VISIBLE for "first" and GONE for the empty string, so an empty
        // description takes up no space.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.description_text).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.description_text).getVisibility());

        // A click on row 2 must reach onItemClick with 2, and a long press on row 1 must reach
        // onCreateItemContextMenu with 1.
        list.getChildAt(2).performClick();
        list.getChildAt(1).performLongClick();
        assertEquals(Arrays.asList(2), clicks);
        assertEquals(Arrays.asList(1), menus);
        assertEquals("C", adapter.getItem(2).title);
        // Index 3 is one past the last track and -1 is below the first; both must give null rather
        // than throw.
        assertNull(adapter.getItem(3));
        assertNull(adapter.getItem(-1));
    }
}

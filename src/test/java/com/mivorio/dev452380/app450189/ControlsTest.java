/*
 * Covers three custom views and the Glide setup. AspectRatioImageView must size one side from the
 * other using its drawable's 2:1 ratio, even when it cannot find the ancestor named in its
 * attributes. DetachingRecyclerView must drop its adapter once it leaves the window. Glide's
 * manifest parser must return GlideConfiguration. The image helper always sets a 200 by 100
 * drawable, so every expected size is a multiple of that ratio.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Builds the view from an attribute set holding only the adjust flag, using the application
     * context.
     */
    private static AspectRatioImageView image(String adjust) {
        return image(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
    }

    private static AspectRatioImageView image(android.content.Context context, AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        // Intrinsic size 200 x 100 fixes the ratio every test below works from.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        // adjust "height" with an exact width of 300 gives 300 * 100 / 200 = 150, and the width
        // stays 300.
        AspectRatioImageView height = image("height");
        height.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        // With both sides adjustable and AT_MOST limits of 400 and 300, the width takes its full
        // 400 and the height follows at 200, which is within its 300 limit.
        AspectRatioImageView both = image("height|width");
        both.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewInWindowWithoutTheNamedAncestorStillMeasures() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // parentId names an id no ancestor has, since the view is the activity's whole content.
        // The test expects measuring to finish with a height of 150 instead of failing on the
        // missing ancestor.
        AspectRatioImageView view = image(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter, only so that getAdapter has something to return before the view is
        // detached.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding to and removing from an attached root detaches the list from the window, which
        // must clear its adapter.
        root.addView(list);
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifest() {
        boolean found = false;
        // parse() reads the GlideModule entries declared in the merged manifest. The test passes
        // if any of them is a GlideConfiguration.
        for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
    }
}

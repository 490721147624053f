/*
 * Checks HomeActivity's list of screens. Each row starts the class named at the same index of
 * home_page_classes. The store row instead opens a market link, or the web store page when nothing
 * handles that link. HomeActivity must also be listed in activity_000_classes.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final String MARKET = "market://details?id=com.mivorio.dev452380.app450189";
    private static final String BROWSER = "http://play.google.com/store/apps/details?id=com.mivorio.dev452380.app450189";

    /**
     * Finds the store row by its class's index in home_page_classes, checks the list shows that
     * screen's title at the same index, clicks it, and returns the intent HomeActivity started.
     */
    private Intent openStorePage() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The ListView is taken as the first child of the content frame, with no id to look it up.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = home.getResources().getStringArray(R.array.home_page_classes);
        int store = Arrays.asList(classes).indexOf(Googleplay_1614431704_a026c63f13.class.getName());
        assertEquals(home.getString(R.string.Googleplay_1614431704_a026c63f13_title),
                list.getAdapter().getItem(store));
        list.performItemClick(null, store, store);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void storePageOpensTheMarketLink() {
        Intent intent = openStorePage();
        // With no activity checking, the first intent is recorded as started, so it is the market
        // link viewed directly.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(MARKET), intent.getData());
    }

    @Test
    public void storePageFallsBackToTheBrowserWithoutAStoreApp() {
        // With activity checking on, starting an intent nothing resolves throws. Only the browser
        // URL is given a resolving activity here, so the market intent fails and HomeActivity must
        // fall back to the browser one.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(BROWSER));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(browser, info);
        Intent intent = openStorePage();
        assertEquals(Uri.parse(BROWSER), intent.getData());
    }

    @Test
    public void homeOpensAScreenAndIsTheScreensUpTarget() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String[] classes = home.getResources().getStringArray(R.array.home_page_classes);
        // Every row except the store one must start the activity named at its index. The store row
        // is skipped because it opens a URI rather than a class.
        for (int i = 0; i < classes.length; i++) {
            if (!classes[i].equals(Googleplay_1614431704_a026c63f13.class.getName())) {
                home.onItemClick(null, null, i, i);
                assertEquals(classes[i], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
        }
        // HomeActivity must appear in activity_000_classes for the screens to use it as their up
        // target.
        assertTrue(Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .contains(HomeActivity.class.getName()));
    }
}

/*
 * Launches the activity named by the manifest's launch intent and drives it one step at a time.
 * Each step searches the current activity's decor view depth-first for the first shown TextView
 * whose text matches exactly; tap clicks it or its list row, and choose builds its context menu
 * and picks an entry. After each step, a started activity in this package replaces the current one
 * through launch, while an intent to any other package is only printed. At the end, a showing
 * dialog is preferred over the activity for both the printed texts and the picture.
 */
package com.mivorio.dev452380.app450189;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.StandInServer;

/**
 * The app's start on this machine: Robolectric and AppHost play the device. It launches the manifest's
 * LAUNCHER activity with the stand-in server running, then does each step of -Dopen (split by '>'):
 * "Text" taps the text, "Row@Entry" chooses the entry of the row's context menu. It prints the texts the
 * screen (or the dialog over it) shows and writes target/screen.png. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server must be stopped in finally, so it is started before anything that can throw.
        StandInServer server = AppHost.serve();
        try {
            AppHost host = new AppHost();
            Application app = host.app;
            Activity activity = launch(host, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // Without -Dopen the split gives [""], which the empty check skips, so the launcher
            // screen alone is reported; blank steps between '>' are skipped the same way.
            for (String step : System.getProperty("open", "").split(">")) {
                // Limit 2 splits only at the first '@': "Row@Entry@x" gives row "Row" and entry
                // "Entry@x".
                String[] parts = step.trim().split("@", 2);
                if (parts[0].isEmpty()) {
                    continue;
                }
                System.out.println("> " + step.trim());
                // One part means tap, two mean a context-menu choice; both return false when no
                // shown text matches or nothing handles it.
                if (!(parts.length == 1 ? tap(activity.getWindow().getDecorView(), parts[0])
                        : choose(activity, activity.getWindow().getDecorView(), parts[0], parts[1]))) {
                    System.out.println("> not found");
                }
                host.pump(() -> false, 1500);
                // getNextStartedActivity removes the intent it returns, so an intent from an
                // earlier step is not launched twice.
                Intent next = shadowOf(activity).getNextStartedActivity();
                // Only an explicit intent to this package gets a new activity; the previous
                // activity is not finished, it just stops being searched.
                if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    activity = launch(host, next);
                } else if (next != null) {
                    System.out.println("> intent fired: " + next.getAction() + " " + next.getData());
                }
            }
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog can return a dialog that has since closed, so isShowing decides
            // between the dialog and the activity.
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            print(root);
            // createBitmap rejects a zero width or height, so an unlaid-out root still gets a 1×1
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder has to exist
            // there already.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static Activity launch(AppHost host, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup moves the activity through create, start and resume, so its views exist when the
        // steps search them.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.pump(() -> false, 1500);
        return activity;
    }

    /** Builds the context menu of the view showing the row text, as a long press does, and chooses the entry. */
    private static boolean choose(Activity activity, View view, String row, String entry) {
        if (view instanceof TextView && row.contentEquals(((TextView) view).getText()) && view.isShown()) {
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            view.createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (entry.contentEquals(menu.getItem(i).getTitle())) {
                    return activity.onContextItemSelected(menu.getItem(i));
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (choose(activity, ((ViewGroup) view).getChildAt(i), row, entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks up from the matching text: an AdapterView parent gets an item click at the child's
     * position, which takes priority over the child's own click listener; otherwise the first view
     * with a click listener, the text itself included, is clicked.
     */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                View parent = (View) child.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(child);
                    return list.performItemClick(child, position, list.getItemIdAtPosition(position));
                }
                if (child.hasOnClickListeners()) {
                    return child.performClick();
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A hidden view cuts off its whole subtree; shown non-empty texts print in child order.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Checks through Robolectric that the launcher's list has one entry per screen in Host.SCREENS,
 * that opening each entry shows a screen whose title matches the entry and whose rows match that
 * screen's track-title array, and that Up from each screen starts the launcher again. Static
 * helpers resolve the launcher from the manifest, imitate a tap on its ListView, find the first
 * ListView in a view tree, and lay out a RecyclerView at a fixed size so that its rows exist to be
 * read. Each test gets its own Host, and tearDown destroys its activities and then resets Host's
 * shared state.
 */
package com.daltavik.gematakbiridulfitrioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The app's start: the manifest's launcher lists the screens; each opens with its tracks listed,
 * and Up returns to the launcher. Prints what each screen shows (README: the start example).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the activity that the manifest names as the launcher. */
    static ActivityController<? extends Activity> startLauncher() throws Exception {
        // The package restriction keeps resolution to this app's own launcher, even if other
        // launcher activities are installed.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when nothing matches, which the assertion reports as a
        // missing manifest entry.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", info);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, main).setup();
    }

    /** Opens the screen at a position of the launcher's list, as a tap would. */
    static <T extends Activity> ActivityController<T> openScreen(Activity launcher, int position, Class<T> expected) {
        ListView list = findList(launcher.getWindow().getDecorView());
        // getChildAt indexes visible children only, so the position must be on screen; the
        // position is also passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
        // This is the intent that the click's startActivity recorded; if nothing was started it is
        // null and the next line fails.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    /**
     * Searches depth first in child order and returns the first ListView found, or null when the
     * tree has none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row titles that the screen's list shows. */
    static String[] rowTitles(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without an explicit measure and layout, the RecyclerView has no children to read; a
        // 1080×1920 exact size makes its layout manager create the rows that fit.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        // Only rows laid out inside 1920 px become children, so the titles array holds just those
        // rows.
        String[] titles = new String[recycler.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            // Each row view must hold a TextView with id track_row_title, or the cast or the call
            // on it fails.
            titles[i] = ((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString();
        }
        return titles;
    }

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroy();
        Host.reset();
    }

    @Test
    public void launcherOpensEachScreenWithItsTracksAndUpReturns() throws Exception {
        Activity launcher = host.launcher();
        // These arrays are in the same order as Host.SCREENS, so index i pairs each screen with
        // its titles.
        int[] titleArrays = { R.array.Audio300745_track_titles, R.array.Audio300747_track_titles,
                R.array.Audio550097_track_titles };
        ListView list = findList(launcher.getWindow().getDecorView());
        assertEquals(Host.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < Host.SCREENS.length; i++) {
            Activity screen = host.open(i);
            // Each launcher entry must equal the title of the screen it opens.
            assertEquals(list.getAdapter().getItem(i), screen.getTitle().toString());
            String[] rows = rowTitles(screen);
            System.out.println("Screen \"" + screen.getTitle() + "\" lists:");
            for (String row : rows) {
                System.out.println("  " + row);
            }
            // Comparing lists rather than arrays makes a mismatch show both sets of titles in the
            // failure message.
            assertEquals(java.util.Arrays.asList(screen.getResources().getStringArray(titleArrays[i])),
                    java.util.Arrays.asList(rows));

            // android.R.id.home is the Up item's id; calling the handler directly skips the action
            // bar.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(launcher.getClass().getName(), up.getComponent().getClassName());
            // The screen is handed back to Host before the next screen in the loop is opened.
            host.end(screen);
        }
    }
}

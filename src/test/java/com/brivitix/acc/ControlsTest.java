/*
 * Tests the title binding of CustomCheckboxPreference and the span count of
 * ColumnGridLayoutManager under Robolectric, by default on an 800dp wide large mdpi screen where
 * one dp is one pixel. The grid tests put a RecyclerView into a plain activity and idle the main
 * looper so that layout runs. On a large screen the given count is expected to become the count
 * whose column width matches the reference width divided by the given count; on a normal screen it
 * stays as given.
 */
package com.brivitix.acc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class ControlsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A RecyclerView laid out on the activity's 800px wide screen. */
    private RecyclerView laidOutRecycler() {
        RecyclerView recycler = new RecyclerView(activity);
        activity.setContentView(recycler);
        // Idling runs layout, so the recycler has its width before a layout manager is set.
        idle();
        return recycler;
    }

    private static int spanCount(RecyclerView recycler) {
        return ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }

    @Test
    public void longPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A preference title long enough to need more than one line on a phone");
        FrameLayout row = new FrameLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);

        preference.onBindViewHolder(new PreferenceViewHolder(row));

        assertEquals(preference.getTitle(), title.getText().toString());
        // The single-line setting on the title view is undone: a long title may take any number of
        // lines.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        // A row without a title view binds without failing.
        preference.onBindViewHolder(new PreferenceViewHolder(new FrameLayout(activity)));
    }

    @Test
    public void largeScreenPicksColumnsClosestToReferenceWidth() {
        RecyclerView recycler = laidOutRecycler();
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // 320px reference / 2 columns = 160px, and 800px / 5 = 160px.
        assertEquals(5, spanCount(recycler));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-port-mdpi")
    public void normalScreenKeepsGivenCount() {
        RecyclerView recycler = laidOutRecycler();
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // On a normal screen 2 stays 2, although 400px / 2 = 200px is wider than the 160px
        // reference column.
        assertEquals(2, spanCount(recycler));
    }

    @Test
    public void countIsComputedOnceLayoutHappens() {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(recycler);
        // Before layout the recycler has no width yet, so the given count still stands; idling
        // lays it out and gives 5.
        assertEquals(2, spanCount(recycler));
        idle();
        assertEquals(5, spanCount(recycler));
    }

    @Test
    public void reattachingGivesTheSameCount() {
        RecyclerView recycler = laidOutRecycler();
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        FrameLayout parent = (FrameLayout) recycler.getParent();
        // Removing and adding the recycler again lays it out once more, and the count must come
        // out 5 again.
        parent.removeView(recycler);
        parent.addView(recycler);
        assertEquals(5, spanCount(recycler));
    }
}

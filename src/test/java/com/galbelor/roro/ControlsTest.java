/*
 * Robolectric checks of two UI pieces: a ColumnGridLayoutManager that is expected to replace the
 * span count it was built with by the count that best fits the RecyclerView's width once that
 * width is known, and a CustomCheckboxPreference whose title must lose its one-line limit when
 * bound. Each test builds views on the shared activity, and the layout or bind step has to happen
 * before the assertion that depends on it.
 */
package com.galbelor.roro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Set up through its lifecycle so setContentView works; JUnit makes a new instance, and so a
     * new activity, for every test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The app's reference width is 360dp, 360 pixels here: 2 columns asked for give items of 180;
     * at 500 pixels 2 columns miss by 70, 3 by 14, 4 by 55, so 3 are used, again after re-attaching.
     */
    @Test
    public void aGridOfKnownWidthGetsTheColumnsThatFitIt() {
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(layoutManager);
        // Laying out before attaching gives the view its 500-pixel width up front, so the first
        // assertion needs no looper idling.
        view.layout(0, 0, 500, 300);
        activity.setContentView(view);
        assertEquals(3, layoutManager.getSpanCount());
        // Detaching and re-attaching must keep 3 columns rather than fall back to the 2 passed to
        // the constructor.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void aGridNotLaidOutYetGetsItsColumnsOnceLaidOut() {
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(layoutManager);
        // Only layout params carry the size here and no layout pass has run, so the width is still
        // unknown and the requested 2 stands.
        activity.setContentView(view, new ViewGroup.LayoutParams(500, 300));
        assertEquals(2, layoutManager.getSpanCount());
        // Idling the main looper runs the pending layout, which gives the view its 500-pixel width
        // and so 3 columns.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void theCheckboxTitleWrapsOverSeveralLines() {
        // The preference layout is inflated under the support library's preference theme overlay
        // so its theme attributes resolve.
        final Context context = new ContextThemeWrapper(activity,
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        // The parent only supplies layout params; attachToRoot false keeps the view standalone, as
        // an item in a list would be.
        final View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(),
                new FrameLayout(context), false);
        final TextView title = view.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}

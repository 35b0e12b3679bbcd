/*
 * Unit tests for the app's custom views and its Glide setup, each built on a bare Activity.
 * Attributes are given through Robolectric attribute sets. Measuring and layout are driven by hand
 * with explicit MeasureSpecs, so expected sizes can be worked out from the drawable sizes and
 * padding. The decoration test compares per-item offsets against values computed from the app's
 * padding dimension and the theme's list divider.
 */
package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit creates a new test instance per method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * The drawable's intrinsic size is the image size the ratio views scale from.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    /**
     * Both dimensions use the same mode.
     */
    private static void measure(View view, int width, int height, int mode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawableWithinItsConstraint() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches arRatioView's @android:id/content, so this ancestor becomes the
        // constraint view.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
        AspectRatioImageView both = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arMatch, "3").addAttribute(R.attr.arRatioView, "@android:id/content")
                .addAttribute(R.attr.arRatioWidth, "0.5").addAttribute(R.attr.arRatioHeight, "0.25").build());
        both.setImageDrawable(drawable(200, 100));
        ancestor.addView(both);
        // The 1000 limit is looser than both ratio bounds, so the ancestor's size decides.
        measure(both, 1000, 1000, View.MeasureSpec.AT_MOST);
        // Bounded by 400 x 0.5 = 200 wide and 600 x 0.25 = 150 high: the width limits the scale.
        assertEquals(200, both.getMeasuredWidth());
        // 200 wide at the drawable's 2:1 ratio gives 100 high, within the 150 bound.
        assertEquals(100, both.getMeasuredHeight());

        AspectRatioImageView width = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arMatch, "1").build());
        width.setImageDrawable(drawable(200, 100));
        width.setPadding(0, 5, 0, 5);
        measure(width, 300, 1000, View.MeasureSpec.EXACTLY);
        assertEquals(300, width.getMeasuredWidth());
        // The exact width of 300 gives a content height of 150 at 2:1, and 5 + 5 padding makes
        // 160.
        assertEquals(160, width.getMeasuredHeight());

        // A constraint view that is no ancestor: the search ends at the window's root.
        AspectRatioImageView unrelated = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arMatch, "1").addAttribute(R.attr.arRatioView, "@android:id/list")
                .addAttribute(R.attr.arRatioWidth, "0.5").build());
        unrelated.setImageDrawable(drawable(200, 100));
        activity.setContentView(unrelated);
        measure(unrelated, 300, 1000, View.MeasureSpec.EXACTLY);
        // 150 is 300 divided by the drawable's 2:1 ratio.
        assertEquals(150, unrelated.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsByDrawableState() {
        TintableImageView fromAttribute = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff0000").build());
        // A tint set through the attribute becomes an SRC_IN filter of that color.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), fromAttribute.getColorFilter());

        TintableImageView view = new TintableImageView(activity, null);
        view.setImageTintList(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{Color.GREEN, Color.BLUE}), PorterDuff.Mode.MULTIPLY);
        // The empty state set matches any state, so an unpressed view gets blue. The pressed row
        // comes first and wins once pressed.
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
    }

    private static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isSelectable() {
            // Only the item at adapter position 2 counts as selectable.
            return getAdapterPosition() == 2;
        }
    }

    @Test
    public void selectiveDividerOffsetsTheFirstItemTheLastAndTheSelectable() {
        RecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                // Four 10px items fit in 1000px, so all of them are laid out and child i is
                // position i.
                view.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return new Holder(view);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        recycler.addItemDecoration(decoration);
        measure(recycler, 100, 1000, View.MeasureSpec.EXACTLY);
        recycler.layout(0, 0, 100, 1000);

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        // Expected offsets: none for item 0, padding on top for item 1, divider plus padding on
        // top for the selectable item 2, and padding at the bottom for the last item.
        Rect[] expected = {new Rect(), new Rect(0, padding, 0, 0), new Rect(0, divider + padding, 0, 0), new Rect(0, 0, 0, padding)};
        for (int i = 0; i < 4; i++) {
            Rect offsets = new Rect();
            // A null State is passed, so offsets are taken from the child and the recycler alone.
            decoration.getItemOffsets(offsets, recycler.getChildAt(i), recycler, null);
            assertEquals("item " + i, expected[i], offsets);
        }
    }

    @Test
    public void slidingPanelHidesWhenItsFadeEnds() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelDuration, "500").build());
        // The listener is called directly with a null animation, so no animation runs and the 500
        // duration plays no part.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void glideTakesTheModuleFromTheManifest() throws Exception {
        // getDecodeFormat is not public, so reflection opens it; PREFER_ARGB_8888 shows the
        // manifest module's setting was applied.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }
}

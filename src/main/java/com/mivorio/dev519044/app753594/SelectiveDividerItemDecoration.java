/*
 * Reserves space for and draws the theme's list divider between the items of a linear
 * RecyclerView, for only those items whose view holder asks for one. A holder that implements
 * Selectable decides for itself. Any other holder follows selectedByDefault, which starts false.
 * getItemOffsets and onDraw apply the same test: a layout position above 0 and shouldDrawDivider
 * true. As a result, the space reserved for a divider and the place it is painted stay in step.
 * getItemOffsets also adds an extra padding-sized gap before the first content item and after the
 * last one.
 */
package com.mivorio.dev519044.app753594;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface Selectable {
        boolean isSelectable();
    }

    private Drawable divider;
    private int orientation;
    private int offset;
    private int padding;
    private boolean hasHeader;
    private boolean selectedByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The attribute array holds the single attribute listDivider, so index 0 is that drawable;
        // the TypedArray must be recycled once it has been read.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
        hasHeader = true;
        // The same dimension serves two purposes: it is the outer gap at the list ends (offset),
        // and it is the extra leading space added to each item that carries a divider.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        offset = padding;
    }

    /**
     * Looks up the holder for a child view currently attached to the parent, so the answer can
     * change as views are rebound to other items.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof Selectable)
            return ((Selectable)holder).isSelectable();
        else
            return selectedByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int sOffset = 0;
        int eOffset = 0;
        // With hasHeader true, position 1 is the first content item and gets the start gap.
        // Because of the else-if, an item that is both first and last (item count 2) gets only the
        // start gap.
        if (position == (hasHeader ? 1 : 0)) {
            sOffset = offset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            eOffset = offset;
        }
        // Position 0 never gets divider space, matching onDraw, which skips it.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            // Worked example: padding 16 and a divider 1 px tall, vertical, at position 1. The top
            // inset is 1 + 16 + 16 = 33 and the bottom inset is 0; the last item would instead get
            // 1 + 16 top and 16 bottom.
            sOffset += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + sOffset, 0, eOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + sOffset, 0, eOffset, 0);
            }
        } else {
            // Items without a divider keep only the start or end gap, which is 0 unless they are
            // first or last.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, sOffset, 0, eOffset);
            } else {
                outRect.set(sOffset, 0, eOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dHeight = divider.getIntrinsicHeight();
            // Dividers go at the leading edge of each child, so position 0 gets none and none
            // follows the last.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Measures from the child's top minus its margin and adds the rounded
                    // translation, so the divider follows items while they animate; for example, a
                    // translation of 2.6 adds 3.
                    final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // The horizontal case mirrors the vertical one: dividers span the padded height and
            // sit at each qualifying child's left edge.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }

    }

}

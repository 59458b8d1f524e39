/*
 * Arranges the visible children left to right in rows and starts a new row when the next child
 * would pass the right padding. onMeasure and onLayout both run the same walk, layoutChildren. The
 * measuring walk measures each child and adds up the row heights. The layout walk places each
 * child from the sizes already measured, so it must follow a measure pass. Both setters call
 * requestLayout so the two walks run again with the new spacing.
 */
package com.zhuge.app.activity.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局：子 view 按行排列，超出宽度时换行，跳过 GONE 的子 view
 */
public class FlowLayout extends ViewGroup {
    private int childSpacing;
    /**
     * Kept as a float but cut to an int each time a row breaks, so a value such as 6.7 adds 6
     * pixels per row.
     */
    private float rowSpacing;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildSpacing(int childSpacing) {
        this.childSpacing = childSpacing;
        requestLayout();
    }

    public void setRowSpacing(float rowSpacing) {
        this.rowSpacing = rowSpacing;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is the spec's size whatever its mode. The height is the total of the rows,
        // which resolveSize fits to the height spec.
        int height = layoutChildren(width, false);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // r - l is the width this view was given, and children are placed relative to this view's
        // own corner.
        layoutChildren(r - l, true);
    }

    /**
     * Measures (or places, when layout is true) the children row by row and returns the height used.
     */
    private int layoutChildren(int width, boolean layout) {
        int right = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (!layout) {
                // Only the measure walk measures, and measureChild takes this view's padding off
                // the AT_MOST width. Height is UNSPECIFIED so each child reports its natural
                // height.
                measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            int w = child.getMeasuredWidth();
            // The x > getPaddingLeft() test keeps a child wider than the row from leaving an empty
            // row above it; it gets a row to itself. Example: width 300, padding 10, spacing 8,
            // children 120, 120 and 60: x goes 10, 138, 266, and 266 + 60 > 290 wraps the third
            // child.
            if (x + w > right && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight + (int) rowSpacing;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + w, y + child.getMeasuredHeight());
            }
            // The spacing is added after every child, including the last in a row. It only moves
            // the start point tested for the next child.
            x += w + childSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // This is the top of the last row plus its tallest child plus the bottom padding; with no
        // visible children it is the top and bottom padding only.
        return y + rowHeight + getPaddingBottom();
    }
}

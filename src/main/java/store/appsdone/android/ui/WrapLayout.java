/*
 * Lays out visible children left to right in rows, starting a new row when the next child would
 * cross the right padding edge, with an 8 dp gap between children and between rows. onMeasure and
 * onLayout run the same wrapping walk: measure sizes each child and works out the total height,
 * and layout places the children using those measured sizes. onLayout therefore depends on
 * onMeasure having run first, and both walks must keep the same wrap rule.
 */
package store.appsdone.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tiny wrap-around (multi-line) container — like a chip flow.
 */
public class WrapLayout extends ViewGroup {

    /**
     * Gaps are in dp and are turned into pixels with the display density on each pass.
     */
    private static final int GAP_H = 8, GAP_V = 8;

    public WrapLayout(Context c) { super(c); }
    public WrapLayout(Context c, AttributeSet a) { super(c, a); }
    public WrapLayout(Context c, AttributeSet a, int d) { super(c, a, d); }

    private float density() { return getResources().getDisplayMetrics().density; }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int widthSize = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
        int gapH = Math.round(GAP_H * density());
        int gapV = Math.round(GAP_V * density());

        int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            measureChild(c, wSpec, hSpec);
            int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
            // The x != paddingLeft test keeps the first child of a row from wrapping, so a child
            // wider than the row gets a row to itself. Example with no padding, width 300, gap 16:
            // a 180-wide child leaves x at 196, and a 120-wide child would end at 316, so it
            // wraps.
            if (x != getPaddingLeft() && x + cw > getPaddingLeft() + widthSize) {
                x = getPaddingLeft(); y += lineH + gapV; lineH = 0;
            }
            // The gap is added after every child, but the wrap test only checks the child's own
            // right edge, so a trailing gap never forces a wrap.
            x += cw + gapH; lineH = Math.max(lineH, ch);
        }
        // The reported width is always the spec size, never the width the rows actually use.
        int w = MeasureSpec.getSize(wSpec);
        int h = y + lineH + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, wSpec), resolveSize(h, hSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int widthSize = r - l - getPaddingLeft() - getPaddingRight();
        int gapH = Math.round(GAP_H * density());
        int gapV = Math.round(GAP_V * density());

        int x = getPaddingLeft(), y = getPaddingTop(), lineH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
            // Must match the wrap test in onMeasure, or children land outside the measured height.
            if (x != getPaddingLeft() && x + cw > getPaddingLeft() + widthSize) {
                x = getPaddingLeft(); y += lineH + gapV; lineH = 0;
            }
            c.layout(x, y, x + cw, y + ch);
            x += cw + gapH; lineH = Math.max(lineH, ch);
        }
    }
}

/*
 * ViewGroup that lays its children out in rows of equal-width cells. The column count is the
 * largest number of cells of at least minCellWidth dp that fit with 8 dp gaps. Each row is as tall
 * as its tallest child but at least 68 dp, and rows are stacked with 8 dp between them. onMeasure
 * gives every child its row's exact cell size, and onLayout then places the children using those
 * measured heights.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class FlowGrid extends ViewGroup {
    public final float minCellWidth;
    public final float spacing = 8.0f;
    public final float minRowHeight = 68.0f;

    public FlowGrid(Activity activity, float f) {
        super(activity);
        this.minCellWidth = f;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // Columns = (width + gap) / (cell + gap) in pixels, with a minimum of 1; for example, at
        // scale 2 with a width of 700 and minCellWidth 100, (700 + 16) / (200 + 16) gives 3
        // columns.
        int max = Math.max(1, (int) ((((float) width) + UiScale.scale * this.spacing) / (this.minCellWidth * UiScale.scale + UiScale.scale * this.spacing)));
        int dp = UiScale.dp(this.spacing);
        // Cell width is what is left after the gaps between columns; continuing the example, if
        // dp(8) is 16 then (700 - 2 * 16) / 3 = 222 px.
        int childCount = (width - ((max - 1) * dp)) / max;
        int i = 0;
        int i2 = 0;
        while (i2 < this.getChildCount()) {
            // The row height is read from the row's first child, which is valid because onMeasure
            // gave every child in a row the same exact height.
            int measuredHeight = this.getChildAt(i2).getMeasuredHeight();
            for (int i3 = i2; i3 < Math.min(this.getChildCount(), i2 + max); ++i3) {
                int i4 = (childCount + dp) * (i3 - i2);
                this.getChildAt(i3).layout(i4, i, i4 + childCount, i + measuredHeight);
            }
            i += measuredHeight + dp;
            i2 += max;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int max = Math.max(1, (int) ((((float) size) + UiScale.scale * this.spacing) / (this.minCellWidth * UiScale.scale + UiScale.scale * this.spacing)));
        int dp = UiScale.dp(this.spacing);
        int n = (size - ((max - 1) * dp)) / max;
        int n2 = 0;
        int n3 = 0;

        while (n3 < this.getChildCount()) {
            int height = UiScale.dp(this.minRowHeight);

            View child;
            for (int i = n3; i < Math.min(this.getChildCount(), n3 + max); ++i) {
                child = this.getChildAt(i);
                // First pass: exact cell width (1073741824 is MeasureSpec.EXACTLY) and an
                // unspecified height (0), used to find the tallest child in the row.
                child.measure(View.MeasureSpec.makeMeasureSpec(n, 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                height = Math.max(height, child.getMeasuredHeight());
            }

            for (int i2 = n3; i2 < Math.min(this.getChildCount(), n3 + max); ++i2) {
                child = this.getChildAt(i2);
                // Second pass: each child is measured again with the row's exact height so that
                // all cells in a row match.
                child.measure(View.MeasureSpec.makeMeasureSpec(n, 1073741824), View.MeasureSpec.makeMeasureSpec(height, 1073741824));
            }

            // The gap is added only when another row follows, so no space is left after the last
            // row.
            n2 += height + (n3 + max < this.getChildCount()?dp:0);
            n3 += max;
        }

        this.setMeasuredDimension(size, n2);
    }
}

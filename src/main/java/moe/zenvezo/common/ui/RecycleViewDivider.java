/*
 * Item decoration that reserves room after each child in getItemOffsets and paints a filled
 * rectangle into that room in onDraw. Both use the same orientation test and height, so the drawn
 * line fills the gap reserved for it.
 */
package moe.zenvezo.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a line of the given height and colour after each row. HORIZONTAL draws horizontal lines
 * between the rows of a vertical list, VERTICAL vertical lines between columns.
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {

    private int mOrientation;
    private int mHeight;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * height is in pixels: both methods use it as given, with no density scaling.
     */
    public RecycleViewDivider(Context context, int orientation, int height, int color) {
        mOrientation = orientation;
        mHeight = height;
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation value other than HORIZONTAL takes the else branch, reserving space on
        // the right instead of the bottom.
        if (mOrientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, 0, mHeight);
        } else {
            outRect.set(0, 0, mHeight, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only attached children are visited, so dividers are drawn for the rows on screen,
        // including after the last one.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (mOrientation == LinearLayoutManager.HORIZONTAL) {
                c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + mHeight, mPaint);
            } else {
                c.drawRect(child.getRight(), parent.getPaddingTop(), child.getRight() + mHeight, parent.getHeight() - parent.getPaddingBottom(), mPaint);
            }
        }
    }
}

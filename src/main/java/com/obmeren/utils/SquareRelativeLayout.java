/*
 * A FrameLayout that measures itself as a square whose side follows the width. onMeasure passes
 * the width spec as both width and height, so any height set in the layout is ignored. The
 * constructors only forward to FrameLayout.
 */
package com.obmeren.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

//Its a square layout, it has same width and height
public class SquareRelativeLayout extends FrameLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * FrameLayout has this four-argument constructor only from Lollipop, which TargetApi marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing widthMeasureSpec twice measures the height under the width constraint; for
        // example, an exact 300 px width yields 300 × 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

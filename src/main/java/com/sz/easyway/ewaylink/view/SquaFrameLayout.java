/*
 * Frame layout that makes itself a square whose side is its own measured width, then measures its
 * children to fill that square.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquaFrameLayout extends FrameLayout {
    public SquaFrameLayout(Context context) {
        super(context);
    }

    public SquaFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 宽高都取宽度，保持正方形
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, widthMeasureSpec));
        int childWidthSize = getMeasuredWidth();
        int childHeightSize = getMeasuredHeight();
        // Children get exact specs of that side. getDefaultSize returns 0 for an unspecified
        // width, which gives a 0 by 0 layout.
        super.onMeasure(MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY));
    }
}

/*
 * Measures the LinearLayout as a square, passing the chosen side as an EXACTLY spec for both
 * dimensions.
 */
package com.selritor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Circle2 extends LinearLayout {

    public Circle2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Circle2(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // square side: an exact width wins, then an exact height, otherwise the larger side
        int size;
        // Example: width AT_MOST 300 with height EXACTLY 200 gives 200; width EXACTLY 300 with any
        // height gives 300; two AT_MOST specs of 300 and 500 give 500.
        if((widthMode != MeasureSpec.EXACTLY || width <= 0) && ((heightMode == MeasureSpec.EXACTLY
                && height > 0) || width <= height)){
            size = height;
        }
        else{
            size = width;
        }
        // Both dimensions get the same EXACTLY spec, so children are measured inside the square.
        int newMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(newMeasureSpec, newMeasureSpec);
    }

}

package com.selritor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Circle extends LinearLayout {

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Circle(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The smaller size sets both sides; a side with no limit (UNSPECIFIED) takes the other's.
        if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(widthMeasureSpec) >= MeasureSpec.getSize(heightMeasureSpec))){
            super.onMeasure(heightMeasureSpec, heightMeasureSpec); // make it a square
        }
        else{
            super.onMeasure(widthMeasureSpec, widthMeasureSpec); // make it a square
        }
    }

}

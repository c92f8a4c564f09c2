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
        // This compares the packed specs, mode bits included. With equal modes, the smaller size
        // sets both sides.
        if(widthMeasureSpec >= heightMeasureSpec){
            super.onMeasure(heightMeasureSpec, heightMeasureSpec); // make it a square
        }
        else{
            super.onMeasure(widthMeasureSpec, widthMeasureSpec); // make it a square
        }
    }

}

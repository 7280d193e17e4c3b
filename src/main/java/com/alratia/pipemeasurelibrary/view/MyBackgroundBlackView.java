/*
 * View that consumes every touch event, so touches on it never reach views behind it. Its
 * appearance comes from layout attributes, not from code here.
 */
package com.alratia.pipemeasurelibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyBackgroundBlackView extends View {

    public MyBackgroundBlackView(Context context) {
        super(context);
    }

    public MyBackgroundBlackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyBackgroundBlackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}

/*
 * Frame layout whose children can be dragged, removed with a long press, or tapped to report a
 * position. onInterceptTouchEvent finds the topmost child under the finger, remembers it in
 * touchChild and lets ViewDragHelper decide whether to take the gesture. onTouchEvent feeds every
 * event to the helper for dragging and times the press from DOWN to UP. On UP, a press longer than
 * 500 ms removes the remembered child; a shorter one sends the lift point to the registered
 * OnClickChildListener.
 */
package com.alratia.pipemeasurelibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

public class LossAreaFrameLayout extends FrameLayout {
    /**
     * Created in init, which every constructor calls.
     */
    private ViewDragHelper mDragHelper;

    private View touchChild;
    private boolean isTouchChild;

    private long downTime;
    private long upTime;

    private boolean isMoveChild;

    private int touchChildX;
    private int touchChildY;

    public LossAreaFrameLayout(Context context) {
        super(context);
        init();
    }

    public LossAreaFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LossAreaFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private OnClickChildListener onClickChildListener;

    public void setOnClickChildListener(OnClickChildListener onClickChildListener) {

        this.onClickChildListener = onClickChildListener;

    }

    public interface OnClickChildListener {
        void onClick(int x, int y);
    }

    private void init() {
        mDragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                final int leftBound = getPaddingLeft();
                final int rightBound = getWidth() - child.getWidth() - leftBound;
                // Example: width 500, child width 100 and left padding 10 keep the left edge
                // within 10 to 390, so a requested 450 becomes 390. The right bound subtracts the
                // left padding, not the right one.
                return Math.min(Math.max(left, leftBound), rightBound);
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                final int topBound = getPaddingTop();
                final int bottomBound = getHeight() - child.getHeight() - topBound;
                // Same clamp on the vertical axis, with the top padding subtracted from both ends.
                return Math.min(Math.max(top, topBound), bottomBound);
            }

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Every child may be captured, so any child under the finger can be dragged.
                return true; // 所有子view都可以捕获事件
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The point is in this layout's coordinates. The child found here is the one removed on a
        // long press, and Android stops calling this method once the layout has intercepted a
        // gesture.
        touchChild = mDragHelper.findTopChildUnder((int) ev.getX(), (int) ev.getY());
        if (touchChild == null) {
            isTouchChild = false;
            // With no child under the point nothing is intercepted; an event that no child handles
            // still reaches onTouchEvent here.
            return false;
        }
        isTouchChild = true;
        boolean shouldIntercept = mDragHelper.shouldInterceptTouchEvent(ev);
        Log.e("childView", "000000 " + shouldIntercept);
        return shouldIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper sees every event first, so dragging keeps working alongside the timing below.
        mDragHelper.processTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                upTime = System.currentTimeMillis();

                // 长按移除子view，短按回调点击位置
                if (upTime - downTime > 500) {
                    Log.e("childView", "111111      " + isTouchChild + "    ");
                    if (touchChild != null) {
                        removeView(touchChild);
                    }
                } else {
                    if (onClickChildListener != null) {
                        // The lift point is reported relative to this layout and truncated to int.
                        onClickChildListener.onClick((int) event.getX(), (int) event.getY());
                    }
                    Log.e("childView", "222222      " + isTouchChild);
                }
                break;
        }
        // Consuming every event keeps the whole DOWN-to-UP sequence here so the press can be
        // timed.
        return true;
    }
}

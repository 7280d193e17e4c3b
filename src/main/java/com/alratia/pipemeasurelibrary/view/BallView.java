/*
 * Custom view that draws a red filled circle of radius 30 and moves it to where the user touches.
 * onTouchEvent stores the touch position in x and y, and asks for a redraw only while that point
 * stays at least 18 pixels inside the display edges. onDraw then paints the circle at the stored
 * position. onMeasure makes the view take the full size its parent offers.
 */
package com.alratia.pipemeasurelibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class BallView extends View {
    private Paint paint;
    private int x = 100;//设置一开始的位置
    private int y = 100;
    private int radius = 30; // 设置球的半径

    /**
     * Kept so touch handling can look up the window manager and read the display size.
     */
    Context context; // 上下文

    public BallView(Context context) {
        super(context);
        this.context = context;
    }

    public BallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new Paint is built on every draw; the circle's centre is the last stored touch point.
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        canvas.drawCircle(x, y, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 当按下，抬起，移动时记录点的坐标
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:// 按下时
                x = (int) event.getX();
                y = (int) event.getY();
                System.out.println("按下时： x坐标：" + event.getRawX() + " y坐标：" + event.getRawY());

            case MotionEvent.ACTION_MOVE:
                x = (int) event.getX();
                y = (int) event.getY();
                System.out.println("移动时： x坐标：" + event.getRawX() + " y坐标：" + event.getRawY());

            case MotionEvent.ACTION_UP:
                x = (int) event.getX();
                y = (int) event.getY();
                System.out.println("抬起时： x坐标：" + event.getRawX() + " y坐标：" + event.getRawY());

                break;
        }
        // 限制view的活动区间
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // The bounds come from the whole display, not this view's size. With a display 1080 wide,
        // a redraw is posted for x from 18 to 1062. At x = 1070 no redraw is posted, but x still
        // holds 1070, so any redraw from another cause draws the circle there.
        int wid = wm.getDefaultDisplay().getWidth();
        int hei = wm.getDefaultDisplay().getHeight();
        if (x >= 18 && y >= 18 && x <= wid - 18
                && y <= hei - 18) {

            postInvalidate();
        }
        // Returning true for every action keeps MOVE and UP events coming to this view after DOWN.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec); // 设定宽、高不是默认生成的AT_MOST
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Taking the spec sizes directly means even a wrap_content view fills all the space its
        // parent allows.
        setMeasuredDimension(widthSize, heightSize);

    }
}

/*
 * ImageView that draws its image and then a red filled circle of radius 10 centred at (15, 15) on
 * top of it. The circle stays at that fixed position in this code, and getRadius lets callers read
 * its size.
 */
package com.alratia.pipemeasurelibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
    private int x = 15;//设置一开始的位置
    private int y = 15;
    private int radius = 10; // 设置球的半径

    private Paint paint;

    private int lastX;// 上次的X值
    private int lastY;// 上次的Y值

    public int getRadius() {
        return radius;
    }

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        canvas.drawCircle(x, y, radius, paint);
    }
}

/*
 * Draws measurement overlays on a pipe image: yellow rings, a closed red water-level outline, a
 * loss-area circle and a right-aligned red label. Callers set the source image size with
 * setBPicSize, then pass data through updateCircleImage, which stores it and schedules a redraw.
 * onDraw reads that stored state on each pass and scales every coordinate from source-image pixels
 * to the view's current size. The water outline and the loss-area circle exclude each other: the
 * circle is drawn only when the water point vector is null.
 */
package com.alratia.pipemeasurelibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alratia.pipemeasurelibrary.bean.Point2F;
import com.alratia.pipemeasurelibrary.bean.Point2d;

import java.util.Vector;

public class WaterBackground extends View {
    /**
     * Both paints are rebuilt by initPaint at the start of every onDraw, so settings changed
     * during one draw do not last into the next.
     */
    private Paint mPaint,mPaintText;
    private int mWidth;
    private int mHeight;
    private final String TAG = "WaterBackground";
    /**
     * 水圈宽度
     */
    private static final int RING_WIDTH = 3;
    /**
     * 水位点集合
     */
    private Vector<Point2d> waterLines;

    /**
     * Circles in source-image pixels, each drawn as a 3px yellow ring; drowText also uses the
     * first entry as the pipe cross-section.
     */
    private Vector<Point2F> circleBacks;

    /**
     * Drawn by drowLossAreaCircle only when waterLines is null.
     */
    private Point2F point2F;
    private String measureText;

    /**
     * padding top
     */
    private float panddingTop;
    /**
     * padding left
     */
    private float panddingLeft;
    private float measageFitWidthPX,measageFitHeightPX;
    /**
     * Divisors that map source-image pixels to view pixels; expected to be set through setBPicSize
     * before the first draw.
     */
    private int bPicWidth,bPicHeight;


    public WaterBackground(Context context) {
        super(context);
        initPaint();
    }


    public WaterBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBPicSize(int width, int height){
        bPicHeight = height;
        bPicWidth = width;
    }
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true); // 消除锯齿
        mPaint.setColor(Color.YELLOW);
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setColor(Color.RED);//设置颜色
        mPaintText.setTextSize(40f);//设置大小
        mPaintText.setAntiAlias(true);//抗锯齿
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recreating the paints resets mPaint to yellow, so the red set for the water outline
        // below does not carry over to the next frame's rings.
        initPaint();
        mWidth = getWidth();
        mHeight = getHeight();
        mPaint.setStyle(Paint.Style.STROKE); //画空心圆（实心为：Paint.Style.FILL_AND_STROKE）
        mPaint.setStrokeWidth(RING_WIDTH); //外圈宽度
        if (measureText!=null){
            float textWidth = mPaintText.measureText(measureText);
            // Places the label 10px from the right edge, with its baseline 100px from the top.
            canvas.drawText(measureText, getWidth() - textWidth - 10, 100, mPaintText);
        }
        if (circleBacks!=null){
            for (int i = 0; i < circleBacks.size(); i++) {
                // 中心点的x,y坐标
                double x = circleBacks.get(i).getX();
                // y is truncated to a whole source pixel before scaling, while x and r keep their
                // fractions.
                float y = (int) circleBacks.get(i).getY() ;
                double r = circleBacks.get(i).getR() ;
                Log.e("panddingLeft","  "+panddingLeft);

                 // Example: with bPicWidth 1000 and a 500px-wide view, x 200 becomes 100 and r 80
                 // becomes 40; the radius uses only the width ratio, so the ring stays round when
                 // the two ratios differ.
                 x = x * getWidth() / (float) bPicWidth ;
                 y = (float) y * getHeight() / (float) bPicHeight ;
                 r = r * getWidth() / (float) bPicWidth ;
                Log.e(TAG, "onDraw: "+x+" "+y+" "+r );

                 canvas.drawCircle((float) x, y, (float) r, mPaint);
            }
        }

        // An empty vector draws no outline. The third and fourth points are swapped only when a
        // fourth point exists. One or more points draw.
        if (waterLines !=null && !waterLines.isEmpty()) {
            mPaint.setColor(Color.RED);
            Path path = new Path();
            //获取第一条水圈线
            double docX = waterLines.get(0).getX();
            double docY = waterLines.get(0).getY();
             docX = docX * getWidth() / (float) bPicWidth ;
             docY = docY * getHeight() / (float) bPicHeight  ;
            path.moveTo((float) docX, (float) docY);
            // 第3、4个点交换顺序连线
            for (int i = 0; i< waterLines.size(); i++) {
                float x;
                float y;
                if (i == 2 && waterLines.size() > 3) {
                    // Loop points are truncated to int before scaling; the start point docX, docY
                    // is not.
                    x = (int) waterLines.get(3).getX();
                    y = (int) waterLines.get(3).getY();
                } else if (i == 3) {
                    x = (int) waterLines.get(2).getX();
                    y = (int) waterLines.get(2).getY();
                } else {
                    x = (int) waterLines.get(i).getX();
                    y = (int) waterLines.get(i).getY();
                }

                x = (float) x * getWidth() / (float) bPicWidth;
                y = (float) y * getHeight() / (float) bPicHeight;

                path.lineTo(x,y);

            }

            path.lineTo((float) docX, (float) docY);
            canvas.drawPath(path, mPaint);
        }

        // Only a null vector selects the loss-area circle, so an empty vector draws neither the
        // outline nor the circle.
        if (waterLines ==null){
            drowLossAreaCircle(canvas,point2F);
        }

    }

    /**
     * Shows the water level as a percentage of the first circle's diameter, centred on the
     * midpoint of the first two water points and 50px below it. Example: circle y 500 and r 100
     * put the top at 400; a water y of 450 gives 50/200 = 0.25, so the label reads 75%. Needs at
     * least one circle and at least two water points.
     */
    private void drowText( Canvas canvas){
        if (waterLines !=null){
            int Ydocument = (int) ((waterLines.get(0).getY() +  waterLines.get(1).getY())/2);
            int Xdocument = (int) ((waterLines.get(0).getX() +  waterLines.get(1).getX())/2);
            double getOrigin = circleBacks.get(0).getY() - circleBacks.get(0).getR();
            double getY = waterLines.get(0).getY()-getOrigin;
            String docHeigth =  (Math.round((1-getY/(circleBacks.get(0).getR()*2))*100) +"%");
            Log.e("centerTextH",  "onDraw: "+waterLines.get(0).getY()+"     "+docHeigth);
            docHeigth = "水位高度:"+docHeigth;

            canvas.drawText(docHeigth, Xdocument-mPaintText.measureText(docHeigth)/2, Ydocument+50, mPaintText);	//绘制文本
        }
    }

    /**
     * Draws a translucent filled disc, then a 2px outline with the same scaled centre and radius,
     * using its own Paint so mPaint is left unchanged.
     */
    private void drowLossAreaCircle(Canvas canvas, Point2F point2F){
        if (point2F!=null){
            double x = point2F.getX();
            double y = point2F.getY();
            double r = point2F.getR();
            Log.e("drowLossAreaCircle",x+"  "+panddingLeft);
            Log.e("drowLossAreaCircle",y+"  "+panddingTop);

            x = x * getWidth() / (float) bPicWidth ;
            y = y * getHeight() / (float) bPicHeight ;
            r = r * getWidth() / (float) bPicWidth ;
            Paint psPaint = new Paint();
            // 设置抗锯齿
            psPaint.setAntiAlias(true);
            // 设置圆圈颜色
            psPaint.setColor(Color.parseColor("#4433b5e5"));
            // 画出中心点的圆圈
            canvas.drawCircle((float)x,(float)y, (float)r, psPaint);

            // 设置无填充
            psPaint.setStyle(Paint.Style.STROKE);
            // 设置圆圈颜色
           psPaint.setColor(getResources().getColor(android.R.color.holo_blue_dark));
            // 设置边线宽度
           psPaint.setStrokeWidth(2);
            // 画出中心点的圆圈
            canvas.drawCircle((float)x,(float)y , (float)r, psPaint);
        }
    }


    /**
     * Stores the given references rather than copies; postInvalidate schedules the redraw and,
     * unlike invalidate, may be called from a non-UI thread.
     */
    public void updateCircleImage(Vector<Point2F> circleBacks, Vector<Point2d> points,Point2F point2F,String measureText) {
        this.circleBacks = circleBacks;
        waterLines = points;
        this.point2F = point2F;
        this.measureText =measureText;
        postInvalidate();
    }

    public void updateCircleImagePandding(float panddingTop,float panddingLeft,float bitmatWidth,float bitmatHeight) {
        this.panddingTop = panddingTop;
        this.panddingLeft = panddingLeft;
        measageFitWidthPX = bitmatWidth;
        measageFitHeightPX = bitmatHeight;
    }

}

/*
 * Single shared implementation of PipeMeasureImpl that forwards each measurement call to the
 * native handler. Each method asks PipeHandlerUtil.iniPipeHandler() for the shared handler at call
 * time, so the first call of any method also triggers the library load and the choice of handler.
 * Results come back unchanged; this class only unpacks the path list, widens the int grid length
 * and logs the area-loss result.
 */
package com.alratia.pipemeasurelibrary.main;

import android.graphics.Bitmap;
import android.util.Log;

import com.alratia.pipemeasurelibrary.bean.CalculateCenter;
import com.alratia.pipemeasurelibrary.bean.Point;
import com.alratia.pipemeasurelibrary.bean.Point2F;
import com.alratia.pipemeasurelibrary.bean.Point2d;
import com.alratia.pipemeasurelibrary.handler.PipeHandlerUtil;
import com.alratia.pipemeasurelibrary.impl.PipeMeasureImpl;

import java.util.Vector;

public class PipeMeasureUtil implements PipeMeasureImpl {

    /**
     * Typed as the interface so callers depend only on PipeMeasureImpl.
     */
    private static PipeMeasureImpl instance;

    private Bitmap measureBitmap;

    /**
     * The private constructor makes iniPipeMeasure the only way to obtain an instance.
     */
    private PipeMeasureUtil() {
    }

    public static PipeMeasureImpl iniPipeMeasure() {
        if (instance == null) {
            synchronized (PipeMeasureUtil.class) {
                // The repeated null check inside the lock keeps two threads that both saw null
                // from creating two instances.
                if (instance == null) {
                    instance = new PipeMeasureUtil();
                }
            }
        }
        return instance;
    }

    @Override
    public void init() {

    }

    @Override
    public void setMeasureImage(Bitmap measureBitmap) {
        this.measureBitmap = measureBitmap;
    }

    //相机标定底层调用
    @Override
    public double calibrateCameraView(double gridLength, double percentValue) {
        return PipeHandlerUtil.iniPipeHandler().calibrateCameraView(gridLength, percentValue);
    }

    //1、初始化底层库文件
    @Override
    public void initMeasure(String dirPath) {
        PipeHandlerUtil.iniPipeHandler().initMeasure(dirPath);
    }

    //2、测量水位线，返回点的坐标
    @Override
    public Vector<Point2d> measureWaterLevel(double gridLength) {
        return PipeHandlerUtil.iniPipeHandler().measureWaterLevel(gridLength);
    }

    //3、测量管径
    @Override
    public double measurePipeDiameter(Vector<String> pathList, double gridLength) {
        // The list must hold at least three paths, passed in order as the three native path
        // arguments. Fewer elements make Vector.get throw ArrayIndexOutOfBoundsException, extra
        // ones are ignored, and a null list throws NullPointerException.
        return PipeHandlerUtil.iniPipeHandler().measurePipeDiameter(pathList.get(0), pathList.get(1), pathList.get(2), gridLength);
    }

    //4、获取测量管径红点坐标
    @Override
    public Vector<Point2d> getMeasurePipeDiameterRedPoint() {
        return PipeHandlerUtil.iniPipeHandler().getMeasurePipeDiameterRedPoint();
    }

    //5、测量裂缝
    @Override
    public double measureCrackLength(Vector<Point> contour1, Vector<Point> contour2, int gridLength) {
        // The int grid length widens to double for the native call, so 5 arrives as 5.0 and
        // fractional lengths cannot be passed through this method.
        return PipeHandlerUtil.iniPipeHandler().measureCrackLength(contour1, contour2, gridLength);
    }

    //6、中心点坐标
    @Override
    public CalculateCenter calculateCenter(double radius, int section, double sstartAngle, int width, int height,
                                           double gridLength, double offsetX, double offsetY) {
        return PipeHandlerUtil.iniPipeHandler().calculateCenter(radius, section, sstartAngle, width, height, gridLength, offsetX, offsetY);
    }


    //7、局部形变
    @Override
    public double measureLocalDeformation(Vector<Point> contour, double gridLength) {
        return PipeHandlerUtil.iniPipeHandler().measureLocalDeformation(contour, gridLength);
    }

    //8、面积损失
    @Override
    public double measureAreaLoss(Vector<Point> imagePath, double waterLine, double gridLength) {
       // The result is kept in a local so it can be logged at error level before being returned
       // unchanged.
       double result=PipeHandlerUtil.iniPipeHandler().measureAreaLoss(imagePath, waterLine, gridLength);
        Log.e("crackLength","0000    "+result);
        return result;
    }

    //9、辅助线对象生成
    @Override
    public Vector<Point2F> GenerateGuides(double p0x, double p0y, int num, double length,
                                          int alongAbsoluteDegree, int yGreaterNegative1_XGreaterZero1,
                                          double rotateDegreeUpNegative1_leftPositive1) {
        // Arguments pass through in the same order, with no check on num or on the direction
        // flags.
        return PipeHandlerUtil.iniPipeHandler().GenerateGuides(p0x, p0y, num, length, alongAbsoluteDegree, yGreaterNegative1_XGreaterZero1, rotateDegreeUpNegative1_leftPositive1);
    }


}

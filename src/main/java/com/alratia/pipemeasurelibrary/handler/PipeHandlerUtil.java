/*
 * Gateway to the native pipe-measurement library. The static block tries once to load the library
 * and records whether that worked. iniPipeHandler then lazily builds one shared handler: a plain
 * PipeHandlerUtil when loading succeeded, and a PipeHandlerStandIn otherwise. Every measurement
 * method is native, and callers outside this package cannot reach the constructor, so they obtain
 * the object through iniPipeHandler.
 */
package com.alratia.pipemeasurelibrary.handler;

import com.alratia.pipemeasurelibrary.bean.CalculateCenter;
import com.alratia.pipemeasurelibrary.bean.Point;
import com.alratia.pipemeasurelibrary.bean.Point2F;
import com.alratia.pipemeasurelibrary.bean.Point2d;

import java.util.Vector;

public class PipeHandlerUtil {
    /**
     * Read only when the shared instance is first created, so the handler type is fixed from then
     * on.
     */
    private static boolean nativeLoaded;

    static {
        // This runs when the class is first used. If the library is absent, the stand-in
        // PipeHandlerStandIn (stubs/) answers the calls instead.
        try {
            System.loadLibrary("pipemeasurelibrary");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            // Catching the error lets class initialisation finish without the library; uncaught,
            // it would make this class fail to initialise.
            nativeLoaded = false;
        }
    }

    private static PipeHandlerUtil instance;

    /**
     * Package-private, so only code in this package, such as the PipeHandlerStandIn subclass, can
     * construct or extend it.
     */
    PipeHandlerUtil() {
    }

    public static PipeHandlerUtil iniPipeHandler() {
        if (instance == null) {
            synchronized (PipeHandlerUtil.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two instances.
                if (instance == null) {
                    instance = nativeLoaded ? new PipeHandlerUtil() : new PipeHandlerStandIn();
                }
            }
        }
        return instance;
    }

    //相机标定底层调用
    public native double calibrateCameraView(double gridLength, double percentValue);

    //1、初始化底层库文件
    public native void initMeasure(String dirPath);

    //2、测量水位线，返回点的坐标
    public native Vector<Point2d> measureWaterLevel(double gridLength);

    //3、测量管径
    public native double measurePipeDiameter(String path1, String path2, String path3, double gridLength);

    //4、获取测量管径红点坐标
    public native Vector<Point2d> getMeasurePipeDiameterRedPoint();

    //5、测量裂缝
    public native double measureCrackLength(Vector<Point> contour1, Vector<Point> contour2, double gridLength);

    //6、中心点坐标
    public native CalculateCenter calculateCenter(double radius, int section, double sstartAngle, int width, int height,
                                                  double gridLength, double offsetX, double offsetY);

    //7、局部形变
    public native double measureLocalDeformation(Vector<Point> contour, double gridLength);

    //8、面积损失
    public native double measureAreaLoss(Vector<Point> imagePath, double waterLine, double gridLength);

    //9、辅助线对象生成
    public native Vector<Point2F> GenerateGuides(double p0x, double p0y, int num, double length, int alongAbsoluteDegree, int yGreaterNegative1_XGreaterZero1, double rotateDegreeUpNegative1_leftPositive1);


}

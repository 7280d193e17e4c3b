/*
 * Contract for the pipe-measurement facade: a setup call, an image setter, camera calibration and
 * numbered measurement operations. Most signatures mirror the native methods of PipeHandlerUtil,
 * and PipeMeasureUtil implements the contract by forwarding to them. Two differ from the native
 * side: pipe diameter takes its three image paths as one list, and crack length takes an int grid
 * length.
 */
package com.alratia.pipemeasurelibrary.impl;

import android.graphics.Bitmap;

import com.alratia.pipemeasurelibrary.bean.CalculateCenter;
import com.alratia.pipemeasurelibrary.bean.Point;
import com.alratia.pipemeasurelibrary.bean.Point2F;
import com.alratia.pipemeasurelibrary.bean.Point2d;

import java.util.Vector;

public interface PipeMeasureImpl {
    /**
     * 初始化PipeMeasure相关配置
     */
    void init();

    /**
     * Hands the implementation a bitmap; PipeMeasureUtil keeps it in a field.
     */
    void setMeasureImage(Bitmap measureBitmap);

    //相机标定
    double calibrateCameraView(double gridLength, double percentValue);

    //1、初始化底层库文件
    void initMeasure(String dirPath);

    //2、测量水位线，返回点的坐标
    Vector<Point2d> measureWaterLevel(double gridLength);

    //3、测量管径
    double measurePipeDiameter(Vector<String> pathList, double gridLength);

    //4、获取测量管径红点坐标
    Vector<Point2d> getMeasurePipeDiameterRedPoint();

    //5、测量裂缝
    double measureCrackLength(Vector<Point> contour1, Vector<Point> contour2, int gridLength);

    //6、中心点坐标
    CalculateCenter calculateCenter(double radius, int section, double sstartAngle, int width, int height,
                                    double gridLength, double offsetX, double offsetY);

    //7、局部形变
    double measureLocalDeformation(Vector<Point> contour, double gridLength);

    //8、面积损失
    double measureAreaLoss(Vector<Point> imagePath, double waterLine, double gridLength);

    //9、辅助线对象生成
    Vector<Point2F> GenerateGuides(double p0x, double p0y, int num, double length,
                                   int alongAbsoluteDegree, int yGreaterNegative1_XGreaterZero1,
                                   double rotateDegreeUpNegative1_leftPositive1);


}

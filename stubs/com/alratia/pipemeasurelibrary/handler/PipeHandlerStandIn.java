// Stand-in for the native library pipemeasurelibrary (absent here): plain-Java geometry in place of its JNI calls.
package com.alratia.pipemeasurelibrary.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alratia.pipemeasurelibrary.bean.CalculateCenter;
import com.alratia.pipemeasurelibrary.bean.Point;
import com.alratia.pipemeasurelibrary.bean.Point2F;
import com.alratia.pipemeasurelibrary.bean.Point2d;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used by PipeHandlerUtil.iniPipeHandler() when System.loadLibrary fails. Geometry:
 * - calibrateCameraView: camera tilt in degrees, atan(percentValue / gridLength).
 * - initMeasure: reads fx (focal length, px) from the OpenCV yaml's camera_matrix.
 * - measurePipeDiameter: in each photo the two red laser spots (gridLength mm apart) give the wall
 *   distance fx * gridLength / spacing; the three walls, at the head's roll stops 0, 120 and 240
 *   degrees, give the circle whose diameter is returned. The spot pairs are the red points.
 * - measureCrackLength: crack pixel length scaled by the laser pair (gridLength mm apart).
 * - calculateCenter: image centre moved by offsetX/offsetY halves of the image.
 * - GenerateGuides: num rings about that centre, ring i at distance 1 + i * length pipe radii.
 * - measureLocalDeformation: largest departure of the contour from a circle of radius gridLength
 *   about the contour's centroid, as a fraction of gridLength.
 * - measureAreaLoss: polygon area, with waterLine the pipe radius in px and gridLength its
 *   diameter in mm, in mm^2.
 * - measureWaterLevel: no image reaches this call, so no points.
 */
class PipeHandlerStandIn extends PipeHandlerUtil {

    private static final double[] ROLL_STOPS = {0, 120, 240};

    private double focalPx;
    private final Vector<Point2d> redPoints = new Vector<>();

    @Override
    public double calibrateCameraView(double gridLength, double percentValue) {
        return Math.toDegrees(Math.atan2(percentValue, gridLength));
    }

    @Override
    public void initMeasure(String dirPath) {
        try {
            String yaml = new String(Files.readAllBytes(new File(dirPath).toPath()));
            Matcher m = Pattern.compile("camera_matrix[\\s\\S]*?data:\\s*\\[\\s*([-0-9.eE+]+)").matcher(yaml);
            if (m.find()) focalPx = Double.parseDouble(m.group(1));
        } catch (Exception e) {
            focalPx = 0;
        }
    }

    @Override
    public Vector<Point2d> measureWaterLevel(double gridLength) {
        return new Vector<>();
    }

    @Override
    public double measurePipeDiameter(String path1, String path2, String path3, double gridLength) {
        redPoints.clear();
        String[] paths = {path1, path2, path3};
        double[] px = new double[3];
        double[] py = new double[3];
        for (int i = 0; i < 3; i++) {
            Point2d[] pair = laserSpots(BitmapFactory.decodeFile(paths[i]));
            if (pair == null) return 0;
            redPoints.add(pair[0]);
            redPoints.add(pair[1]);
            double spacing = Math.hypot(pair[0].getX() - pair[1].getX(), pair[0].getY() - pair[1].getY());
            double wall = focalPx * gridLength / spacing;
            px[i] = wall * Math.cos(Math.toRadians(ROLL_STOPS[i]));
            py[i] = wall * Math.sin(Math.toRadians(ROLL_STOPS[i]));
        }
        double d = 2 * (px[0] * (py[1] - py[2]) + px[1] * (py[2] - py[0]) + px[2] * (py[0] - py[1]));
        if (d == 0) return 0;
        double a = px[0] * px[0] + py[0] * py[0], b = px[1] * px[1] + py[1] * py[1], c = px[2] * px[2] + py[2] * py[2];
        double cx = (a * (py[1] - py[2]) + b * (py[2] - py[0]) + c * (py[0] - py[1])) / d;
        double cy = (a * (px[2] - px[1]) + b * (px[0] - px[2]) + c * (px[1] - px[0])) / d;
        return 2 * Math.hypot(px[0] - cx, py[0] - cy);
    }

    @Override
    public Vector<Point2d> getMeasurePipeDiameterRedPoint() {
        return new Vector<>(redPoints);
    }

    @Override
    public double measureCrackLength(Vector<Point> contour1, Vector<Point> contour2, double gridLength) {
        return length(contour2.get(0), contour2.get(1)) / length(contour1.get(0), contour1.get(1)) * gridLength;
    }

    @Override
    public CalculateCenter calculateCenter(double radius, int section, double sstartAngle, int width, int height,
                                           double gridLength, double offsetX, double offsetY) {
        return new CalculateCenter(width / 2.0 * (1 + offsetX), height / 2.0 * (1 + offsetY));
    }

    @Override
    public double measureLocalDeformation(Vector<Point> contour, double gridLength) {
        double sx = 0, sy = 0;
        for (Point p : contour) {
            sx += p.getX();
            sy += p.getY();
        }
        sx /= contour.size();
        sy /= contour.size();
        double worst = 0;
        for (Point p : contour) {
            worst = Math.max(worst, Math.abs(Math.hypot(p.getX() - sx, p.getY() - sy) - gridLength));
        }
        return worst / gridLength;
    }

    @Override
    public double measureAreaLoss(Vector<Point> imagePath, double waterLine, double gridLength) {
        double twice = 0;
        for (int i = 0; i < imagePath.size(); i++) {
            Point p = imagePath.get(i), q = imagePath.get((i + 1) % imagePath.size());
            twice += (double) p.getX() * q.getY() - (double) q.getX() * p.getY();
        }
        double mmPerPx = gridLength / (2 * waterLine);
        return Math.abs(twice) / 2 * mmPerPx * mmPerPx;
    }

    @Override
    public Vector<Point2F> GenerateGuides(double p0x, double p0y, int num, double length, int alongAbsoluteDegree,
                                          int yGreaterNegative1_XGreaterZero1, double rotateDegreeUpNegative1_leftPositive1) {
        CalculateCenter c = calculateCenter(0, num, length, alongAbsoluteDegree, yGreaterNegative1_XGreaterZero1,
                rotateDegreeUpNegative1_leftPositive1, p0x, p0y);
        double radius = Math.min(alongAbsoluteDegree, yGreaterNegative1_XGreaterZero1) / 2.0;
        Vector<Point2F> guides = new Vector<>();
        for (int i = 0; i < num; i++) {
            guides.add(new Point2F(c.getX(), c.getY(), radius / (1 + i * length)));
        }
        return guides;
    }

    private static double length(Point a, Point b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    /**
     * Centroids of the red pixels on either side of the widest gap along the spots' longer axis.
     */
    private static Point2d[] laserSpots(Bitmap bmp) {
        if (bmp == null) return null;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        List<int[]> red = new ArrayList<>();
        int minX = w, maxX = 0, minY = h, maxY = 0;
        for (int i = 0; i < pixels.length; i++) {
            int r = Color.red(pixels[i]), g = Color.green(pixels[i]), b = Color.blue(pixels[i]);
            if (r > 150 && r - g > 80 && r - b > 80) {
                int x = i % w, y = i / w;
                red.add(new int[]{x, y});
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        if (red.size() < 2) return null;
        int axis = maxX - minX >= maxY - minY ? 0 : 1;
        red.sort((p, q) -> Integer.compare(p[axis], q[axis]));
        int split = 1, gap = -1;
        for (int i = 1; i < red.size(); i++) {
            int g = red.get(i)[axis] - red.get(i - 1)[axis];
            if (g > gap) {
                gap = g;
                split = i;
            }
        }
        return new Point2d[]{centroid(red.subList(0, split)), centroid(red.subList(split, red.size()))};
    }

    private static Point2d centroid(List<int[]> pts) {
        double x = 0, y = 0;
        for (int[] p : pts) {
            x += p[0];
            y += p[1];
        }
        return new Point2d(x / pts.size(), y / pts.size());
    }
}

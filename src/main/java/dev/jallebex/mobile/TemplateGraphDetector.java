/*
 * Finds a fixed printed chart template in camera frames and reports where its plotting rectangle
 * lands in the frame. The constructor loads OpenCV's native library, which must happen before any
 * OpenCV object is created, then extracts SIFT features from the bundled template image once. Each
 * detect call converts a luminance plane to a downscaled grayscale image and matches its features
 * against the stored template features. The matches feed a RANSAC homography that projects a fixed
 * template rectangle into the frame. The quad is returned only when enough matches agree and the
 * projected shape is plausible; otherwise detect returns null.
 */
package dev.jallebex.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.SIFT;
import org.opencv.imgproc.Imgproc;

final class TemplateGraphDetector {
    private static final int WORK_MAX = 720;
    private final SIFT sift;
    private final DescriptorMatcher matcher;
    private final MatOfKeyPoint templateKeypoints;
    private final Mat templateDescriptors;

    TemplateGraphDetector(Context context) throws Exception {
        File nativeDir = new File(context.getApplicationInfo().nativeLibraryDir);
        File cppShared = new File(nativeDir, "libc++_shared.so");
        File opencv = new File(nativeDir, "libopencv_java4.so");
        if (!opencv.isFile()) throw new IllegalStateException("Нет файла " + opencv);
        // The C++ runtime is optional, but when present it is loaded first so its symbols are
        // available when the OpenCV library is loaded.
        if (cppShared.isFile()) System.load(cppShared.getAbsolutePath());
        System.load(opencv.getAbsolutePath());
        templateKeypoints = new MatOfKeyPoint();
        templateDescriptors = new Mat();
        sift = SIFT.create(1400);
        matcher = DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
        try (InputStream stream = context.getAssets().open("fixed_audiogram_v1.png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) throw new IllegalStateException("Шаблон не читается");
            Mat rgba = new Mat(); Mat gray = new Mat();
            Utils.bitmapToMat(bitmap, rgba);
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
            // Template keypoints and descriptors are kept for the object's lifetime; detect
            // indexes templateKeypoints by each match's queryIdx.
            sift.detectAndCompute(gray, new Mat(), templateKeypoints, templateDescriptors);
            rgba.release(); gray.release(); bitmap.recycle();
        }
        if (templateDescriptors.empty()) throw new IllegalStateException("В шаблоне нет признаков");
    }

    Detection detect(ByteBuffer yBuffer, int width, int height, int rowStride, int pixelStride) {
        // The plane is copied row by row into a tightly packed array, because rowStride and
        // pixelStride may include padding or interleaved bytes.
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            int sourceRow = row * rowStride; int targetRow = row * width;
            for (int column = 0; column < width; column++) y[targetRow + column] = yBuffer.get(sourceRow + column * pixelStride);
        }
        Mat gray = new Mat(height, width, CvType.CV_8UC1); gray.put(0, 0, y);
        // Caps the longer side at WORK_MAX; for example, 1280x720 gives scale 0.5625 and a 720x405
        // working image, while smaller frames are never enlarged.
        double scale = Math.min(1.0, WORK_MAX / (double) Math.max(width, height));
        Mat work = new Mat(); Imgproc.resize(gray, work, new Size(Math.round(width * scale), Math.round(height * scale)), 0, 0, Imgproc.INTER_AREA); gray.release();
        MatOfKeyPoint keypoints = new MatOfKeyPoint(); Mat descriptors = new Mat(); sift.detectAndCompute(work, new Mat(), keypoints, descriptors); work.release();
        if (descriptors.empty()) { keypoints.release(); descriptors.release(); return null; }
        // The template is the query side and the frame is the train side, so queryIdx points into
        // template keypoints and trainIdx into frame keypoints.
        List<MatOfDMatch> raw = new ArrayList<>(); matcher.knnMatch(templateDescriptors, descriptors, raw, 2);
        List<DMatch> good = new ArrayList<>();
        // Ratio test: a match is kept only if its best distance is clearly below the second best,
        // which discards ambiguous features; entries with fewer than two neighbours are dropped.
        for (MatOfDMatch item : raw) { DMatch[] two = item.toArray(); if (two.length == 2 && two[0].distance < two[1].distance * .82f) good.add(two[0]); item.release(); }
        if (good.size() < 6) { keypoints.release(); descriptors.release(); return null; }
        KeyPoint[] templateArray = templateKeypoints.toArray(); KeyPoint[] cameraArray = keypoints.toArray();
        Point[] src = new Point[good.size()]; Point[] dst = new Point[good.size()];
        // Destination points are in working-image pixels, not original frame pixels; the scale is
        // undone later.
        for (int i = 0; i < good.size(); i++) { src[i] = templateArray[good.get(i).queryIdx].pt; dst[i] = cameraArray[good.get(i).trainIdx].pt; }
        MatOfPoint2f template = new MatOfPoint2f(src), frame = new MatOfPoint2f(dst); MatOfByte mask = new MatOfByte();
        Mat homography = Calib3d.findHomography(template, frame, Calib3d.RANSAC, 5.0, mask);
        byte[] bytes = mask.toArray(); int inliers = 0; for (byte value : bytes) if (value != 0) inliers++;
        // Confidence is the RANSAC inlier share; for example, 6 inliers out of 20 good matches
        // gives 0.3, which passes the 0.25 threshold.
        double confidence = good.isEmpty() ? 0 : inliers / (double) good.size(); Detection detection = null;
        if (!homography.empty() && inliers >= 5 && confidence >= .25) {
            // These corners are in template image pixel coordinates and are mapped through the
            // homography into working-image coordinates.
            MatOfPoint2f corners = new MatOfPoint2f(new Point(96, 100), new Point(621, 100), new Point(621, 496), new Point(96, 496));
            MatOfPoint2f projected = new MatOfPoint2f(); Core.perspectiveTransform(corners, projected, homography);
            Point[] quad = projected.toArray(); MatOfPoint contour = new MatOfPoint(quad);
            // Area is measured as a fraction of the working image, so it does not depend on the
            // original resolution.
            double area = Math.abs(Imgproc.contourArea(contour)) / ((width * scale) * (height * scale));
            if (quad.length == 4 && Imgproc.isContourConvex(contour) && area > .012 && area < .92) {
                // Dividing by scale returns to frame pixels and dividing by width or height gives
                // fractions, stored as x,y pairs in the corner order above.
                float[] normalized = new float[8]; for (int i = 0; i < 4; i++) { normalized[i * 2] = (float) (quad[i].x / scale / width); normalized[i * 2 + 1] = (float) (quad[i].y / scale / height); }
                detection = new Detection(normalized, confidence, area);
            }
            corners.release(); projected.release(); contour.release();
        }
        template.release(); frame.release(); mask.release(); homography.release(); keypoints.release(); descriptors.release();
        return detection;
    }

    static final class Detection { final float[] quad; final double confidence; final double areaFraction;
        Detection(float[] quad, double confidence, double areaFraction) { this.quad = quad; this.confidence = confidence; this.areaFraction = areaFraction; } }
}

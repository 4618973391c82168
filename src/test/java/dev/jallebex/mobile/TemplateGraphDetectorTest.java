/*
 * Checks TemplateGraphDetector on synthetic 1280x720 luminance frames. The template asset is
 * warped by a known homography onto a grey frame, and the detected graph corners must match the
 * template's graph corners mapped by the same homography. A grid of dark lines must give no
 * detection. Frames are packed like a camera plane, with padded rows and a pixel stride of 2, so
 * the detector has to honour both strides.
 */
package dev.jallebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class TemplateGraphDetectorTest {
    /**
     * Each row takes 2 * 1280 + 64 = 2624 bytes, so 64 bytes of padding follow the interleaved
     * pixels of every row.
     */
    private static final int WIDTH = 1280, HEIGHT = 720, ROW_STRIDE = 2 * WIDTH + 64, PIXEL_STRIDE = 2;

    @Test
    public void findsTheGraphUnderPerspectiveAndNothingInGridPaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        TemplateGraphDetector detector = new TemplateGraphDetector(app);

        Mat template = Imgcodecs.imread("src/main/assets/fixed_audiogram_v1.png", Imgcodecs.IMREAD_GRAYSCALE);
        // Maps the template's full 720x560 square onto a skewed quadrilateral inside the frame.
        Mat homography = Imgproc.getPerspectiveTransform(
                new MatOfPoint2f(new Point(0, 0), new Point(720, 0), new Point(720, 560), new Point(0, 560)),
                new MatOfPoint2f(new Point(330, 90), new Point(980, 50), new Point(1030, 680), new Point(280, 650)));
        Mat frame = new Mat(HEIGHT, WIDTH, CvType.CV_8UC1, new Scalar(70));
        // BORDER_TRANSPARENT leaves the grey 70 background wherever the warped template does not
        // reach.
        Imgproc.warpPerspective(template, frame, homography, frame.size(), Imgproc.INTER_LINEAR, Core.BORDER_TRANSPARENT);
        MatOfPoint2f expected = new MatOfPoint2f();
        Core.perspectiveTransform(new MatOfPoint2f(new Point(96, 100), new Point(621, 100), new Point(621, 496), new Point(96, 496)),
                expected, homography);

        TemplateGraphDetector.Detection detection = detector.detect(plane(frame), WIDTH, HEIGHT, ROW_STRIDE, PIXEL_STRIDE);
        assertNotNull(detection);
        Point[] corners = expected.toArray();
        for (int i = 0; i < 4; i++) {
            // quad holds x,y pairs normalised by the frame size. The 0.01 tolerance is 12.8 px
            // across and 7.2 px down.
            assertEquals(corners[i].x / WIDTH, detection.quad[i * 2], 0.01);
            assertEquals(corners[i].y / HEIGHT, detection.quad[i * 2 + 1], 0.01);
        }

        Mat grid = new Mat(HEIGHT, WIDTH, CvType.CV_8UC1, new Scalar(230));
        for (int i = 20; i < WIDTH; i += 40) Imgproc.line(grid, new Point(i, 0), new Point(i, HEIGHT), new Scalar(30), 2);
        for (int i = 20; i < HEIGHT; i += 40) Imgproc.line(grid, new Point(0, i), new Point(WIDTH, i), new Scalar(30), 2);
        assertNull(detector.detect(plane(grid), WIDTH, HEIGHT, ROW_STRIDE, PIXEL_STRIDE));
    }

    /** The frame as a camera plane: padded rows, each pixel followed by another channel's byte. */
    private static ByteBuffer plane(Mat frame) {
        byte[] pixels = new byte[WIDTH * HEIGHT];
        // Copies the single-channel Mat row by row into 1280 * 720 bytes.
        frame.get(0, 0, pixels);
        ByteBuffer buffer = ByteBuffer.allocateDirect(ROW_STRIDE * HEIGHT);
        for (int y = 0; y < HEIGHT; y++) {
            // Absolute puts leave the other channel's bytes and the row padding at the zero that
            // allocateDirect gives. For example, pixel (3, 1) lands at 2624 + 6 = 2630.
            for (int x = 0; x < WIDTH; x++) buffer.put(y * ROW_STRIDE + x * PIXEL_STRIDE, pixels[y * WIDTH + x]);
        }
        return buffer;
    }
}

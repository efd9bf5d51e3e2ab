package com.scanlibrary;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/** The two passes of the enhance filter, on RGBA Mats. */
public class OpenCvFilters {

    /** A softened copy: Gaussian blur with the given sigma. */
    public static Mat filterMat(Mat src, double sigma) {
        Mat out = new Mat();
        Imgproc.GaussianBlur(src, out, new Size(0, 0), sigma);
        return out;
    }

    /** A contrast-enhanced copy: the luminance is equalised (CLAHE), the colour kept; releases src. */
    public static Mat enhanceMat(Mat src) {
        Mat ycrcb = new Mat(), out = new Mat();
        Imgproc.cvtColor(src, ycrcb, Imgproc.COLOR_RGB2YCrCb);
        src.release();
        List<Mat> channels = new ArrayList<>();
        Core.split(ycrcb, channels);
        Imgproc.createCLAHE(2.0, new Size(8, 8)).apply(channels.get(0), channels.get(0));
        Core.merge(channels, ycrcb);
        Imgproc.cvtColor(ycrcb, out, Imgproc.COLOR_YCrCb2RGB);
        Imgproc.cvtColor(out, out, Imgproc.COLOR_RGB2RGBA);
        return out;
    }
}

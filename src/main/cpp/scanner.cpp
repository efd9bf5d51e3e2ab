// The native library "Scanner" of com.scanlibrary.ScanActivity, on OpenCV. Pixels pass through
// the Java Bitmap calls (getPixels / createBitmap): an ARGB int is B, G, R, A in memory, so a
// bitmap becomes a BGRA Mat and back.
#include <jni.h>
#include <opencv2/opencv.hpp>
#include <vector>

using namespace cv;

static Mat toMat(JNIEnv *env, jobject bitmap) {
    jclass cls = env->GetObjectClass(bitmap);
    int w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    int h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    jintArray pixels = env->NewIntArray(w * h);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    Mat mat(h, w, CV_8UC4);
    env->GetIntArrayRegion(pixels, 0, w * h, reinterpret_cast<jint *>(mat.data));
    env->DeleteLocalRef(pixels);
    return mat;
}

static jobject toBitmap(JNIEnv *env, const Mat &bgra) {
    Mat mat = bgra.isContinuous() ? bgra : bgra.clone();
    int n = mat.cols * mat.rows;
    jintArray pixels = env->NewIntArray(n);
    env->SetIntArrayRegion(pixels, 0, n, reinterpret_cast<const jint *>(mat.data));
    jclass bitmapClass = env->FindClass("android/graphics/Bitmap");
    jclass configClass = env->FindClass("android/graphics/Bitmap$Config");
    jobject argb = env->GetStaticObjectField(configClass,
            env->GetStaticFieldID(configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID create = env->GetStaticMethodID(bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject result = env->CallStaticObjectMethod(bitmapClass, create, pixels, mat.cols, mat.rows, argb);
    env->DeleteLocalRef(pixels);
    return result;
}

// The corners of the largest convex four-sided contour among the edges: x1..x4 then y1..y4;
// all zero when there is none.
extern "C" JNIEXPORT jfloatArray JNICALL
Java_com_scanlibrary_ScanActivity_getPoints(JNIEnv *env, jclass, jobject bitmap) {
    Mat src = toMat(env, bitmap), gray, edges;
    cvtColor(src, gray, COLOR_BGRA2GRAY);
    GaussianBlur(gray, gray, Size(5, 5), 0);
    Canny(gray, edges, 50, 150);
    dilate(edges, edges, Mat());
    std::vector<std::vector<Point>> contours;
    findContours(edges, contours, RETR_LIST, CHAIN_APPROX_SIMPLE);
    std::vector<Point> best;
    double bestArea = src.cols * src.rows / 50.0;
    for (const auto &contour : contours) {
        std::vector<Point> approx;
        approxPolyDP(contour, approx, arcLength(contour, true) * 0.02, true);
        double area = fabs(contourArea(approx));
        if (approx.size() == 4 && isContourConvex(approx) && area > bestArea) {
            bestArea = area;
            best = approx;
        }
    }
    float points[8] = {0};
    for (size_t i = 0; i < best.size(); i++) {
        points[i] = best[i].x;
        points[i + 4] = best[i].y;
    }
    jfloatArray result = env->NewFloatArray(8);
    env->SetFloatArrayRegion(result, 0, 8, points);
    return result;
}

// The quadrilateral top-left, top-right, bottom-left, bottom-right warped to an upright rectangle
// as wide and high as its longer opposite sides.
extern "C" JNIEXPORT jobject JNICALL
Java_com_scanlibrary_ScanActivity_getScannedBitmap(JNIEnv *env, jclass, jobject bitmap,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4) {
    Mat src = toMat(env, bitmap), out;
    Point2f from[4] = {{x1, y1}, {x2, y2}, {x3, y3}, {x4, y4}};
    float w = std::max(norm(from[1] - from[0]), norm(from[3] - from[2]));
    float h = std::max(norm(from[2] - from[0]), norm(from[3] - from[1]));
    Point2f to[4] = {{0, 0}, {w, 0}, {0, h}, {w, h}};
    warpPerspective(src, out, getPerspectiveTransform(from, to), Size(std::max(1, (int) w), std::max(1, (int) h)));
    return toBitmap(env, out);
}

// A contrast-boosted copy: each colour channel v becomes 1.9 v - 80 (clipped), alpha opaque.
extern "C" JNIEXPORT jobject JNICALL
Java_com_scanlibrary_ScanActivity_getMagicColorBitmap(JNIEnv *env, jclass, jobject bitmap) {
    Mat src = toMat(env, bitmap), bgr, out;
    cvtColor(src, bgr, COLOR_BGRA2BGR);
    bgr.convertTo(bgr, -1, 1.9, -80);
    cvtColor(bgr, out, COLOR_BGR2BGRA);
    return toBitmap(env, out);
}

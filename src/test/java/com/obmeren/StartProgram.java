/*
 * Runs the whole app once under Robolectric and reports what a user would see. installBilling
 * makes a bind to the billing action resolve and connect to a fresh PlayBillingService. start then
 * launches MainActivity and idles the main looper so posted work finishes. It measures and lays
 * out the window at the display size, walks the view tree with printTexts and draws the same
 * window into a bitmap. The layout step gives the window the display's size before it is read and
 * drawn.
 */
package com.obmeren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;
import com.obmeren.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program: MainActivity with the app's manifest, application and resources, on
 * Robolectric as the host. It does only the host's part: grants storage and camera, installs the
 * Play billing stand-in, hands -Dview_path=IMAGE as view_flag/view_path when given, lets the
 * loopers run, prints the texts on screen and writes target/home.png. Not a test (its name
 * matches no surefire pattern): run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    /** The host's Google Play billing service: the stand-in, which answers unpaid. */
    public static PlayBillingService installBilling() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(PlayBillingService.BIND_ACTION).setPackage(PlayBillingService.PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PlayBillingService.PACKAGE;
        info.serviceInfo.name = PlayBillingService.class.getName();
        // Both registrations are needed. The resolve info lets package manager queries for the
        // bind intent find the service, and the next call makes a bind to that intent connect to
        // this instance.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        PlayBillingService service = new PlayBillingService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PlayBillingService.PACKAGE, PlayBillingService.class.getName()), service);
        return service;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        installBilling();
        Intent intent = new Intent(app, MainActivity.class);
        String viewPath = System.getProperty("view_path");
        // An empty property counts as absent, so the activity then starts without the view extras.
        if (viewPath != null && !viewPath.isEmpty()) {
            intent.putExtra("view_flag", true).putExtra("view_path", viewPath);
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the tasks posted during setup so their results are on screen before the window is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        // A second idle lets work posted by the measure and layout pass settle before texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("On screen:");
        printTexts(decor);
        // Only peeks, so the intent stays queued; null means the activity started no other screen.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("Asked the host to start: " + next.getComponent().getClassName() + " " + next.getExtras());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File(System.getProperty("user.dir"), "target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to " + png);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped whole; empty texts are skipped too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

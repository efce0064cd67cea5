/*
 * Each activity is built with setup() and the main looper drained, and shoot draws the window's
 * decor view into a bitmap saved as a numbered PNG. start loops until a MainActivity is showing or
 * 30 s of real time pass. Each round it idles the looper, sleeps so background threads progress,
 * and opens the next started activity, tearing down the old one only if it is finishing. Once
 * MainActivity is reached, any permission it asked for is granted and reported back as granted
 * before a final screenshot.
 */
package com.ixbevia.faceshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app as its launcher does: resolves the manifest's MAIN/LAUNCHER activity, starts it,
 * runs the main looper and follows each activity it opens until MainActivity shows, and saves a
 * screenshot of every screen reached under target/start/. Not part of the test run (the name
 * does not match surefire's includes); run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi") // a common phone screen
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File out = new File("target/start");
    /**
     * Incremented before each file is written, so screenshots are named 1-, 2-, ... in the order
     * the screens were reached.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        // The resolved launcher's class is set on the intent so open can load it from the
        // component name.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        out.mkdirs();
        System.out.println("launcher: " + launcher.activityInfo.name);
        System.out.println("storage bucket (-Dfaceshot.storage.dir): " + System.getProperty("faceshot.storage.dir"));

        ActivityController<? extends Activity> screen = open(intent);
        shoot(screen.get());
        // The deadline is real time, since the loop sleeps 20 ms per round as well as advancing
        // the looper.
        long end = System.currentTimeMillis() + 30000;
        while (!(screen.get() instanceof MainActivity)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(screen.get() + " opened nothing");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20); // work on background threads (the database copy)
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) continue;
            // A screen that has finished is paused, stopped and destroyed before the next one is
            // built; one that has not finished is left as it is.
            if (screen.get().isFinishing()) screen.pause().stop().destroy();
            screen = open(next);
            // MainActivity's screenshot waits until after the permission step.
            if (!(screen.get() instanceof MainActivity)) shoot(screen.get());
        }
        Activity main = screen.get();
        // The user's part: allow the storage permission the system dialog asks for.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        if (ask != null) {
            System.out.println("granted: " + Arrays.toString(ask.requestedPermissions));
            shadowOf(app).grantPermissions(ask.requestedPermissions);
            // Every requested permission is reported as granted in the same order as requested.
            int[] granted = new int[ask.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shoot(main);
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private void shoot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it matches the screen set by the
        // qualifiers.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File png = new File(out, ++shots + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream o = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}

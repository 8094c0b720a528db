package com.welvenex.muslimradio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: plays Android's part for the app under Robolectric. It starts the stand-ins, launches
 * the manifest's launcher activity with a MAIN/LAUNCHER intent, then every activity that the app
 * starts and every intent that it sends to NotificationService, until nothing is pending, and saves
 * a PNG of each screen that it reached under target/screens.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.setUp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo start = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Intent next = launcher.setClassName(start.activityInfo.packageName, start.activityInfo.name);
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int n = 1; next != null; n++, next = Host.nextActivity()) {
            Activity activity = Host.launch(next);
            Host.runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new android.graphics.Canvas(bitmap));
            File png = new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Reached " + activity.getClass().getSimpleName() + ": " + png);
        }
    }
}

/*
 * Drives the whole app start in Robolectric against the stub server on port 18089, following every
 * activity each screen starts until one starts none, then rendering that last screen to a PNG.
 * Native graphics mode and the xhdpi 360x640 dp qualifiers make the capture a real 720x1280 pixel
 * image. The stub server is stopped only when this run started it.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app in Robolectric from its LAUNCHER activity against the stub API
 * server, lets the splash delay pass, prints each screen it reaches and writes a PNG of the last one
 * to target/start.png. Not part of `mvn test`; run with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = null;
        try {
            // Any failure to start is taken as the port already being held by a running stub
            // server, which is then used instead.
            server = ApiServer.start(18089);
        } catch (Exception alreadyRunning) {
            System.out.println("Using the stub API server already on port 18089");
        }
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = launch(intent);
            // Advances the looper clock 3.6 s so the splash screen's delayed start of the next
            // activity comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
            Intent next;
            // Each call takes one queued intent from the current activity; the loop ends on the
            // first activity that starts nothing.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                activity = launch(next);
                // Tutorial waits for Done before moving on, so pressing it here lets the loop
                // continue.
                if (activity instanceof Tutorial) {
                    // the user reads the one slide and presses Done
                    ((Tutorial) activity).onDonePressed();
                }
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            if (server != null) server.stop();
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        // The class comes from the intent's component, so only explicit intents can be followed; a
        // non-Activity class makes asSubclass throw.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Gives work the new activity posted during setup 500 ms of looper time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("Reached " + activity.getClass().getSimpleName());
        return activity;
    }
}

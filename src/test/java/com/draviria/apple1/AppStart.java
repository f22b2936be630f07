/*
 * Drives the app from launch to its last opened screen in one JUnit method. It resolves the
 * launcher intent and builds each activity through its full lifecycle, following every activity
 * the top one started until none is pending. It then renders the decor view into a PNG and walks
 * the visible view tree, printing every non-empty text. Native graphics mode makes the drawing
 * produce real pixels.
 */
package com.draviria.apple1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as the host (not a test: run it with mvn -q test -Dtest=AppStart).
 * Robolectric creates the application from the manifest (TestRemoteApplication gives the bound
 * services their binders); this launches the MAIN/LAUNCHER activity and each activity it starts in
 * turn, lets the main looper run, writes the screen to target/screen.png and prints the texts
 * shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = launch(launch);
        // Each launched activity becomes top, so a chain of activities starting one another is
        // followed to its end. The loop stops at the first activity that started nothing.
        for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; ) {
            top = launch(next);
        }
        View screen = top.getWindow().getDecorView();
        // After setup and idling, the decor view has its laid-out size. A zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // The relative path resolves against the working directory, and the target directory must
        // already exist there.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + top.getClass().getSimpleName() + " (" + png.getPath() + ")");
        printTexts(screen);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The intent must name a component. For an implicit intent getComponent returns null and
        // this throws.
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(activity, intent).setup().get();
        // Idling runs what the lifecycle callbacks posted, which can include starting the next
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree, since isShown also checks ancestors.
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

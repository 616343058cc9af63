/*
 * Not a check but a one-off run. It starts StubServer, builds MainActivity and lets main-looper
 * work settle for about two seconds. It then prints each visible, non-empty text in the view tree
 * and writes the decor view out as a PNG.
 */
package com.velvonix.app;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvonix.app.activity.MainActivity;
import com.velvonix.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: brings up the stub server, launches MainActivity in Robolectric, prints what the
 * screen shows and draws it into target/screens/start.png. Run with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A hundred rounds of idling the main looper with a 20 ms sleep give work finishing off
        // the main thread time to post back. No condition is awaited, so anything slower is simply
        // missing from the output.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn into target/screens/start.png");
    }

    /**
     * Walks the tree depth first and returns at any view that is not VISIBLE, so children of
     * hidden or gone groups are never printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

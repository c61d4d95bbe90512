/*
 * Drives one full session the way a user would and saves a PNG of the screen after each stage. It
 * starts the harness with the device type taken from the deviceType system property, then connects
 * through the title-bar toggle and the search dialog. It waits for the connect-OK toast and opens
 * the volume page. Shots are written in order 1 to 4, so a wait that throws ends the run before
 * the later files exist.
 */
package com.caltetor.nosio_application;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zcm.zcm_application.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.dialog.DeviceSearchDialog;

/**
 * The start: runs the app under Robolectric as Android would (BTService bound, the stand-in head
 * unit paired and switched on), connects through the app's own title-bar toggle and search
 * dialog, and writes PNG screenshots of what the activity shows to target/screens/.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws IOException {
        // Integer.getInteger reads a JVM system property, so passing -DdeviceType=165 on the
        // command line switches the device type; without it, 2 is used.
        AppHarness h = AppHarness.start(Integer.getInteger("deviceType", 2), true);
        shoot(h.activity.getWindow().getDecorView(), "1-start");

        h.clickConnectToggle();
        h.waitUntil(() -> h.isShowing(DeviceSearchDialog.class), 5000);
        // The search dialog has its own window, so its decor view is drawn instead of the
        // activity's.
        shoot(h.findFragment(DeviceSearchDialog.class).getDialog().getWindow().getDecorView(), "2-search");

        h.chooseDevice(h.headUnit.getAddress());
        // Success is judged only by the latest toast matching dev_connect_ok, allowing 10 s, twice
        // the time given to the search dialog.
        h.waitUntil(() -> h.activity.getString(R.string.dev_connect_ok).equals(h.latestToast()), 10000);
        h.idle();
        shoot(h.activity.getWindow().getDecorView(), "3-connected");

        h.activity.findViewById(R.id.btn_page_vol).performClick();
        h.idle();
        shoot(h.activity.getWindow().getDecorView(), "4-volume");
        h.stop();
    }

    private static void shoot(View view, String name) throws IOException {
        // Lay the window out again first, as the next frame would.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        // Math.max(1, ...) keeps createBitmap from getting a zero width or height, which it
        // rejects, if the view has no size yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, which is fine here; the stream
        // below throws IOException if the folder is still missing.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File(dir, name + ".png").getAbsolutePath());
    }
}

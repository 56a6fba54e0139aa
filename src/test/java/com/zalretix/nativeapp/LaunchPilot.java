package com.zalretix.nativeapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts PilotActivity in Robolectric, its host here (README's start command; left out of the
 * normal test run): lets the main looper run for -Dpilot.seconds (default 3), prints the texts on
 * screen and writes a PNG of the window to target/pilot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchPilot {
    @Test
    public void launch() throws Exception {
        PilotActivity activity = Screen.start();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("pilot.seconds", 3);
        while (System.currentTimeMillis() < end) {
            Screen.idle();
            Thread.sleep(50);
        }
        System.out.println("---- PilotActivity on screen ----\n" + Screen.text() + "---------------------------------");
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/pilot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }
}

/*
 * Launches the app as the launcher would and lets it run, then draws the whole window into a
 * bitmap and saves it as a PNG showing the first screen.
 */
package com.brilano.filtercamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.FileOutputStream;
import java.io.IOException;

/** The start (not a test): launches MainActivity as the launcher does and writes target/screen.png. */
public class Start extends AppTest {
    @Test
    public void start() throws IOException {
        launch(launcherIntent());
        idle(2000);
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("MainActivity started: its screen is in target/screen.png");
    }
}

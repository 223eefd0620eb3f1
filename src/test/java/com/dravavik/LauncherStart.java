/*
 * Opens LauncherActivity at the size of a phone screen, clicks the page named by the "page" system
 * property, prints every visible text and saves the drawn screen as a PNG. Nothing is asserted:
 * the output is for a person to read.
 */
package com.dravavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: LauncherActivity under Robolectric at a phone's size, with the engine
 * stand-in bundled; prints what the screen shows and saves it as target/launcher.png. Run by the
 * README's start command (its name is not one surefire runs by itself).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LauncherStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Points the app's native library folder at the JVM's library path, so libraries the app
        // loads by that folder are found when run on the desktop.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        String page = System.getProperty("page", "Game");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (Button b : GameActivityTest.find(launcher.getWindow().getDecorView(), Button.class))
            if (b.getText().toString().equals(page)) b.performClick();
        // Running the main looper's pending work lets the page the click opened finish laying out
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = launcher.getWindow().getDecorView();
        for (TextView t : GameActivityTest.find(screen, TextView.class)) {
            // CompoundButton is checked first because a checkbox is also a Button and would
            // otherwise print as "[button]".
            String kind = t instanceof CompoundButton ? "[" + (((CompoundButton) t).isChecked() ? "x" : " ") + "] "
                    : t instanceof Button ? "[button] " : "";
            if (!t.getText().toString().isEmpty()) System.out.println(kind + t.getText());
        }
        // The bitmap takes the decor view's laid-out size; the path is relative to the working
        // directory.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as " + png.getAbsolutePath());
    }
}

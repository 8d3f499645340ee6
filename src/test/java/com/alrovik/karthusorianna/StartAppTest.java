/*
 * Runs the launch path under Robolectric with native graphics. It builds the splash activity and
 * follows the intent it started into MainActivity. It then checks the pad count and the two-page
 * pager, draws the window's decor view into a bitmap and writes it out as a PNG screenshot.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alrovik.karthusorianna.activitys.MainActivity;
import com.alrovik.karthusorianna.activitys.SplashActivity;
import com.alrovik.karthusorianna.recorder.PadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: the launcher loads the pads and opens MainActivity; also the README's start command (screenshot). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherLoadsPadsAndOpensMainActivity() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity takes the intent the splash started during setup. It is passed to
        // buildActivity below, so MainActivity starts with the same intent and extras.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash fills the PadManager singleton, which TestApp clears before each test, so
        // this size counts the pads of this launch alone.
        assertEquals(48, PadManager.getInstance().getPads().size());

        // visible() attaches the window, so views get laid out and isShown can return true.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        System.out.println("Showing: " + main.getClass().getSimpleName());
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(main.findViewById(R.id.bass0).isShown());

        View root = main.getWindow().getDecorView();
        // The decor view has a size only after visible() laid it out; a width or height of zero
        // here would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative, so the file goes under the directory the tests run from. The
        // target directory must already exist or the stream constructor throws
        // FileNotFoundException.
        File png = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}

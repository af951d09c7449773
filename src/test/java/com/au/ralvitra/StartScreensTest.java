/*
 * Launches the phone's Progress and the watch's MainActivityWear under Robolectric native graphics
 * and checks a few views each shows at start. Each screen is also saved as a PNG in
 * target/screenshots: the window's decor view is laid out at a fixed size and drawn into a bitmap.
 */
package com.au.ralvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts each program's launcher as the README's start commands do, and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensTest {

  static File screenshot(Activity activity, String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    // Measuring and laying out at exactly 480 by 800 gives the view the size of the bitmap it
    // draws into, so the image does not depend on the emulated display.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory; its parent folders are created before
    // writing.
    File out = new File("target/screenshots", name + ".png");
    out.getParentFile().mkdirs();
    try (FileOutputStream os = new FileOutputStream(out)) {
      // PNG is lossless, so the quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    System.out.println("Screenshot of " + activity.getClass().getSimpleName() + " saved to " + out.getAbsolutePath());
    return out;
  }

  @Test
  public void phoneStartsWithButtonsAndBars() throws Exception {
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    ActivityButton clockOut = p.findViewById(R.id.clockout);
    // Before any clock-in, the clock-out button shows the clock-in label for the generic activity.
    assertEquals(p.getString(R.string.clock_in_topic, p.getString(R.string.generic_activity)), clockOut.getText());
    assertEquals("n-Office work", ((ActivityButton) p.findViewById(R.id.button1)).getText());
    assertEquals(View.VISIBLE, p.findViewById(R.id.p_year).getVisibility());
    assertTrue(screenshot(p, "progress").length() > 0);
  }

  @Test
  public void watchStartsWithBalances() throws Exception {
    MainActivityWear w = Robolectric.buildActivity(MainActivityWear.class).setup().get();
    String day = ((TextView) w.findViewById(R.id.day)).getText().toString();
    // With nothing recorded, the day balance reads as formatted zero time.
    assertEquals(OvertimeFormatter.formatTime(0), day);
    assertTrue(screenshot(w, "watch").length() > 0);
  }
}

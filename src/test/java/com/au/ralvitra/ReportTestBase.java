/*
 * Shared Robolectric fixture for tests that export, print or serve reports. Before each test it
 * makes AsyncTask work run inline and sets up an export folder and a print folder, and it
 * publishes the print folder's path through the print.dir system property. Helpers write the
 * settings preferences, record entries through TaskDatabase at times relative to the current
 * month, start Progress and read view text. waitFor drives the main looper until a condition
 * holds. printed uses it to pick up the single file in the print folder, and pdf extracts each
 * page's text from a file with PDFBox.
 */
package com.au.ralvitra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.au.ralvitra.db.TaskDatabase;

import java.io.File;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Set-up shared by the report, backup and server tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReportTestBase {
  File dir;
  File printDir;

  @Before
  public void folders() {
    // Running AsyncTask work on the calling thread lets background jobs finish within the
    // triggering call, so assertions can follow at once.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "export");
    dir.mkdirs();
    // The print folder sits beside export under the app's files directory and is not created here,
    // so printDir.list() stays null until something writes into it.
    printDir = new File(dir.getParentFile(), "print");
    System.setProperty("print.dir", printDir.getPath());
  }

  static SharedPreferences settings() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
  }

  void toSdCard(String target) {
    // Commit writes synchronously, so an activity started next already sees SD_CARD for this
    // target and the export folder as the location.
    settings().edit().putString(target, "SD_CARD").putString("export_location", dir.getPath()).commit();
  }

  /** hour o'clock on a day of the month monthShift months from this one. */
  static long at(int monthShift, int day, int hour) {
    Calendar c = Calendar.getInstance();
    // Calendar is lenient, so a shift past either end of the year rolls the year: monthShift -1 in
    // January gives December of the previous year.
    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + monthShift, day, hour, 0, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  static void record(String tag, long start, int minutes) {
    // minutes is widened to long before the multiply, so 90 becomes 5400000 ms with no int
    // overflow.
    new TaskDatabase(RuntimeEnvironment.getApplication()).addTime(tag, start, minutes * 60000L);
  }

  /** 3:00 on two days of this month, 0:45 on the last. */
  static void recordDays() {
    record("n-Office work", at(0, 1, 9), 90);
    record("Meeting", at(0, 1, 13), 30);
    record("n-Office work", at(0, 2, 9), 60);
    record("Old", at(-1, 15, 9), 45);
  }

  static Progress progress() {
    return Robolectric.buildActivity(Progress.class).setup().get();
  }

  static void menu(Activity a, int id) {
    a.onOptionsItemSelected(new RoboMenuItem(id));
  }

  static String text(Activity a, int view) {
    return ((TextView) a.findViewById(view)).getText().toString();
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 1000 rounds of idling the main looper, sleeping 10 ms after every round but the
    // first, so about ten seconds pass before the final assertion fails.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(i == 0 ? 0 : 10);
    }
    assertTrue(done.getAsBoolean());
  }

  File printed() throws InterruptedException {
    waitFor(() -> printDir.list() != null && printDir.list().length == 1);
    // Indexing is safe only because the wait above requires exactly one file.
    return printDir.listFiles()[0];
  }

  /** The text of each page. */
  static String[] pdf(File file) throws Exception {
    try (PDDocument d = Loader.loadPDF(file)) {
      String[] pages = new String[d.getNumberOfPages()];
      PDFTextStripper s = new PDFTextStripper();
      // PDFTextStripper page numbers start at 1, so page i is stored in slot i-1, each trimmed on
      // its own.
      for (int i = 1; i <= pages.length; i++) {
        s.setStartPage(i);
        s.setEndPage(i);
        pages[i - 1] = s.getText(d).trim();
      }
      return pages;
    }
  }

  static String pdfText(File file) throws Exception {
    return String.join("\n", pdf(file));
  }
}

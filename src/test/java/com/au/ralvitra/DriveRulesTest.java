/*
 * Tests two rules the Drive upload service keeps: the backup folder's title is a string resource
 * followed by the current year, and an uploaded file's MIME type follows its extension. Each case
 * builds an upload intent with upload, runs it through DriveJobsTest's play helper, and checks the
 * result with that class's saved, yearFolder and mimeType helpers.
 */
package com.au.ralvitra;

import static com.au.ralvitra.DriveJobsTest.app;
import static com.au.ralvitra.DriveJobsTest.mimeType;
import static com.au.ralvitra.DriveJobsTest.play;
import static com.au.ralvitra.DriveJobsTest.saved;
import static com.au.ralvitra.DriveJobsTest.write;
import static com.au.ralvitra.DriveJobsTest.yearFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the Drive jobs rest on: the year folder's title and the MIME type by extension. */
@RunWith(RobolectricTestRunner.class)
public class DriveRulesTest {

  /**
   * The path travels in the "data" extra; a null path gives an intent with no file to upload.
   */
  static Intent upload(String path) {
    return new Intent(app(), GoogleDrive.class).putExtra("data", path);
  }

  @Test
  public void yearFolderTitleIsNameAndCurrentYear() {
    String name = app().getString(R.string.overtime_control) + " ";
    // The year is read both before and after the call, so a run that crosses New Year passes with
    // either year in the title.
    int before = Calendar.getInstance().get(Calendar.YEAR);
    String title = play(upload(null)).getBackupTitle();
    int after = Calendar.getInstance().get(Calendar.YEAR);
    assertTrue(title, title.equals(name + before) || title.equals(name + after));
  }

  @Test
  public void mimeTypeFollowsExtension() throws Exception {
    DriveJobsTest.installPlayServices();
    // Expected types by extension: .html gives text/html and .gz gives application/gzip, while
    // .pdf falls back to application/octet-stream.
    String[][] cases = { { "2024.May+.html", "text/html" }, { "backup_24.05.01_10.00.bin.gz", "application/gzip" },
        { "2024_May.pdf", "application/octet-stream" } };
    for (String[] c : cases) {
      File local = new File(app().getFilesDir(), c[0]);
      write(local, "report");
      // Only after saved completes the save screen does the copy appear in the year folder under
      // its local name.
      saved(play(upload(local.getPath())));
      assertEquals(c[0], c[1], mimeType(new File(yearFolder(), c[0])));
    }
    // Without a file to upload nothing is offered to the save screen.
    assertNull(shadowOf(play(upload(null))).getLastIntentSenderRequest());
  }
}

/*
 * Runs the Drive backup, restore and report export as a user starts them from Progress's menu,
 * then builds GoogleDrive from the intent each menu item started. Drive content is checked as
 * files under files/drive, in a year folder named from the overtime_control string and the current
 * year. Tests seed that tree directly before a restore and read it back after an upload. setUp
 * installs a Play services package, and the failure tests take away the network or that package.
 */
package com.au.ralvitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Drive jobs as a user runs them from Progress's menu (and MonthSummary's export). */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
  static final long HOUR = 3600000L;
  static final long T0 = 1700000000000L; // a fixed instant for stored entries

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Only a package name is set, which is enough for the package to count as installed.
   */
  static void installPlayServices() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.gms";
    shadowOf(app().getPackageManager()).installPackage(info);
  }

  static void target(String key) {
    // Points the export setting named by key at GOOGLE_DRIVE.
    app().getSharedPreferences("settings", 0).edit().putString(key, "GOOGLE_DRIVE").commit();
  }

  static File yearFolder() {
    // Worked example: in 2024 the folder is files/drive/<overtime_control text> 2024.
    return new File(new File(app().getFilesDir(), "drive"),
        app().getString(R.string.overtime_control) + " " + Calendar.getInstance().get(Calendar.YEAR));
  }

  static Intent started(Activity a, int menuItem) {
    a.onOptionsItemSelected(new RoboMenuItem(menuItem));
    // Takes the activity the menu item started for a result; if none was started this is null and
    // .intent throws.
    return shadowOf(a).getNextStartedActivityForResult().intent;
  }

  /** GoogleDrive built with the intent it was started with, run until it waits on Drive. */
  static GoogleDrive play(Intent intent) {
    GoogleDrive d = Robolectric.buildActivity(GoogleDrive.class, intent).setup().get();
    // Idles the main looper, so GoogleDrive runs until it waits for a Drive screen.
    shadowOf(Looper.getMainLooper()).idle();
    return d;
  }

  /** Drive's save screen returns OK. */
  static void saved(GoogleDrive d) {
    // Answers the latest IntentSender request with its own request code and RESULT_OK.
    shadowOf(d).callOnActivityResult(shadowOf(d).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  static void write(File f, String s) throws Exception {
    // Parent folders are made first, so a nested Drive path can be seeded in one call.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
  }

  static byte[] bytes(File f) throws Exception {
    return Files.readAllBytes(f.toPath());
  }

  static String mimeType(File driveFile) throws Exception {
    File root = new File(app().getFilesDir(), "drive");
    Properties types = new Properties();
    // The MIME types sit beside the drive folder, in files/drive.types.
    try (InputStream in = new FileInputStream(root.getPath() + ".types")) {
      types.load(in);
    }
    // The key is the path relative to the drive root, such as the year folder name, a slash and
    // the file name.
    return types.getProperty(root.toPath().relativize(driveFile.toPath()).toString());
  }

  static boolean logged(String status) {
    // A message must match in full under the overtime.drive tag.
    return ShadowLog.getLogsForTag("overtime.drive").stream().anyMatch(l -> l.msg.equals(status));
  }

  @Before
  public void setUp() {
    installPlayServices();
  }

  @Test
  public void backupUploadsIntoYearFolderReplacingSameName() throws Exception {
    target("export_target_backups");
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    p.getTimeline().addTime("Alpha", T0, HOUR);
    Intent intent = started(p, R.id.backup);
    // The data extra holds the local backup's path; the upload must keep the same file name.
    File local = new File(intent.getStringExtra("data"));
    File uploaded = new File(yearFolder(), local.getName());
    // A file with the same name already exists and must be replaced, while the other two files
    // stay as they are.
    write(uploaded, "older version");
    write(new File(yearFolder(), "backup_00.01.01_00.00.bin.gz"), "another backup");
    write(new File(yearFolder(), "notes.txt"), "not a backup");

    GoogleDrive d = play(intent);
    assertEquals(d.getString(R.string.uploading), text(d, R.id.command));
    assertEquals(local.getName(), text(d, R.id.uploading));
    // The activity keeps running until the save screen answers.
    assertFalse(d.isFinishing());
    saved(d);

    assertTrue(d.isFinishing());
    assertTrue(logged("Overriding the previous version of " + local.getName()));
    assertArrayEquals(bytes(local), bytes(uploaded));
    assertEquals("another backup", new String(bytes(new File(yearFolder(), "backup_00.01.01_00.00.bin.gz")), StandardCharsets.UTF_8));
    // 3 files: the replaced backup, the other backup and notes.txt, with no second copy added.
    assertEquals(3, yearFolder().list().length);
  }

  @Test
  public void backupWhereTheYearFolderCannotBeCreatedSaysSo() throws Exception {
    target("export_target_backups");
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    write(new File(app().getFilesDir(), "drive"), "a file, so Drive can make no folder"); // Drive fails
    GoogleDrive d = play(started(p, R.id.backup));
    assertEquals("Cannot create folder " + yearFolder().getName(), text(d, R.id.gdnote));
    // The error comes before any save screen is requested.
    assertNull(shadowOf(d).getLastIntentSenderRequest());
  }

  @Test
  public void restoreAppliesBackupSortingLast() throws Exception {
    target("export_target_backups");
    ActivityController<Progress> pc = Robolectric.buildActivity(Progress.class).setup();
    Progress p = pc.get();
    File tmp = new File(app().getCacheDir(), "b");
    yearFolder().mkdirs();
    p.getTimeline().addTime("Old", T0, HOUR);
    // Two backups with different contents: 24.01.01 holds one hour of Old, and 24.12.31 holds two
    // hours of Alpha plus drive_mark.
    p.getTimeline().backup(tmp).renameTo(new File(yearFolder(), "backup_24.01.01_10.00.bin.gz"));
    p.getTimeline().clearStorage();
    p.getTimeline().addTime("Alpha", T0, 2 * HOUR);
    app().getSharedPreferences("settings", 0).edit().putString("drive_mark", "restored").commit();
    File latest = new File(yearFolder(), "backup_24.12.31_09.00.bin.gz");
    p.getTimeline().backup(tmp).renameTo(latest);
    write(new File(yearFolder(), "notes.txt"), "not a backup");
    p.getTimeline().clearStorage();
    // Storage and drive_mark are cleared, so whatever is present afterwards comes from the
    // restore.
    app().getSharedPreferences("settings", 0).edit().remove("drive_mark").commit();

    Intent intent = started(p, R.id.restore);
    GoogleDrive d = play(intent);
    assertTrue(d.isFinishing());
    // 3000 is the result code for a backup downloaded and ready to apply.
    assertEquals(3000, shadowOf(d).getResultCode());
    assertEquals(d.getString(R.string.applying_backup), text(d, R.id.gdnote));
    // The download logs bytes done over total, so a finished download logs its file length on both
    // sides.
    assertTrue(logged(latest.length() + " / " + latest.length())); // the download's progress
    // The chosen backup is downloaded to files/db_download.bin.
    assertArrayEquals(bytes(latest), bytes(new File(app().getFilesDir(), "db_download.bin")));

    // AsyncTasks now run inline, so applying the backup ends within the next idle.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // The result is delivered while Progress is paused and then resumed, as when it returns from
    // another activity.
    pc.pause();
    shadowOf(p).receiveResult(intent, 3000, null);
    pc.resume();
    shadowOf(Looper.getMainLooper()).idle();
    // Alpha's 2 hours show that the latest backup was applied; Old at 0 shows that the older one
    // was not.
    assertEquals(2 * HOUR, p.getTimeline().getTagTotal("Alpha"));
    assertEquals(0, p.getTimeline().getTagTotal("Old"));
    assertEquals("restored", app().getSharedPreferences("settings", 0).getString("drive_mark", null));
  }

  @Test
  public void restoreWithoutFolderOrBackupRestoresNothing() throws Exception {
    target("export_target_backups");
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    String lastYear = app().getString(R.string.overtime_control) + " " + (Calendar.getInstance().get(Calendar.YEAR) - 1);
    // A backup exists only in last year's folder, so this year's folder is missing.
    write(new File(new File(app().getFilesDir(), "drive"), lastYear + "/backup_24.01.01_10.00.bin.gz"), "last year's");
    GoogleDrive d = play(started(p, R.id.restore));
    assertEquals("Sorry, the backup seems never applied or maybe manually deleted.", text(d, R.id.gdnote));

    // This year's folder now exists but holds no backup_ file.
    write(new File(yearFolder(), "notes.txt"), "not a backup");
    d = play(started(p, R.id.restore));
    assertEquals("No backup", text(d, R.id.command));
    assertFalse(d.isFinishing());
    // Nothing was downloaded when no backup was found.
    assertFalse(new File(app().getFilesDir(), "db_download.bin").exists());
  }

  @Test
  public void reportExportsFromProgressAndMonthSummary() throws Exception {
    target("export_target");
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    // The entry starts 1000 ms ago and lasts 500 ms, so it falls within the report's range.
    p.getTimeline().addTime("Alpha", System.currentTimeMillis() - 1000, 500);
    Intent intent = started(p, R.id.report);
    File report = new File(intent.getStringExtra("data"));
    GoogleDrive d = play(intent);
    saved(d);
    assertTrue(d.isFinishing());
    assertArrayEquals(bytes(report), bytes(new File(yearFolder(), report.getName())));

    // The overview item opens MonthSummary, whose own export goes to the same year folder.
    MonthSummary m = Robolectric.buildActivity(MonthSummary.class, started(p, R.id.overview)).setup().get();
    intent = started(m, R.id.export_month);
    File month = new File(intent.getStringExtra("data"));
    saved(play(intent));
    assertArrayEquals(bytes(month), bytes(new File(yearFolder(), month.getName())));
    // The report and the month export are 2 files.
    assertEquals(2, yearFolder().list().length);

    app().getSharedPreferences("settings", 0).edit().putBoolean("report_pdf", true).commit();
    // A folder sits where the PDF would be written, so with report_pdf set no file can be made; no
    // activity starts and the no-file toast shows.
    new File(report.getPath().replace(".html", ".pdf")).mkdirs(); // no PDF can be written there
    p.onOptionsItemSelected(new RoboMenuItem(R.id.report));
    assertNull(shadowOf(p).getNextStartedActivityForResult());
    assertEquals(app().getString(R.string.no_file_available), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void noNetworkCallsNothingAndFailedConnectionShowsDialog() throws Exception {
    target("export_target_backups");
    Progress p = Robolectric.buildActivity(Progress.class).setup().get();
    ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    // The network is saved first, so it can be put back before the second case.
    NetworkInfo network = cm.getActiveNetworkInfo();
    shadowOf(cm).setActiveNetworkInfo(null);
    GoogleDrive d = play(started(p, R.id.backup));
    assertEquals(d.getString(R.string.NO_NETWORK), text(d, R.id.command));
    assertEquals(d.getString(R.string.need_internet_for_Google_drive), text(d, R.id.gdnote));
    assertNull(shadowOf(d).getLastIntentSenderRequest());
    // No Drive call was made, so not even the drive folder exists.
    assertFalse(new File(app().getFilesDir(), "drive").exists());

    shadowOf(cm).setActiveNetworkInfo(network);
    // With the Play services package removed, the connection fails and a dialog shows.
    shadowOf(app().getPackageManager()).removePackage("com.google.android.gms");
    d = play(started(p, R.id.backup));
    assertEquals(d.getString(R.string.connection_failed), text(d, R.id.command));
    assertEquals(d.getString(R.string.google_drive_unreachable), text(d, R.id.gdnote));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertFalse(new File(app().getFilesDir(), "drive").exists());
  }
}

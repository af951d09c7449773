/*
 * Runs backup and restore end to end through Timeline, the backup list screen and the Android
 * backup agent, using helpers from ReportTestBase such as recordDays, record, settings, progress
 * and waitFor. Each test first calls recordDays, whose entries add up to RECORDED. A restore that
 * works must bring the database total back to exactly RECORDED, which drops any entry recorded
 * after the backup. A refused restore keeps that later entry, so the total stays above RECORDED.
 * Settings, offsets and colours travel in the same backup file and are checked after a wipe.
 */
package com.au.ralvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;

import com.au.ralvitra.db.TaskDatabase;
import com.au.ralvitra.db.Timeline;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6 (backup manager), job 7 (Android backup agent) and the backup file round trip. */
public class BackupTest extends ReportTestBase {
  /**
   * The total, in ms, that recordDays leaves behind: 225 minutes × 60000 ms = 13,500,000 ms.
   */
  static final long RECORDED = 225 * 60000L;

  /**
   * Opens a new TaskDatabase on the test application on each call, so no handle is held across a
   * reset or a restore.
   */
  static TaskDatabase db() {
    return new TaskDatabase(RuntimeEnvironment.getApplication());
  }

  /**
   * Sums from 0 to Long.MAX_VALUE, so every entry counts whatever its date.
   */
  static long total() {
    return db().getTotalBetween(0, Long.MAX_VALUE);
  }

  /**
   * Selects the row at position, presses the given button and confirms the AlertDialog it opens
   * with its positive button. The looper is then idled so the queued work ends before the caller
   * asserts. If the button opened no dialog, getLatestAlertDialog would return an older dialog or
   * null.
   */
  static void choose(ListView list, int position, BackupsActivity b, int button) {
    list.performItemClick(null, position, list.getItemIdAtPosition(position));
    b.findViewById(button).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void backupManagerListsMakesDeletesAndAppliesBackups() throws Exception {
    recordDays();
    toSdCard("export_target_backups");
    settings().edit().putBoolean("report_pdf", true).commit();
    File made = new Timeline(RuntimeEnvironment.getApplication()).backup(dir);
    // Three copies of one real backup: a dated .bin.gz, an undated .bin.gz, and a .txt that must
    // stay out of the list.
    for (String name : new String[] {"backup_24.01.02_10.30.bin.gz", "backup_copy.bin.gz", "backup_24.01.03_10.30.txt"}) {
      Files.copy(made.toPath(), new File(dir, name).toPath());
    }
    assertTrue(made.renameTo(new File(dir, "backup_24.01.05_08.00.bin.gz")));
    // An empty file with a dated name; the list holds only 3 rows, so this one and the .txt are
    // both left out.
    assertTrue(new File(dir, "backup_24.01.04_10.30.bin.gz").createNewFile());
    Progress p = progress();
    menu(p, R.id.backup_manager);
    // The screen is started for a result, and this same intent is later handed back to Progress
    // through receiveResult.
    Intent started = shadowOf(p).getNextStartedActivityForResult().intent;
    BackupsActivity b = Robolectric.buildActivity(BackupsActivity.class, started).setup().get();
    ListView list = b.findViewById(android.R.id.list);
    // The row count is polled with waitFor rather than read once, because the list is filled after
    // setup returns.
    waitFor(() -> list.getCount() == 3);
    // By the date in the name, oldest first; a name without a date shows as it is.
    String shown = "";
    for (int i = 0; i < 3; i++) {
      shown += ((BackupsActivity.BackupItem) list.getItemAtPosition(i)).displayDate + ";";
    }
    // Worked example: backup_24.01.02_10.30.bin.gz is shown as 2024.01.02 10:30, and the undated
    // name sorts first.
    assertEquals("backup_copy.bin.gz;2024.01.02 10:30;2024.01.05 08:00;", shown);
    b.findViewById(R.id.apply).performClick();
    assertEquals("Select the backup first", ShadowToast.getTextOfLatestToast());
    // A fresh backup is written, so the list grows from 3 to 4 rows.
    b.findViewById(R.id.backup_now).performClick();
    waitFor(() -> list.getCount() == 4);

    // Row 1 is the 24.01.02 backup, the first dated one; deleting it brings the list back to 3.
    choose(list, 1, b, R.id.delete);
    assertEquals(3, list.getCount());
    assertFalse(new File(dir, "backup_24.01.02_10.30.bin.gz").exists());
    // The toast count is taken first, so exactly one more toast shows that Apply refused again for
    // want of a selection.
    int toasts = ShadowToast.shownToastCount();
    b.findViewById(R.id.apply).performClick(); // the deleted row's selection does not pass to the next one
    assertEquals(toasts + 1, ShadowToast.shownToastCount());

    // A 10-minute entry made after the backup; a restore that works removes it and the total
    // returns to RECORDED.
    record("Later", at(0, 3, 9), 10);
    settings().edit().putBoolean("report_pdf", false).commit();
    // Row 1 is now the 24.01.05 file, which holds the report_pdf=true settings.
    choose(list, 1, b, R.id.apply);
    // 10000 is the result code the list screen returns; Progress receives it with the result
    // intent and applies that backup.
    assertEquals(10000, shadowOf(b).getResultCode());
    shadowOf(p).receiveResult(started, 10000, shadowOf(b).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(RECORDED, total());
    assertTrue(settings().getBoolean("report_pdf", false));

    // A file not named backup_*.bin.gz is refused.
    record("Later", at(0, 3, 9), 10);
    // The restore_from extra names the file to restore, here the .txt copy.
    shadowOf(p).receiveResult(started, 10000, new Intent().putExtra("restore_from", dir + "/backup_24.01.03_10.30.txt"));
    shadowOf(Looper.getMainLooper()).idle();
    // 13,500,000 + 600,000 = 14,100,000 ms: the 10-minute entry was kept, so nothing was restored.
    assertEquals(RECORDED + 600000, total());
  }

  @Test
  public void backupFileKeepsTasksOffsetsColoursAndSettings() throws Exception {
    recordDays();
    // The offset and colours are set before the backup, so the assertions after the wipe show that
    // they came back from the file.
    db().setOffset("Meeting", 5000);
    db().setColor("Meeting", 100);
    db().setColor("First", 0);
    db().setColor("Old", 200);
    // One value of each preference type (long, int, String, boolean, String set), so each type
    // must survive the round trip.
    settings().edit().putLong("l", 7).putInt("i", 3).putString("s", "x").putBoolean("b", true)
        .putStringSet("set", Set.of("p", "q")).commit();
    File file = new Timeline(RuntimeEnvironment.getApplication()).backup(dir);
    // Both the database and the settings are wiped, so every value read afterwards comes from the
    // backup file.
    db().resetDatabase();
    settings().edit().clear().commit();
    new Timeline(RuntimeEnvironment.getApplication()).restoreBackup(file);
    assertEquals(RECORDED, total());
    // A colour is kept as one byte, and only a byte that is not negative is written; no end marker is stored.
    assertEquals(Arrays.asList(30 * 60000L, 5000L, 100, 0, -1, 0L), Arrays.asList(db().getTotalForTagSince("Meeting", 0),
        db().getOffset("Meeting"), db().getColor("Meeting"), db().getColor("First"), db().getColor("Old"), db().getOffset("")));
    db().setClockOut("Old", at(-1, 15, 10)); // the last restored entry is still the last one
    assertEquals(60 * 60000L, db().getTotalForTagSince("Old", 0));
    // Map.of compares the boxed values, so 7L must come back as a Long and 3 as an Integer, not as
    // any other number type.
    assertEquals(Map.of("l", 7L, "i", 3, "s", "x", "b", true, "set", Set.of("p", "q")), settings().getAll());
  }

  @Test
  public void aTruncatedDownloadFallsBackToTheNextOlderBackup() throws Exception {
    recordDays();
    // The backup's bytes are read once, so one copy can be cut in half and the other kept whole.
    byte[] made = Files.readAllBytes(new Timeline(RuntimeEnvironment.getApplication()).backup(dir).toPath());
    // db_download.bin gets only the first half, like a download cut off early; db_download.bin.1
    // gets the full file.
    Files.write(new File(dir, "db_download.bin").toPath(), Arrays.copyOf(made, made.length / 2));
    Files.write(new File(dir, "db_download.bin.1").toPath(), made);
    // restoreFromHistory returns the file it restored from: the .1 file, since the half-length
    // file cannot be restored.
    assertEquals(new File(dir, "db_download.bin.1"),
        new Timeline(RuntimeEnvironment.getApplication()).restoreFromHistory(dir, "db_download.bin"));
    assertEquals(RECORDED, total());
  }

  @Test
  public void savedSettingsSnapshotOnceADayAndTheAgentBacksUpAndRestores() throws Exception {
    recordDays();
    Progress p = progress();
    // The settings snapshot the app writes is the file named db in its files directory.
    File snapshot = new File(p.getFilesDir(), "db");
    BackupManager manager = new BackupManager(p);
    // Once Progress has started, the snapshot exists and dataChanged has been reported once.
    assertTrue(snapshot.length() > 0 && shadowOf(manager).getDataChangedCount() == 1);
    p.findViewById(R.id.button1).performClick();
    // A second action on the same day does not report a change again.
    assertEquals(1, shadowOf(manager).getDataChangedCount());
    // last_backup is set 25 hours back (25 × 3,600,000 = 90,000,000 ms), so the next clock-out is
    // due for a new snapshot and the count becomes 2.
    p.getSharedPreferences("backups", 0).edit().putLong("last_backup", System.currentTimeMillis() - 25 * 3600000L).commit();
    p.findViewById(R.id.clockout).performClick();
    assertEquals(2, shadowOf(manager).getDataChangedCount());

    // The transport's part: onBackup, then onRestore of what the helper sent on a wiped device.
    OnTimeBackupAgent agent = Robolectric.buildBackupAgent(OnTimeBackupAgent.class).create().get();
    // This 10-minute entry is made before onBackup, so the restored total must be RECORDED +
    // 600000.
    record("Later", at(0, 3, 9), 10);
    // With the old snapshot deleted, the bytes read next can only have been written by onBackup.
    assertTrue(snapshot.delete());
    // The same state descriptor serves onBackup and onRestore, and it is closed only after both.
    ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(dir, "state"),
        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
    byte[] sent = Files.readAllBytes(snapshot.toPath());
    db().resetDatabase();
    // The snapshot bytes are handed back under the key db:db with version 1, after the database
    // was reset.
    agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("db:db", sent)).build(), 1, state);
    state.close();
    assertEquals(RECORDED + 600000, total());
  }
}

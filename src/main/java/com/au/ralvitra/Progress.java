/*
 * Main screen of a time tracker: it drives one shared Timeline through clock-in and clock-out, tag
 * buttons and a missed-time picker, and shows totals on four ProgressComponent bars plus a status
 * line. State lives in the "settings" SharedPreferences. saveSettings writes the timeline, the
 * button texts and the watch data, and reloadSettings reads them back and re-syncs the button
 * checks and the clock button. A Handler re-posts refreshTask to redraw the status line every
 * refreshIntervalMs until onPause removes it. Backups, exports and restores run as AsyncTasks
 * behind a non-cancelable dialog, or go through GoogleDrive and BackupsActivity, whose result
 * codes onActivityResult handles.
 */
package com.au.ralvitra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.au.ralvitra.db.Timeline;
import com.au.ralvitra.misc.Empty;
import com.au.ralvitra.wear.WatchConnector;
import com.au.ralvitra.wear.WearController;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@SuppressLint("SimpleDateFormat")
public class Progress extends Activity {
  /**
   * Bound to R.id.onTag in onCreate; it receives the status line, the pause text, the watch
   * warnings and the move messages.
   */
  TextView statusText;
  TextView tagLineText;

  /**
   * All four bars get the same Timeline in onCreate. updateProgressBars feeds them totals and
   * balances, and a tap on any of them calls refreshWatch.
   */
  ProgressComponent todayProgress;
  ProgressComponent weekProgress;
  ProgressComponent monthProgress;
  ProgressComponent yearProgress;

  /**
   * Created in onCreate on the UI thread; refreshTask is posted to it.
   */
  Handler handler;
  /**
   * View id of a button picked for moving (result code 2002), or -1 for none. Clock actions,
   * opening the time picker and a finished swap all reset it to -1.
   */
  int selectedButtonId = -1;
  /**
   * Bound to R.id.clockout. A tap toggles the clock state, and its background and text show which
   * action a tap will take.
   */
  ActivityButton clockOutButton;
  /**
   * Last touch point inside the buttons area, relative to that view. The touch listener stores it
   * and the long-click listener reads it to find the spot that was pressed.
   */
  float touchX;
  float touchY;
  /**
   * Scratch calendar used by updateTagLine to turn a negative balance into a clock time of day;
   * used only on the UI thread.
   */
  Calendar calendar = Calendar.getInstance();
  SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
  /**
   * Cached tag-to-color list built by buildColorMap. Any code that changes button texts or
   * visibility sets it to null, so the next call rebuilds it.
   */
  protected CheckedEntryList colorMap;
  private View specView;
  private Timeline timeline;
  /**
   * Last string passed to restoreButtonTexts, so reloading an unchanged "tasks" preference does
   * not rewrite the buttons.
   */
  private transient String lastButtonTexts;
  protected WearController watchManager;
  /**
   * Time in ms when the watch was last seen connected. It is stored as WATCH_LAST_SEEN in both the
   * preferences and the instance state. The default of 0 puts the elapsed time far past the 4-day
   * window, so no watch warning shows.
   */
  private long watchLastSeen;
  /**
   * When true, onWatchStateChanged ignores every status report.
   */
  private boolean doNotUseWatch;
  /**
   * Restore task built in onActivityResult for result 3000 and executed by the next onResume,
   * which then clears it, since an AsyncTask can run only once.
   */
  private AsyncTask<Object, Object, File> pendingRestoreTask;
  /**
   * 1000 ms when seconds are shown and 20000 ms otherwise; loadSettings sets it.
   */
  protected long refreshIntervalMs = 1000;

  /**
   * Redraws the status line and posts itself again, so each direct run() starts a repeating chain.
   * onResume and the end of a Drive restore start one, and onPause or the start of a Drive restore
   * removes every pending post.
   */
  Runnable refreshTask = new Runnable() {
    public void run() {
      updateOnTagTextSafely();

      // Set / reset repeating task
      if (timeline.isActive()) {
        handler.postDelayed(refreshTask, refreshIntervalMs);
      } else {
        handler.postDelayed(refreshTask, refreshIntervalMs);
      }
    }
  };
  /**
   * Builds a 24-hour TimePickerDialog for the given listener, starting at 0:00; the caller sets
   * the real time with updateTime.
   */
  Converter<TimePickerDialog,OnTimeSetListener> dialogFactory = new Converter<TimePickerDialog,OnTimeSetListener>() {

    @Override
    public TimePickerDialog convert(OnTimeSetListener listener) {
      return new TimePickerDialog(Progress.this, listener, 0, 0, true); }};

  /**
   * Export directory from the "export_location" preference, or the app's private files directory
   * when that preference is not set.
   */
  private String getExportLocation() {
    SharedPreferences extSettings = getSharedPreferences("settings", MODE_PRIVATE);
    if (extSettings != null) {
      return extSettings.getString("export_location", getFilesDir().getAbsolutePath());
    } else
      return getFilesDir().getAbsolutePath();
  }

  /**
   * Asks before wiping every entry. Confirming clocks out, clears storage and sets the timeline's
   * start of time to today's midnight, then saves and reloads so the views match the empty
   * timeline.
   */
  private void confirmReset() {
    new AlertDialog.Builder(Progress.this)
      .setMessage(R.string.delete_all_entries_)
    .setPositiveButton(R.string.no_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).setNegativeButton(R.string.yes_delete_entries, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Today's midnight: at 14:37:12.500, zeroing milliseconds, seconds, minutes and hours
        // gives 00:00:00.000 on the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND,  0);
        calendar.set(Calendar.SECOND,  0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        Progress.this.timeline.clockOut();
        Progress.this.timeline.clearStorage();

        // commit() writes synchronously, so the new start of time is stored before saveSettings
        // and reloadSettings run.
        Progress.this.getSharedPreferences("settings", MODE_PRIVATE).edit()
            .putLong("timeline.startOfTime", calendar.getTimeInMillis())
            .commit();
        Progress.this.saveSettings();
        reloadSettings();
        Progress.this.updateOnTagTextSafely();
        Progress.this.updateProgressBars();
      }
    }).show();
  }

  /**
   * Creates the watch controller, attaches this activity and restores its state from the bundle,
   * which is null on a fresh start. It runs at the end of onCreate, so watchManager is set before
   * onResume and reloadSettings use it.
   */
  private void initWatchManager(Bundle bundleOrNull) {
    watchManager = WatchConnector.create(this);
    watchManager.attach(this);

    watchManager.restoreState(bundleOrNull);
  }

  /**
   * Sets a menu item's icon and title from the export target stored under key: upload icon and the
   * google title for Drive, save icon and the sd title for the SD card, print icon and the printer
   * title for printing. Any other target leaves the item as it is.
   */
  private void applyExportMenuItem(MenuItem reportItem, int google, int sd, int printer, String key) {
    switch (readExportTarget(key)) {
    case GOOGLE_DRIVE:
      reportItem.setIcon(android.R.drawable.ic_menu_upload);
      reportItem.setTitle(google);
      break;
    case SD_CARD:
      reportItem.setIcon(android.R.drawable.ic_menu_save);
      reportItem.setTitle(sd);
      break;
    case PRINT:
      reportItem.setIcon(R.drawable.print);
      reportItem.setTitle(printer);
      break;
    default:
      break;
    }
  }

  /**
   * Restores the given backup file on a worker thread behind a modal dialog, then reloads settings
   * and redraws. An IOException yields null, so the toast reports that no file is available.
   */
  private void restoreBackupFile(final File restoreFrom) {
    AsyncTask<File, Void, File> restoreTask = new AsyncTask<File, Void, File>() {
      AlertDialog progressDialog;

      protected File restoreInBackground(File... params) {
        try {
          Progress.this.timeline.restoreBackup(params[0]);
        } catch (IOException e) {
          // A backup that cannot be read to its end shows as no file
          return null;
        }
        return params[0];
      }

      protected void onRestoreFinished(File file) {
        progressDialog.dismiss();
        reloadSettings();
        showExportedFile(file, Progress.this);
        Progress.this.updateOnTagTextSafely();
        Progress.this.updateProgressBars();

        super.onPostExecute(file);
      }

      // doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
      // thread. The dialog therefore shows before the restore and is dismissed after it.
      @Override
      protected File doInBackground(File... params) {
        return restoreInBackground(params);
      }

      @Override
      protected void onPostExecute(File result) {
        onRestoreFinished(result);
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = Progress.this.showProgressDialog(getString(R.string.restoring_backup_please_wait));
      };

    };
    restoreTask.execute(restoreFrom);
  }

  /**
   * With null, shows a "no file" toast. Otherwise it toasts the absolute path, asks the media
   * scanner to index the file and logs the scan result.
   */
  public static void showExportedFile(File exportedFile, Activity context) {
    if (exportedFile == null) {
      Toast.makeText(context, R.string.no_file_available, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(context, context.getString(R.string.file_saved_to) + exportedFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
      MediaScannerConnection.scanFile(context, new String[] { exportedFile.toString() }, null,
          new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
              Log.i("overtime.main", "Scanned " + path + ":");
              Log.i("overtime.main", "-> uri=" + uri);
            }
          });
      // The false owner-only flag grants read access to every user, not just the owner.
      exportedFile.setReadable(true, false);
    }
  }

  /**
   * Checks the non-special button whose text equals the active tag and unchecks the others. With a
   * null tag, only buttons that have text get unchecked.
   */
  private void updateButtonStates(String active) {
    for (ActivityButton b : ActivityButton.buttons.values()) {
      if (!b.isSpecialButton()) {
        if (active == null) {
          if (b.getText() != null) {
            b.setButtonChecked(false);
          }
        } else
          b.setButtonChecked(active.equals(b.getText()));
      }
    }
  }

  /**
   * Builds the status line. An active tag shows its total, plus the logged part when some time is
   * still in progress. With no tag, the pause text shows only when off for more than one minute
   * and less than the daily target; otherwise it returns and leaves the text as it was. It then
   * redraws the bars and appends text based on the year balance.
   */
  private void updateTagLine(String activeTag) {
    String line = null;

    if (activeTag != null) {
      String name = activeTag;
      if (name.length() > 8) // Don't cut such short names
      {
        // Example: "Project review" becomes "Project", while a long name with no space stays
        // whole.
        int space = name.indexOf(' ');
        if (space > 0)
          name = name.substring(0, space);
      }

      long tagTotal = this.timeline.getTagTotal(activeTag);
      long sinceInProgress = this.timeline.getTagTime(activeTag);
      // A positive time since the entry started adds the logged part as total minus that time: a
      // total of 3,600,000 ms with 600,000 ms in progress shows 3,600,000 and 3,000,000 ms.
      if (sinceInProgress <= 0)
        line = String.format(getString(R.string.time_on_tag), name, Timeline.formatWithSeconds(tagTotal));
      else
        line = String.format(getString(R.string.time_on_tag_unlogged), name, Timeline.formatWithSeconds(tagTotal), Timeline.formatWithSeconds(tagTotal - sinceInProgress));
    } else {
      // Example with an 8-hour target: 5 minutes off (300,000 ms) shows the pause line. Both 30
      // seconds off and 9 hours off return early.
      long sinceTagOff = this.timeline.getSinceClockOut();
      if ((sinceTagOff > 60 * 1000)  && (sinceTagOff < this.timeline.getDailyTarget()))
        statusText.setText(line = getString(R.string.pause) + Timeline.formatWithSeconds(sinceTagOff));
      else
        return;
    }

    // updateProgressBars redraws all four bars and returns the year balance, which picks the
    // suffix below.
    long balance = updateProgressBars();
    // A balance of 11 hours or more adds nothing. A balance from 0 up to 11 hours appends the
    // yearly overtime text. A negative balance computes the day's end time.
    if (balance < TimeUnit.HOURS.toMillis(11)) {
      if (balance < 0) {
        // Subtracting a negative balance adds the missing time: a balance of -7,200,000 ms at
        // 15:00 gives 17:00.
        calendar.setTimeInMillis(System.currentTimeMillis() - balance);
        if (calendar.get(Calendar.HOUR_OF_DAY) > timeline.getHistoryDays())
          line += "." + getString(R.string.day_ends) + timeFormat.format(calendar.getTime());
      } else
        line += ". " + getString(R.string.yearly_overtime);
    }

    statusText.setText(line);

  }

  /**
   * The string holds one ';'-terminated entry per non-special button, in ActivityButton.buttons
   * iteration order. That order must match serializeButtonTexts. "null" restores a null text.
   * Any other text also shows its button.
   * Buttons beyond the stored count keep their text. An unchanged string is skipped. Example:
   * "Work;null;Mail;" splits into three entries, because String.split drops the trailing empty
   * one.
   */
  private void restoreButtonTexts(String tasks) {
    if (!tasks.equals(lastButtonTexts)) {
      String[] t = tasks.split(";");
      int i = 0;
      for (ActivityButton b : ActivityButton.buttons.values()) {
        if (!b.isSpecialButton()) {
          if (i < t.length) {
            String txt = t[i++];
            if ("null".equals(txt))
              txt = null;
            else
              b.setVisibility(View.VISIBLE);
            b.setText(txt);
          }
        }
      }
      lastButtonTexts = tasks;
      // New texts change which tags map to which colors, so the cache is dropped.
      colorMap = null;
    }
  }

  /**
   * Produces the string restoreButtonTexts reads. Each non-special button, in buttons order,
   * appends its text if visible or "null" if hidden, then ";". Visible "Work", hidden, visible
   * "Mail" gives "Work;null;Mail;". A visible button with null text also writes "null", because
   * StringBuilder.append appends null as "null".
   */
  public static String serializeButtonTexts() {
    StringBuilder sb = new StringBuilder(512);
    for (ActivityButton b : ActivityButton.buttons.values()) {
      if (!b.isSpecialButton()) {
        if (b.getVisibility() == View.VISIBLE)
          sb.append(b.getText());
        else
          sb.append("null");
        sb.append(";");
      }
    }
    return sb.toString();
  }

  /**
   * One listener serves all four bars; a tap reconnects the watch.
   */
  private void setupProgressClicks() {
    OnClickListener r = new OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshWatch();
      }
    };
    this.todayProgress.setOnClickListener(r);
    this.weekProgress.setOnClickListener(r);
    this.monthProgress.setOnClickListener(r);
    this.yearProgress.setOnClickListener(r);
  }

  /**
   * A missing "set_hours" marks a cold start. It stores 42 hours per week, now as the start of
   * time and the timeline's daily target, then calls saveSettings. It is called from onCreate and
   * onResume and does nothing once "set_hours" exists.
   */
  private void initDefaultsIfNeeded() {
    SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
    long setHours = settings.getLong("set_hours", -1);

    if (setHours == -1)
    {
      Log.i("overtime.main","Cold start, setting default values for shared preferences");

      long now = System.currentTimeMillis();
      // 42 hours is 151,200,000 ms. It is set on the timeline first, so the daily target stored
      // below reflects the new weekly hours.
      this.timeline.setHoursPerWeek(TimeUnit.HOURS.toMillis(42));
      Editor edit = settings.edit();
      edit.putLong("set_hours", TimeUnit.HOURS.toMillis(42));
      edit.putLong("timeline.startOfTime", now);
      edit.putLong("timeline.msTodo", this.timeline.getDailyTarget());
      edit.putLong("timeline.startOfTime", now);
      edit.commit();

      saveSettings();
      refreshIntervalMs = 1000;
    }

  }

  /**
   * Clock-in look: every button is unchecked, special ones included. The clock button names the
   * active or previous tag, or the generic activity name when there is none.
   */
  private void showClockInState() {
    for (ActivityButton b : ActivityButton.buttons.values()) {
      b.setButtonChecked(false);
    }
    clockOutButton.setBackgroundResource(R.drawable.oops_button);
    clockOutButton.setText(getString(R.string.clock_in_topic, this.timeline.getActiveOrPrevious() == null ? getText(R.string.generic_activity) : this.timeline.getActiveOrPrevious()));

  }

  /**
   * Does nothing while no watch controller exists.
   */
  private void refreshWatch() {
    if (watchManager != null)
      watchManager.reconnect();
  }

  /**
   * Clock-out look: active background and the clock-out text followed by the active or previous
   * tag.
   */
  private void showClockOutState() {
    clockOutButton.setBackgroundResource(R.drawable.clockout_button_active);
    clockOutButton.setText(getString(R.string.clockout_) + this.timeline.getActiveOrPrevious());
  }

  /**
   * Backs the Revert button of the missed-time picker: it reverses the last adjustment, saves, and
   * redraws through onTimelineChanged.
   */
  private void revertMissedEntry() {
    this.timeline.reverse();
    saveSettings();

    onTimelineChanged();
  }

  /**
   * BackupsActivity picks a file; its result code 10000 carries the path in "restore_from".
   */
  private void openBackupManager() {
    startActivityForResult(new Intent(this, BackupsActivity.class), 0);
  }

  private void openDriveBackupManager() {
  }

  /**
   * Restores the latest backup found in the export location on a worker thread. An IOException
   * yields null and the "no file" toast.
   */
  @Deprecated
  private void restoreFromSdCard() {
    new AsyncTask<Object, Void, File>() {

      AlertDialog progressDialog;

      protected File runInBackground(Object... params) {
        try {
          return Progress.this.timeline.restoreLatestBackup(new File(getExportLocation()));
        } catch (IOException e) {
          return null;
        }
      }

      protected void onRestoreFinished(File file) {
        progressDialog.dismiss();
        reloadSettings();
        showExportedFile(file, Progress.this);

        Progress.this.updateOnTagTextSafely();
        Progress.this.updateProgressBars();

        super.onPostExecute(file);
      }

      @Override
      protected File doInBackground(Object... params) {
        return runInBackground(params);
      }

      @Override
      protected void onPostExecute(File result) {
        onRestoreFinished(result);
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = Progress.this.showProgressDialog(getString(R.string.restoring_backup_please_wait));
      };

    }.execute(null, null, null);

  }

  /**
   * Writes a backup into the export location on a worker thread behind a dialog, then toasts the
   * resulting file, or the "no file" message for null.
   */
  private void backupToSdCard() {
    new AsyncTask<Object, Void, File>() {

      AlertDialog progressDialog;

      protected File runInBackground(Object... params) {
        return Progress.this.timeline.backup(new File(getExportLocation()));
      }

      protected void onBackupFinished(File file) {
        progressDialog.dismiss();
        showExportedFile(file, Progress.this);
        super.onPostExecute(file);
      }

      @Override
      protected File doInBackground(Object... params) {
        return runInBackground(params);
      }

      @Override
      protected void onPostExecute(File result) {
        onBackupFinished(result);
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = Progress.this.showProgressDialog(getString(R.string.making_backup_please_wait));
      };

    }.execute(null, null, null);

  }

  /**
   * Runs on the UI thread: it creates the export directory, exports, and makes the file readable
   * by all users. A null export shows the "no file" toast, and an IOException is only logged.
   */
  private void exportToSdCard() {
    try {
      File path = new File(getExportLocation());
      path.mkdirs();
      File ex = this.timeline.export(path);
      if (ex != null)
        ex.setReadable(true, false);

      showExportedFile(ex, Progress.this);
    } catch (IOException e) {
      Log.e("overtime.main", "Export failed", e);
    }

  }

  /**
   * Starts a Drive download of the remote "backup_" into db_download.bin, which onActivityResult
   * code 3000 restores. The old file is deleted first because code 3000 restores any file that
   * exists, is readable and is not empty, so a leftover would be restored again.
   */
  private void restoreFromDrive() {
    OnTimeBackupAgent.recordBackupTime(this);

    final File downloadFile = new File(getFilesDir(), "db_download.bin");
    downloadFile.delete();

    if (downloadFile.exists()) {
      Log.e("overtime.main", downloadFile.getAbsolutePath() + " still exists after deletion");
    }
    Intent driveIntent = new Intent(this, GoogleDrive.class);
    driveIntent.putExtra("data", downloadFile.getAbsolutePath());
    driveIntent.putExtra("command", "download");
    driveIntent.putExtra("remote_title", "backup_");
    startActivityForResult(driveIntent, 5);
  }

  /**
   * Writes a backup into the private files directory, toasts its path and uploads it through
   * GoogleDrive with the "upload" command. Any exception, including one from a null backup file,
   * is only logged.
   */
  private void backupToDrive() {
    try {
      File ex = this.timeline.backup(getFilesDir());

      Intent driveIntent = new Intent(this, GoogleDrive.class);
      driveIntent.putExtra("data", ex.getAbsolutePath());
      driveIntent.putExtra("command", "upload");

      showExportedFile(ex, Progress.this);
      startActivityForResult(driveIntent, 4);
    } catch (Exception e) {
      Log.e("overtime.main", "Cloud backup failed", e);
    }

  }

  /**
   * Exports into the private files directory and hands the file to GoogleDrive. A null export only
   * shows the "no file" toast. Unlike backupToDrive, no "command" extra is set.
   */
  private void exportToDrive() {
    try {
      File ex = this.timeline.export(getFilesDir());
      if (ex != null)
        ex.setReadable(true, false);
      else {
        // Nothing to upload
        showExportedFile(ex, Progress.this);
        return;
      }

      Intent driveIntent = new Intent(this, GoogleDrive.class);
      driveIntent.putExtra("data", ex.getAbsolutePath());

      showExportedFile(ex, Progress.this);
      startActivityForResult(driveIntent, 4);
    } catch (IOException e) {
      Log.e("overtime.main", "Export failed", e);
    }
  }

  /**
   * Commits the active entry; when a tag was committed, the status line is rebuilt for it.
   */
  private void resetLog() {
    String tagOff = this.timeline.commitActive();
    if (tagOff != null)
      updateTagLine(tagOff);
  }

  /**
   * Full reload: preferences into the timeline, watch confirmations and flags, button texts,
   * button checks for the active tag, then the on-tag line and clock button. It dereferences
   * watchManager, so it must run after initWatchManager.
   */
  protected void reloadSettings() {
    loadSettings();

    SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);

    watchManager.loadConfirmations(settings.getStringSet("states", null));

    this.timeline.load(settings);
    watchLastSeen = settings.getLong("WATCH_LAST_SEEN", 0);
    doNotUseWatch = settings.getBoolean("do_not_use_watch", false);

    // Serialized button text assignment
    String tasks = settings.getString("tasks", null);
    if (tasks != null) {
      restoreButtonTexts(tasks);
    }

    // Button checks change only when a tag is active; with none, the checks stay as they were.
    String tag = this.timeline.getActiveTag();
    if (tag != null) {
      for (ActivityButton b : ActivityButton.buttons.values()) {
        if (tag.equals(b.getText())) {
          b.setButtonChecked(true);
        } else {
          b.setButtonChecked(false);
        }
      }
    }

    updateOnTagVisibility();
    if (this.timeline.isActive()) {
      showClockOutState();
    } else {
      showClockInState();
    }

  }

  /**
   * Warnings show only if the watch was seen within 96 hours, which is 345,600,000 ms. Last seen 2
   * days ago gives 172,800,000 ms and shows the warning; 5 days does not. CONNECTED updates the
   * in-memory time, which saveSettings persists.
   */
  public void onWatchStateChanged(WearController.WatchStatus status) {
    if (!doNotUseWatch) {
      long l = System.currentTimeMillis() - watchLastSeen;
      Log.i("overtime.main", "Watch state " + status + " watch last seen " + l);
      switch (status) {
      case BLUETOOTH_OFF:
        // Less than 96*60*60*1000ms == 4 days
        if (l < 96 * 60 * 60 * 1000)
          statusText.setText(R.string.bluetooth_off);
        break;
      case WATCH_OFF:
        if (l < 96 * 60 * 60 * 1000)
          statusText.setText(R.string.watch_disconnected);
        break;
      case CONNECTED:
        watchLastSeen = System.currentTimeMillis();
      }
    }
  }

  /**
   * Clears any move selection, starts the tag in the timeline, rebuilds the status line, shows the
   * on-tag line and the clock-out state, then saves.
   */
  public void clockIn(String tag) {
    selectedButtonId = -1;
    this.timeline.clockIn(tag);
    updateTagLine(tag);
    updateOnTagVisibility();
    showClockOutState();
    saveSettings();
  }

  public void renameTopic(String oldName, String topic) {
    timeline.renameActive(oldName, topic);
  }

  /**
   * If a button is picked for moving, swaps texts between it and the clicked button, clears the
   * selection, shows "moved" and returns true. With no selection it returns false and changes
   * nothing.
   */
  public boolean swapWithSelectedButton(ActivityButton clickedButton) {
    if (selectedButtonId < 0) {
      return false;
    } else {
      ActivityButton lastClicked = (ActivityButton) findViewById(selectedButtonId);
      String oldText = lastClicked.getText();
      lastClicked.setText(clickedButton.getText());
      clickedButton.setText(oldText);
      selectedButtonId = -1;
      statusText.setText(R.string.moved);
      return true;
    }
  }

  /**
   * Starts the activity with request code 0, passing the active tag and its start while clocked
   * in. It always returns true, so the menu item counts as handled.
   */
  protected boolean startActivityWithTimeline(Class<? extends Activity> activityClass) {
    Intent i = new Intent(this, activityClass);
    if (timeline.isActive()) {
      i.putExtra("activeSince", this.timeline.getSince());
      i.putExtra("active", this.timeline.getActiveTag());
    }
    startActivityForResult(i, 0);
    Log.i("overtime.main", activityClass.getSimpleName() + " activity started");
    return true;
  }

  /**
   * Non-cancelable, so the back key cannot dismiss it while a task runs; each caller dismisses it
   * when its task finishes.
   */
  protected AlertDialog showProgressDialog(String title) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setCancelable(false);
    AlertDialog dialog = builder.create();
    dialog.show();
    return dialog;
  }

  /**
   * Stores the timeline, button texts, watch confirmations (an empty set without a controller) and
   * the last-seen time. apply() writes asynchronously, and the backup agent is then asked to back
   * up if its copy is stale.
   */
  protected void saveSettings() {
    SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
    Editor edit = sp.edit();
    this.timeline.save(edit);

    edit.putString("tasks", Progress.serializeButtonTexts());

    if (watchManager != null) {
      edit.putStringSet("states", watchManager.getConfirmations());
    } else {
      edit.putStringSet("states", new HashSet<String>());
    }
    edit.putLong("WATCH_LAST_SEEN", watchLastSeen);
    edit.apply();

    OnTimeBackupAgent.backupIfStale(this);
  }

  protected SettingsActivity.ExportTarget readExportTarget(String key) {
    SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
    // Enum.valueOf throws IllegalArgumentException for a stored name that matches no ExportTarget;
    // an absent key falls back to SettingsActivity.defaultTarget.
    return SettingsActivity.ExportTarget.valueOf(sp.getString(key, SettingsActivity.defaultTarget.name()));
  }

  /**
   * When active, clocks out, shows the clock-in state and saves. Otherwise it clocks in for the
   * previous tag, or the generic activity name if there was none. The bars are redrawn in both
   * cases.
   */
  public void toggleClockState() {
    selectedButtonId = -1;
    if (this.timeline.isActive()) {
      this.timeline.clockOut();
      updateOnTagVisibility();
      showClockInState();
      saveSettings();
    } else {
      String tag = this.timeline.getActiveOrPrevious();
      clockIn(tag == null ? getResources().getText(R.string.generic_activity).toString() : tag);
    }
    updateProgressBars();
  }

  /**
   * Saves first, then reloads the preference-backed options, rebuilds the status line and button
   * checks for the active tag, and sets the clock button to match.
   */
  public void onTimelineChanged() {
    Log.i("overtime.main", "Timeline on " + this.timeline.isActive() + " on active " + this.timeline.getActiveTag());

    saveSettings();
    updateOnTagVisibility();
    loadSettings();

    updateTagLine(this.timeline.getActiveTag());
    updateButtonStates(this.timeline.getActiveTag());
    if (this.timeline.isActive()) {
      showClockOutState();
    } else {
      showClockInState();
    }
  }

  protected void updateOnTagVisibility() {
    boolean on = this.timeline.isActive();
    // INVISIBLE hides the on-tag line but keeps its layout space; the watch is reconnected after
    // each change.
    findViewById(R.id.onTagLine).setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    refreshWatch();
  }

  /**
   * Needs to be invoked from the UI thread.
   *
   */
  long updateProgressBars() {
    todayProgress.setTotal(this.timeline.getTodayTotal());
    weekProgress.setTotal(this.timeline.getWeekTotal());
    monthProgress.setTotal(this.timeline.getMonthTotal());
    yearProgress.setTotal(this.timeline.getYearTotal());

    long dayBalance = this.timeline.getWorkedToday();
    long weekBalance = this.timeline.getWorkedThisWeek();
    long monthBalance = this.timeline.getWorkedThisMonth();
    long yearBalance = this.timeline.getWorkedThisYear();

    // The non-short-circuit | runs all four updateBalance calls even after one returns true. The
    // phone vibrates once if any returned true and the "vibrate" preference is on.
    if (todayProgress.updateBalance(dayBalance) | weekProgress.updateBalance(weekBalance) |
        monthProgress.updateBalance(monthBalance) | yearProgress.updateBalance(yearBalance)) {
      if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("vibrate", false)) {
        Vibrations.vibrate(this);
      }
    }

    // updateTagLine uses the year balance to choose its suffix.
    return yearBalance;
  }

  /**
   * May be invoked from any thread; the tag line is updated on the UI thread.
   */
  public void updateOnTagTextSafely() {
    // Compares against the main looper's thread, so the tag line is built directly on the UI
    // thread and posted from any other thread.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      updateTagLine(this.timeline.getActiveTag());
    } else {
      runOnUiThread(new Runnable() {

        @Override
        public void run() {
          updateTagLine(Progress.this.timeline.getActiveTag());
        }
      });
    }

  }

  /**
   * Pairs the text and color of each visible non-special button. The list is cached until
   * something sets colorMap to null.
   */
  public CheckedEntryList buildColorMap() {
    if (colorMap == null) {
      CheckedEntryList m = new CheckedEntryList();
      for (ActivityButton b : ActivityButton.buttons.values()) {
        if (!b.isSpecialButton()) {
          if (b.getVisibility() == View.VISIBLE)
            m.addEntry(b.getText(), b.getButtonColor());
        }
      }
      colorMap = m;
    }
    return colorMap;
  }

  protected void loadSettings() {
    SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
    // Weekly hours default to 42 h in ms when the preference is missing.
    this.timeline.setHoursPerWeek(settings.getLong("set_hours", TimeUnit.HOURS.toMillis(42)));
    boolean showSeconds = settings.getBoolean("show_seconds", true);
    this.timeline.setShowSeconds(showSeconds);
    // Showing seconds needs a 1-second refresh; without them, 20 seconds is enough.
    if (showSeconds)
      refreshIntervalMs = 1000;
    else
      refreshIntervalMs = 20000;
    this.timeline.setVibrate(settings.getBoolean("vibrate", false));
  }

  public Timeline getTimeline() {
    return timeline;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i("overtime.main", "Result " + resultCode + " for request " + requestCode);
    // Dispatches on resultCode: 0 refreshes a button, 1000 applies settings, 2001 renames, 2002
    // picks a button to move, 3000 restores a Drive download, and 10000 restores a chosen backup.
    // The watch is reconnected at the end unless 3000 finds no usable file and returns early.
    switch (resultCode) {

    case 0:
      if (data != null) {
        int buttonId = data.getIntExtra("buttonId", -1);
        ActivityButton b = (ActivityButton) findViewById(buttonId);
        if (b != null)
          b.refreshEnabled();
      }
      break;
    case 1000: // settings
      Log.i("overtime.main", "Set hours changed");
      loadSettings();
      saveSettings();
      updateOnTagTextSafely();
      break;

    case 2001: // Renamings
    {
      Log.i("overtime.main", "Button rename");
      // Codes 2001, 2002 and 10000 read extras without a null check, so those results must carry
      // an Intent.
      int buttonId = data.getIntExtra("buttonId", -1);
      String topic = data.getStringExtra("topic");
      ActivityButton b = (ActivityButton) findViewById(data.getIntExtra("buttonId", -1));
      Log.i("overtime.main", "Button " + b + " id " + buttonId + " topic " + topic);
      if (b != null) {
        // The reload runs before the old name is read and the new text is set, so reloaded texts
        // cannot overwrite the rename.
        reloadSettings();
        String oldName = b.getText();
        b.setText(topic);
        // A rename happens only when the button had a name that differs. An empty slot just
        // receives the text, and "cascade" also renames the tag through timeline.renameTag.
        boolean rename = oldName != null && !oldName.equals(topic);
        if (rename) {
          renameTopic(oldName, topic);
          if (data.getBooleanExtra("cascade", false)) {
            timeline.renameTag(oldName, topic);
          }
        }
        colorMap = null;
        this.saveSettings();
      }
    }
      break;
    case 2002: // Button selected for move
      // The next long tap on a free spot swaps this button there through selectButton.
      this.selectedButtonId = data.getIntExtra("buttonId", -1);
      statusText.setText(R.string.long_tap_on_the_free_place_to_move_the_button_there);
      colorMap = null;
      break;
    case 3000:
      // The file restoreFromDrive asked GoogleDrive to write; it must exist, be readable and be
      // non-empty.
      final File downloadFile = new File(getFilesDir(), "db_download.bin");
      if (downloadFile.exists() && downloadFile.canRead() && downloadFile.length() > 0) {
        Log.i("overtime.main", downloadFile.getAbsolutePath() + " present, size " + downloadFile.length());
        // Only built here; onResume, which follows this result, executes it.
        pendingRestoreTask = new AsyncTask<Object, Object, File>() {

          AlertDialog progressDialog;

          protected File runInBackground(Object... params) {
            Log.i("overtime.main", "Starting to restore");
            File ret = Progress.this.timeline.restoreFromHistory(downloadFile.getParentFile(), downloadFile.getName());
            Log.i("overtime.main", "Finished to restore");
            return ret;
          }

          protected void onRestoreFinished(File file) {
            progressDialog.dismiss();
            reloadSettings();
            showExportedFile(file, Progress.this);

            Progress.this.updateOnTagTextSafely();
            Progress.this.updateProgressBars();
            // Restarts the refresh chain that onPreExecute stopped.
            Progress.this.refreshTask.run();
            Progress.this.watchManager.onPause();

            super.onPostExecute(file);
          }

          @Override
          protected File doInBackground(Object... params) {
            return runInBackground(params);
          }

          @Override
          protected void onPostExecute(File result) {
            onRestoreFinished(result);
          }

          @Override
          protected void onPreExecute() {
            super.onPreExecute();
            // Refreshes the wake lock and stops the refresh chain before the restore begins.
            watchManager.refreshWakeLock();
            Progress.this.handler.removeCallbacks(refreshTask);
            progressDialog = Progress.this.showProgressDialog(getString(R.string.restoring_backup_please_wait));
          };

        };

      } else {
        Log.i("overtime.main", downloadFile.getAbsolutePath() + " does not exist, unreadable or zero size");
        return;
      }
      break;
    case 10000:
      {
        // Reloads storage, then restores from the path the backup manager returned.
        timeline.reloadStorage();
        File f = new File(data.getStringExtra("restore_from"));
        restoreBackupFile(f);
      }
      break;
    default:
      break;
    }
    this.refreshWatch();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i("overtime.main", "** Started initializing the app");
    Empty.noop();
    super.onCreate(savedInstanceState);

    timeline = new Timeline(this);
    setContentView(R.layout.main);

    initDefaultsIfNeeded();

    statusText = (TextView) findViewById(R.id.onTag);
    tagLineText = (TextView) findViewById(R.id.onTagLine);
    todayProgress = (ProgressComponent) findViewById(R.id.p_today);
    weekProgress = (ProgressComponent) findViewById(R.id.p_week);
    monthProgress = (ProgressComponent) findViewById(R.id.p_month);
    yearProgress = (ProgressComponent) findViewById(R.id.p_year);
    clockOutButton = (ActivityButton) findViewById(R.id.clockout);

    todayProgress.setTimeLine(timeline);
    weekProgress.setTimeLine(timeline);
    monthProgress.setTimeLine(timeline);
    yearProgress.setTimeLine(timeline);
    setupProgressClicks();
    handler = new Handler();

    // Shared by the picker listener and the spec click. Each click resets it to now, so the date
    // is today and onTimeSet replaces only the hour and minute.
    final Calendar c = Calendar.getInstance();
    OnTimeSetListener timeSetListener = new OnTimeSetListener() {

      // The listener is created once in onCreate and serves every dialog. A repeated callback of
      // the same dialog's picker with the same hour and minute is ignored; a new dialog's picker
      // is always taken.
      TimePicker lastPicker;
      int lastHour = -1;
      int lastMinute = -1;

      private void applyTime(long time) {

        Progress.this.timeline.adjustTime(time);
        refreshWatch();
        updateProgressBars();
        updateOnTagVisibility();
      }

      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Ignore repeated callbacks for the same time
        if (lastPicker != view || lastHour != hourOfDay || lastMinute != minute) {
          lastPicker = view;
          lastHour = hourOfDay;
          lastMinute = minute;
          c.set(Calendar.HOUR_OF_DAY, hourOfDay);
          c.set(Calendar.MINUTE, minute);
          final long time = c.getTimeInMillis();
          // A time later than now asks whether it meant yesterday: at 08:00, picking 23:30 gives
          // tonight, and "yesterday" subtracts 86,400,000 ms.
          if (time > System.currentTimeMillis()) {
            new AlertDialog.Builder(Progress.this)
              .setMessage(R.string.day_time_past_the_current_time_assume_yesterday_)
              .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).setPositiveButton(R.string.it_was_yesterday, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  applyTime(time - TimeUnit.DAYS.toMillis(1));
                }
              }).show();
          } else
            applyTime(time);
        }
      }
    };

    // Opens the missed-time picker at the current time, titled for a missed clock-in or clock-out;
    // a Revert button appears only when the timeline is reversible.
    specView = findViewById(R.id.spec);
    specView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View paramView) {
        selectedButtonId = -1;

        c.setTimeInMillis(System.currentTimeMillis());
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        TimePickerDialog d = dialogFactory.convert(timeSetListener);

        d.updateTime(hour, minute);
        if (Progress.this.timeline.isActive()) {
          d.setTitle(getString(R.string.missed_clockin) + Progress.this.timeline.getActiveTag());
        } else
          d.setTitle(getString(R.string.missed_clockout));
        if (Progress.this.timeline.isReversible())
          d.setButton(DialogInterface.BUTTON_NEUTRAL, "Revert", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              revertMissedEntry();
            }
          });
        d.show();
      }
    });

    // A long tap in the buttons area reveals a hidden button: the one under the last touch point
    // if any, otherwise the first hidden one in buttons order.
    findViewById(R.id.buttons).setOnLongClickListener(new OnLongClickListener() {

      int[] location = new int[2];

      // The hidden button is revealed. When a button was picked for moving (resultCode 2002), the
      // long-tapped spot swaps with it; otherwise it is long-clicked to edit it. Either way the
      // visible set changes, so colorMap is dropped.
      private void selectButton(ActivityButton b) {
        b.setVisibility(View.VISIBLE);
        if (selectedButtonId >= 0)
          swapWithSelectedButton(b);
        else {
          b.setVisibility(View.VISIBLE);
          b.performLongClick();
        }
        colorMap = null;
      }

      @Override
      public boolean onLongClick(View v) {
        int touchX = (int) Progress.this.touchX;
        int touchY = (int) Progress.this.touchY;

        Log.i("overtime.main", "Touch " + touchX + " " + touchY);

        // First: check all buttons that exist but are semi-invisible
        ActivityButton preclockin = (ActivityButton) findViewById(R.id.preclockin);
        // The preclockin button's window position serves as the origin for turning the stored
        // touch point into window coordinates.
        preclockin.getLocationInWindow(location);
        int absoluteX = location[0] + touchX;
        int absoluteY = location[1] + touchY;
        for (ActivityButton b : ActivityButton.buttons.values()) {
          if (b.getVisibility() == View.VISIBLE)
            continue;
          b.getLocationInWindow(location);
          // Strict bounds, so a touch exactly on a button's edge does not hit it.
          if (absoluteX > location[0] && absoluteX < location[0] + b.getWidth())
            if (absoluteY > location[1] && absoluteY < location[1] + b.getHeight()) {
              Log.i("overtime.main", "   Yes");
              selectButton(b);
              return true;
            }
        }

        // Otherwise take the first invisible button
        for (ActivityButton b : ActivityButton.buttons.values()) {
          if (b.getVisibility() == View.VISIBLE)
            continue;
          selectButton(b);
          return true;
        }
        return false;
      }
    });

    findViewById(R.id.buttons).setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        // Returning false lets the event continue, so the long-click listener still fires.
        return false;
      }
    });

    clockOutButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View paramView) {
        toggleClockState();
      }
    });

    initWatchManager(savedInstanceState);

    Log.i("overtime.main", "** Done initializing the app");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.menu, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    // Lets the watch controller release its resources before the activity goes.
    watchManager.onDestroy();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    switch (item.getItemId()) {
    case R.id.help:
      startActivity(new Intent(this, DocumentationViewActivity.class));
      break;
    case R.id.list:
      ret = startActivityWithTimeline(WorkHistory.class);
      break;
    case R.id.overview:
      ret = startActivityWithTimeline(MonthSummary.class);
      break;
    case R.id.print_report:
      startActivityForResult(new Intent(this, ReportActivity.class), 0);
      break;
    case R.id.add_known_entry: {
      Intent intent = new Intent(this, AddEntryActivity.class);
      startActivityForResult(intent, 0);
    }
      break;
    case R.id.report:
      // The report uses the "export_target" preference, while backup, restore and the backup
      // manager use "export_target_backups".
      switch (readExportTarget("export_target")) {
      case GOOGLE_DRIVE:
        exportToDrive();
        break;
      case SD_CARD:
        exportToSdCard();
        break;
      case PRINT:
        this.timeline.sendReport();
        break;
      default:
        break;
      }
      break;
    case R.id.server: {
      Intent t = new Intent(this, ServerActivity.class);
      t.putExtra("active", timeline.getActiveTag());
      t.putExtra("since", this.timeline.getEntryStart());
      startActivity(t);
    }
      break;
    case R.id.backup:
      switch (readExportTarget("export_target_backups")) {
      case GOOGLE_DRIVE:
        backupToDrive();
        break;
      case SD_CARD:
        backupToSdCard();
        break;
      default:
        break;
      }
      break;
    case R.id.restore:
      switch (readExportTarget("export_target_backups")) {
      case GOOGLE_DRIVE:
        restoreFromDrive();
        break;
      case SD_CARD:
        restoreFromSdCard();
        break;
      default:
        break;
      }
      break;
    case R.id.backup_manager:
      switch (readExportTarget("export_target_backups")) {
      case GOOGLE_DRIVE:
        openDriveBackupManager();
        break;
      case SD_CARD:
        openBackupManager();
        break;
      default:
        break;
      }
      break;
    case R.id.reset_log:
      resetLog();
      break;
    case R.id.settings:
      startActivityForResult(new Intent(this, SettingsActivity.class), 1000);
    break;
    case R.id.reset:
      confirmReset();
      break;
    case R.id.turbopump:
      watchManager.discoverNodes();
      break;
    case R.id.google_calendar:
      startActivity(new Intent(this, GoogleCalendarActivity.class));
      break;
    default:
      ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }

  @Override
  protected void onPause() {
    // Refreshes the wake lock, stops the refresh chain and saves before pausing.
    watchManager.refreshWakeLock();
    handler.removeCallbacks(refreshTask);
    saveSettings();
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem reportItem = menu.findItem(R.id.report);
    applyExportMenuItem(reportItem, R.string.uploading_to_google_drive, R.string.sd_export, R.string.print, "export_target");
    applyExportMenuItem(menu.findItem(R.id.backup), R.string.google_drive_backup, R.string.sd_backup, R.string.print, "export_target_backups");
    applyExportMenuItem(menu.findItem(R.id.restore), R.string.google_drive_restore, R.string.sd_restore, R.string.print, "export_target_backups");

    // A Drive target shows backup and restore and hides the backup manager; every other target
    // does the reverse.
    if (readExportTarget("export_target_backups") == SettingsActivity.ExportTarget.GOOGLE_DRIVE) {
      menu.findItem(R.id.backup_manager).setVisible(false);
      menu.findItem(R.id.backup).setVisible(true);
      menu.findItem(R.id.restore).setVisible(true);
    } else {
      menu.findItem(R.id.backup_manager).setVisible(true);
      menu.findItem(R.id.backup).setVisible(false);
      menu.findItem(R.id.restore).setVisible(false);
    }

    return true;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Both fields are read again from preferences by reloadSettings, which onResume or a finished
    // pending restore runs.
    super.onRestoreInstanceState(savedInstanceState);
    watchManager.restoreState(savedInstanceState);
    watchLastSeen = savedInstanceState.getLong("WATCH_LAST_SEEN");
    doNotUseWatch = savedInstanceState.getBoolean("do_not_use_watch");
  }

  @Override
  protected void onResume() {
    super.onResume();

    Log.i("overtime.main", "Start resume");

    // A pending Drive restore takes the place of the normal reload; its completion reloads,
    // redraws, restarts the refresh chain and calls watchManager.onPause.
    if (pendingRestoreTask != null) {
      pendingRestoreTask.execute(null, null, null);
      pendingRestoreTask = null;
    } else {
      initDefaultsIfNeeded();
      reloadSettings();
      updateProgressBars();
      refreshTask.run();
      watchManager.onPause();
    }

    Log.i("overtime.main", "done resume");

    Configuration config = this.getResources().getConfiguration();
    Log.i("overtime.main", "Resolution#: " + config.screenWidthDp + " x " + config.smallestScreenWidthDp);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the watch state and both watch fields so onRestoreInstanceState can read them back.
    watchManager.saveState(outState);
    outState.putLong("WATCH_LAST_SEEN", watchLastSeen);
    outState.putBoolean("do_not_use_watch", doNotUseWatch);
  }
}

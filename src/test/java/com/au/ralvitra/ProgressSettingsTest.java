/*
 * Opens SettingsActivity for result from Progress's menu, changes its fields and presses OK or
 * Cancel. It then checks the "settings" SharedPreferences and what Progress applies once the
 * result is handed back. Export targets and the folder Spinner are set through choose. A folder
 * that cannot be written leads to a permission request, whose refusal is simulated. A second test
 * opens the help page from the menu.
 */
package com.au.ralvitra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings and help, opened from the phone launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class ProgressSettingsTest {
  static final long HOUR = 3_600_000;
  Progress p;
  /**
   * The last settings request, kept so that its intent can be paired with the settings result when
   * that result is handed back to Progress.
   */
  ShadowActivity.IntentForResult request;

  @Before
  public void start() {
    p = Robolectric.buildActivity(Progress.class).setup().get();
  }

  SettingsActivity open() {
    p.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
    request = shadowOf(p).getNextStartedActivityForResult();
    // Request code 1000 is also what ProgressClockingTest uses to apply settings.
    assertEquals(1000, request.requestCode);
    return Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
  }

  static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
  static boolean checked(Activity a, int id) { return ((CompoundButton) a.findViewById(id)).isChecked(); }
  static int folderVisibility(Activity a) { return a.findViewById(R.id.export_folder).getVisibility(); }
  static void choose(SettingsActivity s, int target, String folder) {
    s.findViewById(target).performClick();
    Spinner sp = s.findViewById(R.id.export_folder);
    // Selects the entry equal to folder; the assertion fails if the Spinner does not offer it.
    for (int i = 0; i < sp.getCount(); i++) if (sp.getItemAtPosition(i).equals(folder)) sp.setSelection(i);
    assertEquals(folder, sp.getSelectedItem());
  }

  @Test
  public void settingsShowSavedValuesOkSavesAndProgressApplies() {
    // The first record is 480 hours, or 20 days, back, so the date picker's "Beginning" has a
    // known date to return.
    long first = System.currentTimeMillis() - 480 * HOUR;
    p.getTimeline().addTime("n-Office work", first, HOUR);
    android.content.pm.PackageInfo wear = new android.content.pm.PackageInfo();
    wear.packageName = "com.google.android.wearable.app"; // "stay awake" is offered only with the watch app
    shadowOf(p.getPackageManager()).installPackage(wear);
    SettingsActivity s = open();
    // The defaults: 42:00 weekly hours and print as the report target.
    assertEquals("42:00", text(s, R.id.set_hours));
    assertTrue(checked(s, R.id.target_print));
    assertEquals(View.VISIBLE, folderVisibility(s)); // backups go to the SD card
    s.findViewById(R.id.target_google_drive_backup).performClick();
    // Choosing Drive for backups hides the folder picker.
    assertEquals(View.GONE, folderVisibility(s));
    String folder = new File(System.getenv("EXTERNAL_STORAGE"), "Overtime").getPath();
    choose(s, R.id.target_sd_card, folder);
    ((EditText) s.findViewById(R.id.set_hours)).setText("40:00");
    ((EditText) s.findViewById(R.id.morning_time)).setText("7.30");
    // Each click flips one option. One click on update_interval is expected to store show_seconds
    // as false and give Progress a 20-second refresh.
    for (int id : new int[] {R.id.update_interval, R.id.vibrate, R.id.stay_awake, R.id.no_watch, R.id.reportPdf, R.id.change_start_of_time})
      s.findViewById(id).performClick();
    // change_start_of_time posts a DatePickerDialog; idling the looper shows it before its buttons
    // are used.
    ShadowLooper.idleMainLooper();
    DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
    d.getButton(DatePickerDialog.BUTTON_NEUTRAL).performClick(); // Beginning: the first record's date
    d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    s.findViewById(R.id.settings_ok).performClick();

    SharedPreferences sp = p.getSharedPreferences("settings", 0);
    // "40:00" is stored as 40 hours in milliseconds.
    assertEquals(40 * HOUR, sp.getLong("set_hours", 0));
    // "7.30" is normalised to "7:30".
    assertEquals("7:30", sp.getString("morning_time", null));
    assertFalse(sp.getBoolean("show_seconds", true));
    assertTrue(sp.getBoolean("vibrate", false) && sp.getBoolean("stay_awake", false) && sp.getBoolean("do_not_use_watch", false) && sp.getBoolean("report_pdf", false));
    assertEquals("SD_CARD", sp.getString("export_target", null));
    assertEquals("GOOGLE_DRIVE", sp.getString("export_target_backups", null));
    assertEquals(folder, sp.getString("export_location", null));
    // OK creates the chosen export folder.
    assertTrue(new File(folder).isDirectory());
    assertEquals(first, sp.getLong("timeline.startOfTime", 0));
    shadowOf(p).receiveResult(request.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    // 40 weekly hours give a daily target of 40 / 5 = 8 hours.
    assertEquals(8 * HOUR, p.getTimeline().getDailyTarget());
    assertEquals(20_000, p.refreshIntervalMs);

    s = open(); // shows the saved values; Cancel keeps them
    assertEquals("40:00", text(s, R.id.set_hours));
    assertTrue(checked(s, R.id.vibrate));
    ((EditText) s.findViewById(R.id.set_hours)).setText("10:00");
    // Cancel stores nothing, so the 10:00 typed above is dropped.
    s.findViewById(R.id.settings_cancel).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
    assertEquals(40 * HOUR, sp.getLong("set_hours", 0));

    s = open(); // an unwritable folder asks for the permission; a refusal falls back to Drive
    choose(s, R.id.target_sd_card, "/dev/null/Overtime");
    s.findViewById(R.id.settings_ok).performClick();
    // The toast begins with the path of the folder that could not be written.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("/dev/null/Overtime"));
    assertFalse(s.isFinishing()); // the screen waits for the answer
    ShadowActivity.PermissionsRequest r = shadowOf(s).getLastRequestedPermission();
    // Settings asks for the storage permission with request code 2909.
    assertEquals(2909, r.requestCode);
    // -1 is PackageManager.PERMISSION_DENIED, so this simulates a refusal.
    s.onRequestPermissionsResult(2909, r.requestedPermissions, new int[] {-1});
    assertEquals(s.getString(R.string.sd_card_banned), ShadowToast.getTextOfLatestToast());
    // After the refusal, both reports and backups go to Drive, the folder picker is hidden and the
    // screen finishes.
    assertTrue(checked(s, R.id.target_google_drive) && checked(s, R.id.target_google_drive_backup));
    assertEquals(View.GONE, folderVisibility(s));
    assertEquals("GOOGLE_DRIVE", sp.getString("export_target", null));
    assertEquals("GOOGLE_DRIVE", sp.getString("export_target_backups", null));
    assertTrue(s.isFinishing());
  }

  @Test
  public void helpShowsTheHelpPage() throws Exception {
    // Help opens DocumentationViewActivity, which loads help.html from the app assets into its
    // WebView.
    p.onOptionsItemSelected(new RoboMenuItem(R.id.help));
    Activity d = Robolectric.buildActivity(DocumentationViewActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
    assertEquals("file:///android_asset/help.html", shadowOf((WebView) d.findViewById(R.id.help)).getLastLoadedUrl());
    // Reading the asset itself checks that the bundled page is real text that mentions clocking
    // in.
    assertTrue(new String(d.getAssets().open("help.html").readAllBytes(), "UTF-8").contains("clock in"));
  }
}

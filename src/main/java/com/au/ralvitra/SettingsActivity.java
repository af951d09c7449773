/*
 * Shows and saves the app's settings screen, backed by the "settings" SharedPreferences file.
 * onCreate caches the radio buttons and folder views. onResume loads the stored values into the
 * widgets and attaches the button listeners. The OK listener writes them back in one commit and
 * closes the screen. Export and backup targets are modelled by ExportTarget and mapped to and from
 * radio buttons, and updateExportFolderVisibility shows the folder spinner whenever a target
 * resolves to SD_CARD. When the chosen folder is not writable, the screen waits for the storage
 * permission answer in onRequestPermissionsResult, which closes it instead.
 */
package com.au.ralvitra;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.au.ralvitra.db.Timeline;
import com.au.ralvitra.export.PdfExporter;
import com.au.ralvitra.wear.WatchConnector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SettingsActivity extends Activity {

    /**
     * Stored in preferences by name() and read back with valueOf, so a stored name that matches no
     * constant makes valueOf throw IllegalArgumentException during onResume.
     */
    enum ExportTarget {
        GOOGLE_DRIVE, SD_CARD, PRINT
    }
    /**
     * Epoch milliseconds of the date the work balance is counted from. It is loaded in onResume,
     * changed by the date picker's positive button and saved on OK.
     */
    private long startOfTime;

    /**
     * Used when no "export_target" is stored. The backup target then falls back to this same
     * value.
     */
    public static final ExportTarget defaultTarget = ExportTarget.PRINT;
    private RadioButton googleDriveRadio;
    private RadioButton sdCardRadio;
    private RadioButton printRadio;
    private RadioButton googleDriveBackupRadio;
    private RadioButton sdCardBackupRadio;
    private RadioButton htmlReportRadio;
    private RadioButton pdfReportRadio;
    private View exportFolderLabel;
    private View exportFolder;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int WRITE_PERMISSION_REQUEST = 2909;

    /**
     * Requests storage permission. Only do something if write permission not already granted.
     * Returns true when it asked, so the answer is still to come.
     */
    private boolean requestStoragePermission(final File path) {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean permissionGranted = ( permissionCheck == PackageManager.PERMISSION_GRANTED );
        if (! permissionGranted ) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_PERMISSION_REQUEST);
        }
        return !permissionGranted;
    }

    private void showStartOfTime() {
        TextView tv = (TextView)findViewById(R.id.start_of_time);
        // The date pattern comes from a string resource, so the shown format can follow the
        // locale's resources.
        SimpleDateFormat df = new SimpleDateFormat(getString(R.string.date_format_pick));
        tv.setText(df.format(new Date(startOfTime)));
    }

    private void updateExportFolderVisibility() {
        // The folder is hidden only when backup Drive is checked and main Drive or print is
        // checked. Example: with backup Drive unchecked, targetFromButton gives SD_CARD, so the
        // folder shows even if the main target is print.
        boolean mustSelect = targetFromButton(googleDriveBackupRadio) == ExportTarget.SD_CARD ||
                             targetFromButtons(googleDriveRadio, printRadio) == ExportTarget.SD_CARD;
        int visibility = mustSelect ? View.VISIBLE : View.GONE;
        exportFolderLabel.setVisibility(visibility);
        exportFolder.setVisibility(visibility);
    }

    private List<String> getStorageDirectories() {
        // The TreeSet sorts the paths and drops duplicates, such as a secondary entry equal to the
        // primary path.
        Set<String> rv = new TreeSet<String>();
        // External storage, if present.
        String exStorage = System.getenv("EXTERNAL_STORAGE");
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        Log.i("overtime.settings", "External " + exStorage + " secondary " + secondaryStorage +
                " emulated " + emulatedStorageTarget);
        // Without an emulated target, the plain external storage variable is used, or a fixed
        // default path when that variable is also empty.
        if (TextUtils.isEmpty(emulatedStorageTarget)) {
            rv.add(TextUtils.isEmpty(exStorage) ? "/storage/sdcard0" : exStorage);
        } else {
            String path = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // On API 17 and later, the last segment of the external storage directory is kept
                // only if it parses as an integer. Example: "/storage/emulated/0" gives "0", so
                // the entry becomes EMULATED_STORAGE_TARGET + "/0". A non-numeric segment is
                // dropped and the bare target is used.
                String[] folders = Environment.getExternalStorageDirectory().getAbsolutePath().split("/");
                path = folders[folders.length - 1];
                boolean validPath = true;
                try {
                    @SuppressWarnings({"unused", "ResultOfMethodCallIgnored"})
                    Integer i = Integer.valueOf(path);
                } catch (NumberFormatException ignored) {
                    validPath = false;
                }
                if (!validPath) path = "";
            }
            rv.add(TextUtils.isEmpty(path) ? emulatedStorageTarget : emulatedStorageTarget + File.separator + path);
        }
        if (!TextUtils.isEmpty(secondaryStorage)) {
            // The secondary variable can hold several roots joined by File.pathSeparator (":" on
            // Android), and each one becomes its own entry.
            Collections.addAll(rv, secondaryStorage.split(File.pathSeparator));
        }
        List<String> result = new ArrayList<String>();
        for (String s : rv) {
            // Every entry gets "/Overtime" appended. These are the strings onResume compares
            // against the stored "export_location".
            result.add(s + "/Overtime");
        }
        return result;
    }
    protected ExportTarget targetFromButton(RadioButton b) {
        // Checked means Google Drive and unchecked means SD card. PRINT is never returned here.
        return b.isChecked() ? ExportTarget.GOOGLE_DRIVE : ExportTarget.SD_CARD;
    }
    /**
     * drive wins over print. When neither is checked the result is SD_CARD, so the SD card button
     * itself is never read.
     */
    protected ExportTarget targetFromButtons(RadioButton drive, RadioButton print) {
        return  drive.isChecked() ? ExportTarget.GOOGLE_DRIVE :
                print.isChecked() ? ExportTarget.PRINT :
                         ExportTarget.SD_CARD;

    }

    protected void showStartDatePicker() {
        final Calendar calendar = Calendar.getInstance();
        // The picker opens on the date currently held in startOfTime.
        calendar.setTimeInMillis(startOfTime);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // No date-set listener is passed, because the buttons are rewired in onShow below.
        final DatePickerDialog dialog = new DatePickerDialog(this,null,year, month, dayOfMonth);
        // The neutral button is created with a null listener. Its real handler is attached once
        // the dialog is shown.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.beginning),(DialogInterface.OnClickListener)null);

        // Buttons can be fetched only after the dialog is shown, so their click listeners are
        // replaced here. Replacing them this way skips the default auto-dismiss, which is why
        // positive and negative call dismiss themselves and neutral leaves the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only year, month and day are copied, so the time of day from the previous
                    // startOfTime is kept.
                    calendar.set(Calendar.YEAR, dialog.getDatePicker().getYear());
                    calendar.set(Calendar.MONTH, dialog.getDatePicker().getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, dialog.getDatePicker().getDayOfMonth());
                    dialog.dismiss();
                    startOfTime = calendar.getTimeInMillis();
                    showStartOfTime();
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The neutral button only moves the picker to the first record's date.
                    // startOfTime changes only if the user then presses the positive button.
                    long start = new Timeline(SettingsActivity.this).getFirstRecordTime();
                    calendar.setTimeInMillis(start);

                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    dialog.updateDate(year, month, dayOfMonth);
                }
            });
            }
        });
        dialog.setTitle(getString(R.string.count_work_balance_starting_from));
        dialog.show();

    }

    protected void setTargetChecked( ExportTarget which, RadioButton drive, RadioButton card ) {
        // The two-button group has no print button, so PRINT checks the card button. Example: main
        // target PRINT with no stored backup target leaves backups on SD card.
        boolean drivep = which == ExportTarget.GOOGLE_DRIVE;
        drive.setChecked(drivep);
        card.setChecked(!drivep);
        updateExportFolderVisibility();
    }

    protected void setTargetChecked( ExportTarget which, RadioButton drive, RadioButton card, RadioButton print) {
        // Each case sets all three buttons, so exactly one ends up checked.
        switch (which) {
            case GOOGLE_DRIVE:
                drive.setChecked(true);
                card.setChecked(false);
                print.setChecked(false);
                break;
            case SD_CARD:
                drive.setChecked(false);
                card.setChecked(true);
                print.setChecked(false);
                break;
            case PRINT:
                print.setChecked(true);
                drive.setChecked(false);
                card.setChecked(false);
                break;
        }
        // The checked states changed without a click, so folder visibility is recomputed here.
        updateExportFolderVisibility();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // The views cached here are used by the helper methods once onResume runs.
        googleDriveRadio = (RadioButton)findViewById(R.id.target_google_drive);
        sdCardRadio = (RadioButton)findViewById(R.id.target_sd_card);
        printRadio = (RadioButton)findViewById(R.id.target_print);
        googleDriveBackupRadio = (RadioButton)findViewById(R.id.target_google_drive_backup);
        sdCardBackupRadio = (RadioButton)findViewById(R.id.target_sd_card_backup);
        htmlReportRadio = (RadioButton)findViewById(R.id.reportHtml);
        pdfReportRadio = (RadioButton)findViewById(R.id.reportPdf);
        exportFolderLabel = findViewById(R.id.export_folder_label);
        exportFolder = findViewById(R.id.export_folder);
    }

    /**
     * Has the public, View-argument signature Android requires for a layout onClick handler. It
     * recomputes folder visibility after any target change.
     */
    public void onRadioButtonClicked(View view) {
        updateExportFolderVisibility();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the write-permission request code is handled. Any other code leaves the screen
        // open.
        switch ( requestCode ) {
            case WRITE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted

                } else {
                    // Permission denied
                    Toast.makeText(this, R.string.sd_card_banned, Toast.LENGTH_LONG).show();
                    // On denial, both groups switch to Google Drive, which also hides the folder
                    // picker, and are saved that way.
                    setTargetChecked(SettingsActivity.ExportTarget.GOOGLE_DRIVE,
                            googleDriveRadio, sdCardRadio, printRadio);
                    setTargetChecked(SettingsActivity.ExportTarget.GOOGLE_DRIVE,
                            googleDriveBackupRadio, sdCardBackupRadio);
                    getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                            .putString("export_target", ExportTarget.GOOGLE_DRIVE.name())
                            .putString("export_target_backups", ExportTarget.GOOGLE_DRIVE.name())
                            .commit();
                }
                // OK waited for this answer before closing the screen.
                finish();
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume re-reads the preferences each time the screen returns to the front, which
        // overwrites unsaved edits in the widgets.
        final EditText setHoursView = (EditText) findViewById(R.id.set_hours);
        final Spinner exportLocationView = (Spinner) findViewById(R.id.export_folder);
        final EditText morningTimeView = (EditText) findViewById(R.id.morning_time);
        CheckBox showSeconds = ((CheckBox) findViewById(R.id.update_interval));
        final CheckBox stayAwake = ((CheckBox) findViewById(R.id.stay_awake));
        CheckBox vibrate = ((CheckBox) findViewById(R.id.vibrate));
        CheckBox noWatch = ((CheckBox) findViewById(R.id.no_watch));

        SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // The default is 42 hours in milliseconds: 42 * 3600 * 1000 = 151,200,000, which fits in
        // int arithmetic before widening to long.
        long set_hours = pref.getLong("set_hours", 42 * 3600 * 1000);
        boolean stayAwakeValue = pref.getBoolean("stay_awake", false);
        // Without the wearable app, the option is hidden and unchecked, so pressing OK stores
        // false.
        if (!WatchConnector.isWearableAppPresent(this)) {
            stayAwakeValue = false;
            stayAwake.setVisibility(View.GONE);
        }
        stayAwake.setChecked(stayAwakeValue);

        boolean showSecondsValue = pref.getBoolean("show_seconds", true);
        showSeconds.setChecked(showSecondsValue);
        boolean noWatchValue = pref.getBoolean("do_not_use_watch", false);
        noWatch.setChecked(noWatchValue);
        vibrate.setChecked(pref.getBoolean("vibrate", false));

        setHoursView.setText(Timeline.formatHoursMinutes(set_hours));

        List<String> paths = getStorageDirectories();
        exportLocationView.setAdapter(new ArrayAdapter<String>(this, R.layout.topic_sel_spinner, paths));
        String defPath = pref.getString("export_location", this.getFilesDir().getAbsolutePath());
        // The selection changes only when the stored path exactly matches one entry. Otherwise the
        // spinner keeps its first entry, as happens with the files-dir default, which has no
        // "/Overtime" suffix.
        if ( paths.contains(defPath) ) {
            exportLocationView.setSelection(paths.indexOf(defPath));
        }
        String time = pref.getString("morning_time", "8:00");
        morningTimeView.setText(time);
        DigitTimeKeyListener.applyTo(setHoursView);
        DigitTimeKeyListener.applyTo(morningTimeView);

        // The backup target falls back to the main target, not to defaultTarget directly.
        ExportTarget target = ExportTarget.valueOf(pref.getString("export_target",defaultTarget.name()));
        setTargetChecked(target, googleDriveRadio, sdCardRadio, printRadio);
        ExportTarget backupTarget = ExportTarget.valueOf(pref.getString("export_target_backups",target.name()));
        setTargetChecked(backupTarget, googleDriveBackupRadio, sdCardBackupRadio);
        boolean reportPdf;
        // When PDF is unsupported, the PDF option is hidden and HTML is forced, so OK saves
        // report_pdf as false.
        if ( PdfExporter.isPdfSupported() ) {
            reportPdf = pref.getBoolean("report_pdf", false);
            findViewById(R.id.reportPdf).setVisibility(View.VISIBLE);
        } else {
            reportPdf = false;
            findViewById(R.id.reportPdf).setVisibility(View.GONE);
        }
        pdfReportRadio.setChecked(reportPdf);
        htmlReportRadio.setChecked(!reportPdf);
        // With no stored start, the current time is shown, and pressing OK saves it as the start.
        startOfTime = pref.getLong("timeline.startOfTime", System.currentTimeMillis());
        showStartOfTime();

        findViewById(R.id.change_start_of_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });

        findViewById(R.id.settings_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                long hours = Timeline.parseTime(DigitTimeKeyListener.readDigits(setHoursView), false);

                SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                boolean awaitPermission = false;
                // A path is saved only while the folder spinner is visible, that is, while some
                // target resolves to SD card. Otherwise the earlier "export_location" stays
                // untouched.
                if ( exportLocationView.getVisibility() == View.VISIBLE) {
                    Object selectedItem = exportLocationView.getSelectedItem();
                    // A null or empty selection saves no path.
                    if (null != selectedItem && selectedItem.toString().length() != 0) {
                        String path = selectedItem.toString();
                        File dir = new File(path);
                        // The path is stored even when it is neither writable nor creatable, after
                        // asking for write permission. A refusal then stores Google Drive instead.
                        boolean locationOk = dir.canWrite() || dir.mkdirs();
                        if (!locationOk) {
                            Toast.makeText(SettingsActivity.this,
                                    dir.getAbsolutePath() + "2131165332",
                                    Toast.LENGTH_LONG).show();
                            Log.i("overtime.settings", "New location not accessible, trying to get permissions" + dir.getAbsolutePath());
                            // awaitPermission is true only when a request was actually sent. If
                            // permission is already held, the screen closes normally even though
                            // the folder failed both checks.
                            awaitPermission = requestStoragePermission(dir);
                            editor.putString("export_location", dir.getAbsolutePath());
                        } else {
                            editor.putString("export_location", dir.getAbsolutePath());
                            Log.i("overtime.settings", "New location ok " + dir.getAbsolutePath());
                        }
                    }
                }
                boolean showSecondsValue = ((CheckBox) findViewById(R.id.update_interval)).isChecked();
                editor.putLong("set_hours", hours);
                editor.putBoolean("show_seconds", showSecondsValue);
                editor.putBoolean("stay_awake", ((CheckBox) findViewById(R.id.stay_awake)).isChecked());
                editor.putBoolean("vibrate", ((CheckBox) findViewById(R.id.vibrate)).isChecked());
                editor.putBoolean("do_not_use_watch", ((CheckBox) findViewById(R.id.no_watch)).isChecked());
                editor.putString("morning_time", DigitTimeKeyListener.readDigits(morningTimeView));
                // Both targets are saved from the current radio states, through the same mapping
                // used for folder visibility.
                editor.putString("export_target",targetFromButtons(googleDriveRadio, printRadio).name());
                editor.putString("export_target_backups", targetFromButton(googleDriveBackupRadio).name());
                editor.putBoolean("report_pdf", pdfReportRadio.isChecked());
                editor.putLong("timeline.startOfTime", startOfTime);
                // commit writes synchronously, so these values are stored before finish. They are
                // also stored before a permission denial overwrites the two target keys.
                editor.commit();

                // Result code 1000 tells the caller the settings were saved. Cancel returns
                // RESULT_CANCELED instead.
                setResult(1000, new Intent());

                // While permission is asked for, onRequestPermissionsResult closes the screen.
                if (!awaitPermission)
                    finish();
            }
        });

        findViewById(R.id.settings_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }
        });

        //last backup made
        TextView tx = (TextView) findViewById(R.id.lastBackupMade);
        // A stored 0 (also the default) means no backup has been recorded.
        long last_backup = getSharedPreferences("backups", Context.MODE_PRIVATE).getLong("last_backup", 0);
        if (last_backup == 0) {
            tx.setText(getText(R.string.backup_never_made));
        } else {
            // The date pattern comes from a string resource.
            SimpleDateFormat df = new SimpleDateFormat(getString(R.string.simple_date_format));
            String lastBackupMade = getText(R.string.lastBackup) + " " + df.format(new Date(last_backup));
            tx.setText(lastBackupMade);
        }

        // Attached after the stored value is applied above, so loading the preference on the first
        // resume does not vibrate. Only ticking the box vibrates; unticking does nothing.
        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) { //only if user ticked box
                    Vibrations.vibrate(SettingsActivity.this);
                }
            }
        });

    }

    @Override
    public void onStart() {
        // Set before super.onStart so the keyboard stays hidden when the screen opens, even though
        // it contains text fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}

/*
 * Lists the backup_*.bin.gz files in the export folder, oldest first, and lets the user restore,
 * delete or create one. onResume and each finished backup call scanBackups, whose background task
 * turns matching files into BackupItems and installs a fresh BackupAdapter. A row click stores
 * selectedPosition, which getSelectedBackup reads for the apply and delete buttons. Applying
 * finishes the activity with the chosen file path as its result. A new backup is written by
 * Timeline off the UI thread while a progress dialog is shown.
 */
package com.au.ralvitra;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.au.ralvitra.db.Timeline;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class BackupsActivity extends ListActivity {

    protected ListView backupList;
    protected BackupAdapter backupAdapter;
    /**
     * Read only through getSelectedBackup, which range-checks it against the current adapter
     * before use.
     */
    int selectedPosition = -1;

	/**
	 * fileNameFormat must match the date part of backup file names in the form
	 * backup_yy.MM.dd_HH.mm.bin.gz; displayFormat is the four-digit-year form shown in each row.
	 */
	SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
	SimpleDateFormat fileNameFormat = new SimpleDateFormat("yy.MM.dd_HH.mm");

	/**
	 * Reads export_location from the settings preferences and falls back to the app's private
	 * files directory when the key is absent; the same folder is used to write and to scan
	 * backups.
	 */
	private String getExportLocation() {
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		return settings != null
				? settings.getString("export_location", getFilesDir().getAbsolutePath())
				: getFilesDir().getAbsolutePath();
	}

	@SuppressLint("SimpleDateFormat")
	protected class BackupAdapter extends ArrayAdapter<BackupItem> implements ListAdapter {
		LayoutInflater inflater;

		public BackupAdapter(Context context, List<BackupItem> items) {
			super(context, R.layout.task_item, items);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hash;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BackupItem item = getItem(position);

			LinearLayout row;
			// A recycled row is reused as is, and only its date text is replaced.
			if (convertView == null) {
				row = (LinearLayout) inflater.inflate(
						R.layout.backup_item, parent, false);
			} else {
				row = (LinearLayout) convertView;
			}
			((TextView)row.findViewById(R.id.backup_date)).setText(item.displayDate);
			return row;
		}
	}

	/**
	 * Wraps one backup file and parses the date out of its name once, in the constructor; the
	 * natural order is by that timestamp, ascending.
	 */
	protected class BackupItem implements Comparable {
		File file;
		String displayDate;
		long timestamp;
		int hash;

		public BackupItem(File file) {
			this.file = file;

			String name = file.getName();
			try {
				// Takes the text between the first underscore and the .bin.gz suffix, so
				// backup_yy.MM.dd_HH.mm.bin.gz yields yy.MM.dd_HH.mm, which fileNameFormat then
				// parses.
				String backupDate = name.substring(
						name.indexOf('_') + 1,
						name.length() - ".bin.gz"
								.length());
				Date date = fileNameFormat.parse(backupDate);

				displayDate = displayFormat.format(date);
				timestamp = date.getTime();

			} catch (Exception e) {
				Log.e("overtime.backups_act", "cannot parse " + name, e);
				displayDate = name;
			}

			hash = file.getName().hashCode();
		}

		/**
		 * Compares with explicit branches rather than subtracting, because the difference of two
		 * long millisecond values cast to int could overflow and flip the sign.
		 */
		public int compareByTimestamp(BackupItem other) {
			return (timestamp < other.timestamp)
					? -1 : ( (timestamp > other.timestamp)
							? 1 : 0);
		}

		@Override
		public int compareTo(Object another) {
			return compareByTimestamp((BackupItem)another);
		}

	}

	/**
	 * The user cannot cancel this dialog, so the caller must keep the returned dialog and dismiss
	 * it itself.
	 */
	protected AlertDialog showProgressDialog(String caption) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(caption);
		AlertDialog shown = dialog.setCancelable(false).create();
		shown.show();

		return shown;
	}

	private void startBackup() {
		// onPreExecute shows the progress dialog on the UI thread and doInBackground writes the
		// backup. onPostExecute then dismisses the dialog, shows the new file and rescans so the
		// file appears in the list.
		new AsyncTask() {
			AlertDialog progressDialog;

			protected File createBackup(Object[] params) {
				Timeline tl = new Timeline(BackupsActivity.this);
				// Timeline must be loaded with the current settings before backup writes it into
				// the export folder.
				tl.load(getSharedPreferences("settings", MODE_PRIVATE));

				return tl.backup(new File(getExportLocation()));
			}

			protected void onBackupFinished(File file) {
				progressDialog.dismiss();

				Progress.showExportedFile(file, BackupsActivity.this);

				scanBackups(new File(getExportLocation()));
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return createBackup(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				onBackupFinished((File)result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = showProgressDialog(getString(R.string.making_backup_please_wait));
			}
		}.execute(null, null, null);
	}

	/**
	 * selectedPosition is -1 until a row is clicked, and again after a delete or a rescan.
	 */
	BackupItem getSelectedBackup() {
		int pos = selectedPosition;
		Log.i("overtime.backups_act", "Sel it pos " + pos);
		BackupItem it = null;
		// The bounds check also catches a stale position. When nothing valid is selected the user
		// is told and null is returned, which each caller must check.
		if (pos >= 0 && pos < backupAdapter.getCount())
			it = backupAdapter.getItem(pos);
		if (it == null) { Toast.makeText(this, "Select the backup first", Toast.LENGTH_LONG).show(); }
		return it;
	}

	protected void scanBackups(final File folder) {
		Log.i("overtime.backups_act", "Scan " + folder.getAbsolutePath());
		// The folder is passed as the task parameter, files are read and parsed off the UI thread,
		// and the adapter is only touched in onPostExecute.
		new AsyncTask() {

			// A backup must carry the backup_ prefix and the .bin.gz suffix, be readable and be
			// longer than 2 bytes, so empty or truncated files are left out.
			private boolean isBackupFile(File f) {
				String n = f.getName();
				return (n.startsWith("backup_") && n.endsWith(".bin.gz")
						&& (f.length() > 2) && f.canRead());
			}

			protected List<BackupItem> scanFolders(File ...folders) {
				ArrayList<BackupItem> found = new ArrayList<>();

				for (File folder : folders) {
					Log.i("overtime.backups_act", "Scan folder " + folder.getAbsolutePath());
					if (folder.exists() && folder.isDirectory()) {
						// listFiles can return null on an I/O error even for an existing
						// directory, hence the separate check.
						if (folder.listFiles() != null)
							for (File f : folder.listFiles()) {
								if (isBackupFile(f))
									found.add(new BackupItem(f));
							}
						else Log.i("overtime.backups_act", folder.getAbsolutePath() + " list returns null");
					} else {
						Log.i("overtime.backups_act", "Not a folder or missing: " + folder.getAbsolutePath());
					}
				}

				// Sorts oldest first, using BackupItem.compareTo.
				Collections.sort(found);
				return found;
			};

			@Override
			protected Object doInBackground(Object[] params) {
				return scanFolders((File[]) params);
			}

			protected void onScanned(List<BackupItem> files) {
				// Each scan installs a new adapter, which clears the list's checked row, so the
				// selection is cleared too.
				backupAdapter = new BackupAdapter(BackupsActivity.this, files);
				backupList.setAdapter(backupAdapter);
				selectedPosition = -1;
			}

			@Override
			protected void onPostExecute(Object result) {
				onScanned((List<BackupItem>)result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
		}.execute(new File[]{folder});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backups);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The list must use android.R.id.list for ListActivity to route row clicks to
		// onListItemClick.
		backupList = (ListView) findViewById(android.R.id.list);

		findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a selection, nothing happens beyond the toast from getSelectedBackup;
				// the restore only runs after the user confirms.
				final BackupItem item = getSelectedBackup();
				if (item != null) {
					new AlertDialog.Builder(BackupsActivity.this)
							.setMessage("Apply backup from " + item.displayDate + "?")
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									returnRestoreResult(item.file);
								}
							}).show();
				}
			}
		});

		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ask the user
				final BackupItem item = getSelectedBackup();
				if (item != null) {
					new AlertDialog.Builder(BackupsActivity.this)
							.setMessage("Delete backup " + item.displayDate + "?")
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The file is deleted first and then dropped from the adapter.
									// Rows after it move up one position, so the selection is cleared.
									item.file.delete();
									backupAdapter.remove(item);
									selectedPosition = -1;
								}
							}).show();
				}
			}
		});

		findViewById(R.id.backup_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { // this calls the generation
                startBackup();
			}
		});
	}

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
		Log.i("overtime.backups_act", "Sel click " + id + " pos " + position);
        // Only the row index is stored, and it stays valid only until the adapter changes, which
        // is why rescans and deletes reset it.
        selectedPosition = position;
    }

	/**
	 * Hands the chosen path back to the calling activity under result code 10000 with the extra
	 * restore_from, then closes; this activity does not restore the data itself.
	 */
	private void returnRestoreResult(File restoreFromFile) {
		Intent result = new Intent();
		result.putExtra("restore_from", restoreFromFile.getAbsolutePath());
		setResult(10000, result);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rescanning on every resume keeps the list in step with files changed while the activity
		// was hidden, and it also performs the first scan after onCreate.
		scanBackups(new File(getExportLocation()));
	}
}

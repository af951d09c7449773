/*
 * Backs up the task database as a single file, "db", in the app's files directory, through
 * Android's key/value backup. onBackup first dumps the database into that file so the
 * FileBackupHelper sends a fresh copy, and onRestore lets the helper write the file back before
 * loading it into the database. The "last_backup" time in the "backups" preferences is shared by
 * onBackup, recordBackupTime and backupIfStale.
 */
package com.au.ralvitra;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.au.ralvitra.db.TaskDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class OnTimeBackupAgent extends BackupAgentHelper {
	private static String LOG_TAG = "overtime.backup"; 

	@Override
	public void onCreate() {
		// FileBackupHelper names are relative to the files directory, so "db" is the same file
		// that onBackup and onRestore build with getFilesDir().
		FileBackupHelper dbBackup = new FileBackupHelper(this, "db");
		addHelper("db", dbBackup);
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		TaskDatabase dbHelper = new TaskDatabase(this);
		File dbBackup = new File(getFilesDir(), "db");
		// This has to come before super.onBackup, or the helper would back up an older dump.
		dbHelper.backupToFile(dbBackup);
		super.onBackup(oldState, data, newState);
		SharedPreferences pref = getSharedPreferences("backups", MODE_PRIVATE);
		pref.edit().putLong("last_backup", System.currentTimeMillis()).apply();
		Log.i(LOG_TAG, "Backup performed, db file size " + dbBackup.length());
	}
	
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		// super.onRestore comes first so the restored file is on disk before restoreBackup reads
		// it.
		super.onRestore(data, appVersionCode, newState);			
		TaskDatabase dbHelper = new TaskDatabase(this);
		File dbBackup = new File(getFilesDir(), "db");
		dbHelper.restoreBackup(dbBackup);
		Log.i(LOG_TAG, "Backup restored code " + appVersionCode);
	}

	public static void recordBackupTime(Context context) {
		SharedPreferences pref = context.getSharedPreferences("backups", MODE_PRIVATE);
		pref.edit().putLong("last_backup", System.currentTimeMillis()).apply();		
	}

	public static void backupIfStale(Context context) {
		SharedPreferences pref = context.getSharedPreferences("backups", Context.MODE_PRIVATE);
		long lastBackup = pref.getLong("last_backup", 0);
		Log.i(LOG_TAG, "Data changed, thinking backup, last tried " + lastBackup);
		// A cutoff 24 hours back (86,400,000 ms). With no stored time, lastBackup is 0, so the
		// first call always renews.
		Date aDay = new Date(System.currentTimeMillis() - 24 * 3600 * 1000);
		
		if (aDay.getTime() > lastBackup) {
			Log.i(LOG_TAG, "Last backup old, renewing ...");
			TaskDatabase dbHelper = new TaskDatabase(context);
			File target = new File(context.getFilesDir(), "db");
			dbHelper.backupToFile(target);
			pref.edit().putLong("last_backup", System.currentTimeMillis()).apply();
			BackupManager bkp  = new BackupManager(context);
			// This only asks the system to schedule a backup; onBackup runs later, at a time the
			// system chooses.
			bkp.dataChanged();
		}
	}
}

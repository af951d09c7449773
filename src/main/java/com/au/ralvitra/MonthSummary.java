/*
 * Shows one month's logged time per tag as a list and lets the user export, upload or print that
 * month. The selected month comes from weekOffset, used as a month index on the calendar that
 * weekStart returns. SummaryAdapter queries the tasks table and fills the rows, ending with a
 * totals row, and it also sets weekLabel. The options menu reads the "export_target" preference
 * both to label the export item and to choose between exportMonth and printMonth. The "clear_log"
 * item stores the selected row's duration as that tag's offset, then reloads the list.
 */
package com.au.ralvitra;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.au.ralvitra.db.Timeline;
import com.au.ralvitra.export.PdfExporter;
import com.au.ralvitra.export.Report;
import com.au.ralvitra.print.PrintAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MonthSummary extends SummaryListActivity {
	
	protected String totalLabel;
	private SummaryAdapter adapter;
	protected PdfExporter exporter;
	
	/**
	 * Changes the export item's icon and title to match the stored target: Drive uses buttonTitle,
	 * SD card uses exportTitle, and print always uses the fixed print string.
	 */
	private void updateExportMenuItem(MenuItem item, int buttonTitle,
			int exportTitle) {
		switch (getExportTarget()) {
		case GOOGLE_DRIVE:
			item.setIcon(android.R.drawable.ic_menu_upload);
			item.setTitle(buttonTitle);
			break;
		case SD_CARD:
			item.setIcon(android.R.drawable.ic_menu_save);
			item.setTitle(exportTitle);
			break;
		case PRINT:
			item.setIcon(R.drawable.print);
			item.setTitle(R.string.print);
			break;
		}
	
	}

	/**
	 * With sdcard true, the folder comes from the "export_location" preference, falling back to
	 * the app's internal files directory; with false, which the Drive upload uses, it is always
	 * the internal files directory.
	 */
	public File exportMonth(boolean sdcard) {
		// The range starts on the 1st of the selected month at 00:00:00.001 and ends one
		// millisecond before the next month starts, as the list's range does. For example, 1 Mar
		// 00:00:00.001 gives an end of 1 Apr 00:00:00.000.
		Calendar month = weekStart();
		month.set(Calendar.MONTH, weekOffset);
		long startDate = month.getTimeInMillis();
		month.add(Calendar.MONTH, 1);
		month.add(Calendar.MILLISECOND, -1);
		long endDate = month.getTimeInMillis();
		
		// The file name is the month's start date in the resource pattern, with ".pdf" or ".html"
		// added depending on the exporter.
		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.yyyy_mmmm_format));
		String location;
		if (sdcard) {
			SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
			String defaultLoc = this.getFilesDir().getAbsolutePath();
			location = pref.getString("export_location", defaultLoc);
		} else {
			location = this.getFilesDir().getAbsolutePath();
		}
		
		File outFile;
		Object outData;
		String fileName = format.format(new Date(startDate));
		// exportReport takes either a Report to fill or the target File to write HTML into
		// directly; only the PDF path then needs a separate write through the exporter.
		if (exporter.isPdfEnabled()) {
			outData = new Report();
			outFile = new File(location, fileName + ".pdf");
		} else {
			outFile = new File(location, fileName + ".html");
			outData = outFile;	
		}
		
		try {
			dbHelper.exportReport(outData, startDate, endDate);
		} catch (IOException e) {
			Log.e("overtime.MSUM", "Cannot export month", e);
			outFile = null;
		}
		
		// A failed write is shown as no file and returned as null.
		if (outData instanceof Report && !exporter.export(outFile, (Report)outData)) {
			outFile = null;
		}

		// This runs on both success and failure, so the user is shown the outcome even when
		// outFile is null.
		Progress.showExportedFile(outFile, this);
		return outFile;
	}

	@Override
	protected void loadEntries(SQLiteDatabase db) {
		adapter.loadEntries(db);
	}
	
	/**
	 * Returns the 1st of the current month at 00:00:00.001 in the default time zone; callers move
	 * it to another month with set(Calendar.MONTH, ...).
	 */
	@Override
	protected Calendar weekStart() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		now.set(Calendar.DAY_OF_MONTH, 1);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 1);
		return now;
	}

	/**
	 * Uses the same start and end as exportMonth. If exportReport throws, the error is only
	 * logged, and whatever the report holds is still printed.
	 */
	public void printMonth() {
		Calendar month = weekStart();
		month.set(Calendar.MONTH, weekOffset);
		long startDate = month.getTimeInMillis();
		month.add(Calendar.MONTH, 1);
		month.add(Calendar.MILLISECOND, -1);
		long endDate = month.getTimeInMillis();
		
		Report report = new Report();
		try {
			dbHelper.exportReport(report, startDate, endDate);
		} catch (IOException e) {
			Log.e("overtime.MSUM", "Cannot export month", e);
		}
		
		PrintAdapter printer = new PrintAdapter(this);
		printer.print(report);
	}
	
	/**
	 * Defaults to PRINT when nothing is stored; a stored string that is not an ExportTarget name
	 * makes valueOf throw IllegalArgumentException.
	 */
	protected SettingsActivity.ExportTarget getExportTarget() {
		SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
		return SettingsActivity.ExportTarget.valueOf(
			pref.getString("export_target", SettingsActivity.ExportTarget.PRINT.name()));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creating the adapter sets totalLabel, which every totals SummaryRow reads, so it has to
		// come before any load.
		adapter = new SummaryAdapter(this);
		setListAdapter(adapter);
		exporter = new PdfExporter(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mnt, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.clear_log:
			// Is -1 when no row is checked; isEnabled only allows ENTRY rows, so the totals row is
			// not meant to be chosen here.
			int position = listView.getCheckedItemPosition();
			if (position >= 0) {
				SummaryRow row = adapter.getItem(position);
				// Making the offset equal to the current duration brings the excess shown in
				// getView to zero until more time is logged for that tag.
				dbHelper.setOffset(row.tag, row.duration);
				reloadData();
			} else {
				Log.e("overtime.MSUM", "No selected entry");					
			}
			break;

		case R.id.export_month:
			Intent intent;
			switch (getExportTarget()) {
			case GOOGLE_DRIVE:
				// A null file means the export failed, so the Drive activity is not started.
				File monthFile = exportMonth(false);
				if (monthFile == null)
					break;
				intent = new Intent(this, GoogleDrive.class);
				intent.putExtra("data", monthFile.getAbsolutePath());
				startActivityForResult(intent, 4);
				break;
			case SD_CARD:
				exportMonth(true);
				break;
			case PRINT:
				printMonth();
				break;
			}
			// The event is consumed for every export target, even when nothing was exported.
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is prepared, so a target changed in settings shows on the
		// item the next time the menu opens.
		MenuItem exportMenuItem = menu.findItem(R.id.export_month);
		updateExportMenuItem(exportMenuItem,
				R.string.uploading_to_google_drive, R.string.sd_export);
		return true;
	}

	/**
	 * One list line. ENTRY rows hold a tag and its summed duration, with target set to the tag's
	 * stored offset. TOTALS rows hold the total label and the grand total, and target stays 0.
	 */
	protected class SummaryRow {
		String tag;
		RowType type;
		long duration;
		String label;
		long target;

		public SummaryRow(Cursor cursor) {
			tag = cursor.getString(0);
			duration = cursor.getLong(1);
			// One database lookup per row; a target of 0 means no excess is shown.
			target = dbHelper.getOffset(tag);
			type = RowType.ENTRY;
		}
		
		/**
		 * The switch always takes the TOTALS branch because type is assigned just before it.
		 */
		public SummaryRow(long total) {
			type = RowType.TOTALS;
			switch (type) {
			case TOTALS:
				label = totalLabel;
				duration = total;
				break;
				
			default:
				Log.e("overtime.MSUM", "Wrong type " + type);
			}
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	protected class SummaryAdapter extends ArrayAdapter<SummaryRow> implements
			ListAdapter {

		LayoutInflater inflater;

		public SummaryAdapter(Context context) {
			super(context, R.layout.overview_item);
			inflater = LayoutInflater.from(context);
			totalLabel = context.getString(R.string.total);
		}

		public void loadEntries(SQLiteDatabase db) {
			// Turning off notifications stops the list from redrawing on every clear and add; they
			// are turned back on, with one notify at the end.
			setNotifyOnChange(false);
			clear();
			// The range runs from the calendar's start to exactly one month later, and the query
			// excludes the end.
			Calendar month = adjustCalendar(Calendar.MONTH);
			SimpleDateFormat format = new SimpleDateFormat("MMM");
			String outLabel = format.format(month.getTime());
			long startDate = month.getTimeInMillis();
	
			month.add(Calendar.MONTH, 1);
			long endDate = month.getTimeInMillis();
	
			Log.i("overtime.MSUM", "From " + new Date(startDate) + " to "
					+ new Date(endDate));
	
			// Sums duration per tag for tasks whose clock_in falls in the range, largest sum
			// first.
			Cursor cursor = db.rawQuery("SELECT tag, sum(duration) as dur from "
					+ "tasks where ("
					+ "clock_in >= ?) and ("
					+ "clock_in < ?) group by tag "
					+ "order by dur desc", new String[] {
					Long.toString(startDate), Long.toString(endDate) });
	
			long total = 0;
			try {
				while (cursor.moveToNext()) {
					SummaryRow row = new SummaryRow(cursor);
					// Tags totalling one minute (60,000 ms) or less are dropped from both the list
					// and the total; for example, 45 s on a tag is neither shown nor counted.
					if (row.duration > 60 * 1000) {						
						add(row);
						total += row.duration;
					}
				}
			} finally {
				cursor.close();
				// This also closes the database passed in, so the caller must not use it after
				// this call.
				db.close();
			}
	
			// A totals row is always added, even if the month is empty, in which case it shows 0.
			add(new SummaryRow(total));
			Log.i("overtime.MSUM", "Total " + total);
	
			// The header shows the short month name followed by the formatted total.
			weekLabel.setText(outLabel + " " + Timeline.formatHoursMinutes(total));
			setNotifyOnChange(true);
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SummaryRow item = getItem(position);
			LinearLayout vi;
			// Reuses the recycled row when one is given, and inflates a new one only when there is
			// none.
			if (convertView == null) {
				vi = (LinearLayout) inflater.inflate(R.layout.overview_item, parent, false);
			} else {
				vi = (LinearLayout) convertView;
			}
			
			TextView activity = (TextView) vi
					.findViewById(R.id.task_activity);
			TextView total = (TextView) vi.findViewById(R.id.task_total);

			switch (item.type) {
			case TOTALS:
			case ENTRY:
				activity.setText(item.type == RowType.TOTALS ? item.label : item.tag);
				String duration = Timeline.formatHoursMinutes(item.duration);
				// The excess is shown only with a nonzero target and more than a minute over it;
				// for example, 9 h logged against an 8 h offset gives the 9 h duration, a slash
				// and the 1 h excess.
				if (item.target != 0
						&& item.duration - item.target > 60 * 1000) {
					String target = Timeline
							.formatHoursMinutes(item.duration - item.target);
					total.setText(duration + "/" + target);
				} else {
					total.setText(duration);
				}
				vi.setBackgroundResource(R.color.tasks_entry);
				break;
	
			case HEADER:
				activity.setText(item.label);
				break;
	
			}
	
			return vi;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Only ENTRY rows can be clicked or checked; the totals row and positions past the end
			// return false.
			return position < getCount() && getItem(position).type == RowType.ENTRY;
		}
	}	
}

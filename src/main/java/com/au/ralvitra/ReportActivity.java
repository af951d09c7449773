/*
 * A report screen whose proceed step builds the report through the base class, sends it to the
 * print adapter, and then marks the screen as done. layoutId gives the base class its layout.
 */
package com.au.ralvitra;

import android.os.Bundle;

import com.au.ralvitra.export.Report;
import com.au.ralvitra.print.PrintAdapter;

public class ReportActivity extends BaseReportActivity {
	
	@Override
	public void proceed() {
		Report report = buildReport();
		PrintAdapter printer = new PrintAdapter(this);
		printer.print(report);
		setDoneLabel();
	}

	@Override
	protected int layoutId() {
		return R.layout.activity_report;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
}

/*
 * Collects the rows PdfWriter draws, in insertion order, plus a Title whose text PdfWriter writes
 * before the page number at the top of every page.
 */
package com.au.ralvitra.export;

import java.util.ArrayList;

public class Report {
  long reportId;
  long timestamp;
  Title title = new Title();
  ArrayList<PdfRow> rows = new ArrayList<>();

  public long getReportId() {
    return reportId;
  }

  public Report setReportId(long reportId) {
    this.reportId = reportId;
    return this;
  }

  public void addRow(PdfRow row) {
    rows.add(row);
  }

  public void setTitle(String s) {
    title.setText(s);
  }

  public long getTimestamp() {
    return timestamp;
  }

  public Report setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public Title getTitle() {
    return title;
  }

  /**
   * Returns the live list, so rows added later still reach PdfWriter.writeRows.
   */
  public ArrayList<PdfRow> getRows() {
    return rows;
  }
}

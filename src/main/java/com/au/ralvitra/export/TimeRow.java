/*
 * Draws a duration in bold at 85% of the width, then moves down three lines; the text is formatted
 * once, at construction.
 */
package com.au.ralvitra.export;

import com.au.ralvitra.db.Timeline;

public class TimeRow implements PdfRow {
  private final String text;

  public TimeRow(long duration) {
    this.text = Timeline.formatHoursMinutes(duration);
  }

  @Override
  public void write(PdfWriter writer) {
    writer.writeText(text, writer.boldPaint, 3, /* percent */ 85);
  }
}

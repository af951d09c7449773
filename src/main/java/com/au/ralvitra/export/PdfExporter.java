package com.au.ralvitra.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfExporter {
  private Context context;

  public PdfExporter(Context context) {
    this.context = context;
  }

  /**
   * PDF generation is supported from API level 19 (KitKat) on.
   */
  public static boolean isPdfSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  /**
   * A new writer per call, so no page state carries over between exports.
   */
  protected void writeReport(Report report, OutputStream output)
      throws IOException {
    // Write
    PdfWriter writer = new PdfWriter(context, output);
    writer.writeReport(report);
  }

  public boolean isPdfEnabled() {
    if (isPdfSupported()) {
      SharedPreferences preferences = context.getSharedPreferences("settings", Context
          .MODE_PRIVATE);
      // Off by default, so PDF export needs an explicit opt-in in the settings preferences.
      return preferences.getBoolean("report_pdf", false);
    }

    return false;
  }

  /**
   * Exports a report into a file in a PDF format.
   * @param file to export a report to
   * @param report is a summary to write out
   * @return true on strict success
   */
  public boolean export(final File file, final Report report) {
    // Stays false when PDF is disabled or when any write step throws.
    boolean success = false;

    if (isPdfEnabled()) {
      OutputStream stream = null;
      try {
        // Closing in the finally block flushes this buffer and releases the file on both paths.
        stream = new BufferedOutputStream(new FileOutputStream(file), 4098);
        writeReport(report, stream);
        Log.i("PdfCheck", "Report written to " + file.getAbsolutePath());
        success = true;

      } catch (final Exception e) {
        Log.e("PdfCheck", "Cannot write PDF to " + file.getAbsolutePath(), e);
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (final Exception e) {
            // The last buffered bytes were not written
            Log.e("PdfCheck", "Unable to close the file", e);
            success = false;
          }
        }
      }
    } else {
      // Also reached when the device supports PDF but the setting is off.
      Log.e("PdfCheck", "This device does not suppor PDF");
    }

    return success;
  }
}

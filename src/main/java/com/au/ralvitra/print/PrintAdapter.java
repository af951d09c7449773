/*
 * Passes a Report to the Android print framework. print registers this adapter with PrintManager.
 * onLayout draws the whole report to count its pages, and onWrite streams that document to the
 * printer's file descriptor, regenerating it when the requested ranges miss a page or the document
 * was already closed. The writer, report, attributes and current document are fields shared across
 * these callbacks, so print must run first and onLayout must come before onWrite. Each callback
 * draws in an AsyncTask and reports its result from onPostExecute.
 */
package com.au.ralvitra.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import com.au.ralvitra.export.PdfWriter;
import com.au.ralvitra.export.Report;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PrintAdapter extends PrintDocumentAdapter {
  Context context;

  PrintAttributes attributes;
  PrintedPdfDocument document;
  PdfWriter writer;
  Report report;

  public PrintAdapter(Context context) {
    this.context = context;
  }

  public void print(Report report) {
    Log.i("overtime.print", "Do print");
    try {
      this.report = report;
      // The output stream stays null because this adapter only calls generate and writes each
      // document itself in onWrite.
      this.writer = new PdfWriter(this.context, null);
      PrintManager pM = (PrintManager) this.context.getSystemService(Context.PRINT_SERVICE);

      if (pM == null) {
        Log.i("overtime.print", "No print service");
      } else {
        String title = report.getTitle().getText();
        Log.i("overtime.print", "Scheduling to print " + title);
        // The A4, 300 dpi attributes from createAttributes are offered as the initial print
        // settings.
        pM.print(title, this, writer.createAttributes());
      }
    } catch (Exception e) {
      Log.e("overtime.print", "Failed to print", e);
    }
  }

  @Override
  public void onLayout(
      PrintAttributes oldAttributes,
      final PrintAttributes newAttributes,
      CancellationSignal cancellationSignal,
      final LayoutResultCallback callback,
      Bundle metadata) {
    // Kept for onWrite, which regenerates with these attributes when only some pages are
    // requested.
    this.attributes = newAttributes;

    if (cancellationSignal.isCanceled()) {
      callback.onLayoutCancelled();
    } else {
      new AsyncTask<Long, Long, Long>() {
        protected Long compute(Long... args) {
          // Null ranges draw every page and record totalPages for coversAllPages. A document from
          // an earlier layout that no write has closed is released first.
          if (document != null) document.close();
          document = writer.generate(report, newAttributes, null);
          return 0L;
        }

        protected void finish(Long result) {
          int pageCount = writer.getPageCount();
          // Zero pages is reported as a layout failure rather than as an empty document.
          if (pageCount > 0) {
            PrintDocumentInfo info = new PrintDocumentInfo
                .Builder(writer.getTitle())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build();
            // Passing true marks the content as changed, so the framework requests a fresh write.
            callback.onLayoutFinished(info, true);
          } else {
            callback.onLayoutFailed("Page count calculation failed.");
          }
        }

        @Override
        protected Long doInBackground(Long... longs) {
          return compute(longs);
        }

        @Override
        protected void onPostExecute(Long result) {
          // onPostExecute runs on the main thread, so the layout callback is invoked there.
          finish(result);
        }
      }.execute(0L);
    }
  }

  @Override
  public void onWrite(
      final PageRange[] pages,
      final ParcelFileDescriptor destination,
      CancellationSignal cancellationSignal,
      final WriteResultCallback callback) {
    new AsyncTask<Long, Long, Long>() {
      protected Long compute(Long... args) {
        // When the ranges miss any page, or an earlier write has closed the document, a document
        // holding just those pages is built.
        if (document == null || !writer.coversAllPages(pages)) {
          // Release the previous document, if open, before regenerating it for the requested pages
          if (document != null) document.close();
          try {
            // With ranges, PdfWriter still counts every page but draws and finishes only the pages
            // inside them.
            document = writer.generate(report, attributes, pages);
          } catch (Exception e) {
            Log.e("overtime.print", "Failed to print", e);
            callback.onWriteFailed(e.toString());
            // The previous document was already closed above, so null makes the next write
            // regenerate instead of reusing it.
            document = null;
            return 1L;
          }
        }

        OutputStream out = null;
        try {
          out = new FileOutputStream(destination.getFileDescriptor());
          document.writeTo(out);
        } catch (IOException e) {
          callback.onWriteFailed(e.toString());
          // The finally block still closes and clears the document before this result reaches
          // finish.
          return 1L;
        } finally {
          // Closed after every write, so a later write without a new onLayout regenerates it.
          document.close();
          document = null;
        }

        return 0L;
      }

      protected void finish(Long result) {
        // A failed write has already been reported.
        if (result == 0L) callback.onWriteFinished(pages);
      }

      @Override
      protected Long doInBackground(Long... longs) {
        return compute(longs);
      }

      @Override
      protected void onPostExecute(Long result) {
        finish(result);
      }
    }.execute(0L);
  }
}

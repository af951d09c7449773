package com.au.ralvitra.export;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import com.au.ralvitra.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lays out every page so the cursor and page numbers match a full run; pages outside pageRanges
 * are measured but not drawn. writeReport writes A4 to output; generate returns the document for
 * printing.
 */
public class PdfWriter {
  Canvas canvas;
  Rect clipBounds;
  PrintedPdfDocument document;
  PdfDocument.Page page;

  Paint boldPaint;
  Paint textPaint;
  Paint.FontMetrics fontMetrics;
  RectF contentBounds;
  float lineHeight;
  // Vertical position
  float cursorY;
  int rowsPerPage;
  int rowsLeft;
  // Number of lines written on the current page
  int rowsWritten;

  protected OutputStream output;
  Context context;
  /**
   * Never equal to a page number, so the first needed page is always started; writeRows resets it
   * to -1.
   */
  private int startedPage = -1000;
  PageRange[] pageRanges;

  // Total number of pages, set after a generation without page ranges
  int totalPages;

  // Report to write out
  Report report;

  // 1-based index of the page on a document
  int pageNumber;

  public PdfWriter(Context context, OutputStream output) {
    this.output = output;
    this.context = context;
  }

  /**
   * Returns the lowest range start as a 1-based page number, or 0 with no ranges. For example,
   * ranges 3-5 and 1-2 give 2.
   */
  private int firstPage(PageRange[] pages) {
    if (pages == null || pages.length == 0)
      return 0;

    int first = pages[0].getStart();
    for (PageRange page : pages) {
      if (page.getStart() < first)
        first = page.getStart();
    }

    return 1 + first;
  }

  private void startPage() {
    pageNumber++;

    Log.i("overtime.pdfwriter", "On page " + pageNumber + " presetarted " + startedPage);
    boolean isNeeded = isPageInRanges(pageRanges, pageNumber);
    if (isNeeded) {
      Log.i("overtime.pdfwriter", "Must print " + pageNumber);
      // Skips restarting the page that was already started early to measure the canvas.
      if (startedPage != pageNumber) {
        page = document.startPage(pageNumber);
        startedPage = pageNumber;
        canvas = page.getCanvas();
        clipBounds = canvas.getClipBounds();
      } else {
        Log.i("overtime.pdfwriter", "Already on the page " + startedPage);
      }

    } else {
      Log.i("overtime.pdfwriter", "Must skip " + pageNumber);
      // First time we'll enter here from the pre-scan mode
      if (clipBounds == null) {
        // A page is still needed to measure the canvas bounds
        int prestart = firstPage(pageRanges);
        Log.i("overtime.pdfwriter", "Prestarting page " + prestart);

        page = document.startPage(prestart);
        startedPage = prestart;

        canvas = page.getCanvas();
        clipBounds = canvas.getClipBounds();
      }
    }

    // Only 95% of the page is used to improve our precision in accounting vertical position
    final float usable = 0.95f;
    // For example, a 600 x 800 clip gives a 570 x 760 content area.
    float width = (clipBounds.right - clipBounds.left) * usable;
    float height = (clipBounds.bottom - clipBounds.top) * usable;
    this.contentBounds = new RectF(
        /* left */ clipBounds.left,   /* top */ clipBounds.top,
        /* right */ clipBounds.left + width, /* bottom */ clipBounds.top + height);

    // Cleanup at the beginning, so cursor tracking is possible even during pre-scan
    rowsPerPage = (int) Math.floor(height / lineHeight);
    rowsLeft = rowsPerPage;
    rowsWritten = 0;
    // Starts two lines down so the first baseline sits below the top edge.
    cursorY = 2 * lineHeight;

    // Write page number at the top every page
    writePageNumber();
  }

  private void endPage() {
    if (isPageInRanges(pageRanges, pageNumber))
      document.finishPage(page);
  }

  private void writePageNumber() {
    String pageNumberText = context.getString(R.string.page, pageNumber);
    // Advances three lines, which count toward rowsWritten just like row lines.
    this.writeText(getTitle() + pageNumberText, boldPaint, 3, /* at percent */ 0);
  }

  public PrintedPdfDocument generate(Report report, PrintAttributes attributes,
                                     PageRange[] ranges) {
    this.pageRanges = ranges;

    // A zero left margin is taken as no margins chosen. The other settings are copied and the A4
    // defaults' margins are substituted.
    if (attributes.getMinMargins().getLeftMils() == 0) {
      Log.i("overtime.pdfwriter", "Margins seem not set, adjusting");
      PrintAttributes.Builder b = new PrintAttributes.Builder();
      try {
        b.setColorMode(attributes.getColorMode());
        b.setMediaSize(attributes.getMediaSize());
        b.setMinMargins(this.createAttributes().getMinMargins());
        b.setResolution(attributes.getResolution());
        b.setDuplexMode(attributes.getDuplexMode());
      } catch (NoSuchMethodError m) {
        // Some platform versions lack a few of these methods
        Log.e("overtime.pdfwriter", "Printing support incomplete, setting what we can: " + m);
      }
      // Builds with whatever settings were applied before any missing method.
      attributes = b.build();
    }

    this.initialize(report, attributes);
    return this.document;
  }

  /**
   * Writes a report into an output file as PDF, A4.
   *  @param report the report to write
   * @throws IOException if the document cannot be written to the output stream
   */
  public void writeReport(Report report)
      throws IOException {
    // Null ranges draw every page and record totalPages.
    pageNumber = 0;
    pageRanges = null;

    this.begin(report);

    // Flush
    try {
      document.writeTo(this.output);
    } finally {
      // Closed only after writeTo, since closing first would discard the pages.
      document.close();
    }
  }

  /**
   * Initializes the PDF writer and writes the whole report into a new document.
   * @param report Report to write
   * @param attributes Printer attributes
   */
  protected void initialize(Report report, PrintAttributes attributes) {
    this.report = report;
    this.document = new PrintedPdfDocument(context, attributes);

    this.textPaint = new Paint();
    this.boldPaint = new Paint();
    this.boldPaint.setTypeface(Typeface.DEFAULT_BOLD);

    this.textPaint.setAntiAlias(true);
    this.boldPaint.setAntiAlias(true);

    this.fontMetrics = new Paint.FontMetrics();
    // getFontMetrics returns the recommended line spacing, and half of it is one row. For example,
    // a spacing of 14 gives rows of 7.
    this.lineHeight = textPaint.getFontMetrics(fontMetrics) / 2;

    this.cursorY = this.lineHeight;

    writeRows();
  }

  public void writeLine(String text, int newlines, int percentPosition) {
    this.writeText(text, textPaint, newlines, percentPosition);
  }

  public void writeText(String text, Paint paint, int newlines, int percentPosition) {
    // Position is a percentage of the content width. For example, 85 on a 570-wide area gives left
    // + 484.5.
    float x = contentBounds.left + (contentBounds.width() * percentPosition) / 100;
    // Skipped pages still advance the cursor, so pagination matches a full run.
    if (isPageInRanges(pageRanges, pageNumber))
      canvas.drawText(text, x, this.cursorY, paint);

    // Zero newlines keeps the cursor, so the next text shares this baseline.
    if (newlines != 0) {
      this.cursorY += newlines * this.lineHeight;
      this.rowsWritten += newlines;
    }
  }

  /**
   * Determines if we have to do the next page flip or not.
   * @return True if a next page must be created and flushed
   */
  boolean isPageFull() {
    // Strictly greater, so a page holding exactly rowsPerPage lines is not yet full.
    return this.rowsWritten > this.rowsPerPage;
  }

  /**
   * Prediction of page flip.
   *
   * A forming overflow happens when too small number of rows remain unwritten on this page.
   *
   * No alternations are made in an internal storage, so at least nothing would be lost.
   *
   * @param rowsToWrite Number of rows to write prospectively
   * @return true if the given number of the rows cannot be fit at the bottom of the page.
   */
  boolean wouldOverflow(int rowsToWrite) {
    // For example, with 70 written, 6 wanted and 76 per page, the rows still fit.
    return (this.rowsWritten + rowsToWrite) > this.rowsPerPage;
  }

  /**
   * Checks whether the given ranges cover the pages of the generated document.
   *
   * @param ranges of pages, null means all pages
   * @return true if we can replace the regeneration with just writing to a stream
   */
  public boolean coversAllPages(PageRange[] ranges) {
    if (totalPages == -1) {
      Log.e("overtime.pdfwriter", "Asking for pagination, document not generated yet!");
      return true;
    }

    for (int i = 1; i <= totalPages; ++i) {
      if (!isPageInRanges(ranges, i))
        return false;
    }
    return true;
  }

  public boolean isPageInRanges(PageRange[] ranges, int pageNumber) {
    // PageRange indexes are 0-based, while pageNumber is 1-based.
    pageNumber = pageNumber - 1;

    // Null or empty ranges select every page.
    if (ranges == null || ranges.length == 0) {
      return true;
    }

    for (PageRange range : ranges) {
      Log.d("overtime.pdfwriter", "Range " + range.getStart() + " to " + range.getEnd() +
          " page " + pageNumber);

      if (pageNumber >= range.getStart() && pageNumber <= range.getEnd())
        return true;
    }

    return false;
  }

  /**
   * Writes all the rows as the PdfRow items onto the document.
   */
  public void writeRows() {
    pageNumber = 0;
    // -1 matches no page number, so startPage opens the first needed page.
    startedPage = -1;
    startPage();

    ArrayList<PdfRow> rows = report.getRows();
    Log.i("overtime.pdfwriter", "Report rows " + rows.size());

    for (int i = 0; i < rows.size(); ++i) {
      // Checked before each row, so a row is never split but may run past rowsPerPage.
      if (isPageFull())
        nextPage();
      rows.get(i).write(this);
    }

    endPage();

    // Important: save the total page count when valid
    if (pageRanges == null || pageRanges.length == 0) {
      totalPages = pageNumber;
    }
  }

  /**
   * Prepares the document and the page to use by the PDF writer.
   * @param report to write
   */
  protected void begin(Report report) {
    this.report = report;
    // Uses the fixed A4 300dpi attributes, not any printer settings.
    this.initialize(report, this.createAttributes());
  }

  /**
   * @return number of pages at least generated so far during the loading or previous generation
   */
  public int getPageCount() {
    // Counts all pages laid out, including those outside the ranges.
    return pageNumber;
  }

  /**
   * Starts writing a next page, flushing the previous one.
   */
  public void nextPage() {
    // Ends the page before starting another, because the document allows only one open page.
    endPage();
    startPage();
  }

  public String getTitle() {
    return report.getTitle().getText();
  }

  public PrintAttributes createAttributes() {
    PrintAttributes.Builder b = new PrintAttributes.Builder();

    b.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
    b.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
    // 300 dpi both ways; the id and label are free text.
    b.setResolution(new PrintAttributes.Resolution("overtime-control-300dpi", "A4 300dpi",
        /* horizontal */ 300, /* vertical */ 300));
    // Margins are in mils, so 250 is a quarter inch on each side.
    b.setMinMargins(new PrintAttributes.Margins(250, 250, 250, 250));

    return b.build();
  }
}

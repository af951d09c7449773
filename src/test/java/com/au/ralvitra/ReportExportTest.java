/*
 * Covers the ways a report is produced. The report menu of Progress writes HTML or PDF into dir or
 * prints. ReportActivity prints a chosen date range, and MonthSummary exports the month it shows.
 * PdfExporter, PdfWriter and PrintAdapter are also used directly on a Report filled by
 * TaskDatabase.writeReport. Output files are found by month-based names and read back as text.
 * Export target, format and folder come from the settings preferences, which tests change between
 * menu calls to reach each branch. Tapping button1 starts a running entry, which reports mark with
 * "+".
 */
package com.au.ralvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import com.au.ralvitra.db.TaskDatabase;
import com.au.ralvitra.export.PdfExporter;
import com.au.ralvitra.export.PdfWriter;
import com.au.ralvitra.export.Report;
import com.au.ralvitra.print.PrintAdapter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5: report menu, print report range, month overview export, PDF pages, running entry. */
public class ReportExportTest extends ReportTestBase {

  /**
   * The date as reports print it: year.month.day followed by the weekday name.
   */
  static String day(long t) {
    return new SimpleDateFormat("yyyy.MM.dd EEEE").format(new Date(t));
  }

  /** The export named by this month, or by the next one if the export crossed into it. */
  String read(long before, String suffix) throws Exception {
    // If the clock crossed into a new month between before and the export, the file carries the
    // newer month's name, so that name is tried next.
    File f = new File(dir, new SimpleDateFormat("yyyy.MMMM").format(new Date(before)) + suffix);
    f = f.exists() ? f : new File(dir, new SimpleDateFormat("yyyy.MMMM").format(new Date()) + suffix);
    // PDFs are read through pdfText; anything else is read as raw bytes in the default charset.
    return suffix.endsWith("pdf") ? pdfText(f) : new String(Files.readAllBytes(f.toPath()));
  }

  @Test
  public void reportMenuExportsThisMonth() throws Exception {
    recordDays();
    toSdCard("export_target");
    Progress p = progress();
    p.findViewById(R.id.button1).performClick();
    long now = System.currentTimeMillis();
    menu(p, R.id.report);
    String html = read(now, "+.html");
    // Topic prefixes are expected in upper case: "n-Office work" appears as "N-Office work". "Old"
    // lies in last month, so it must not appear in this month's report.
    assertTrue(html, html.contains(day(at(0, 1, 9))) && html.contains(day(at(0, 2, 9))) && html.contains("N-Office work")
        && html.contains(">09:00<") && html.contains(">10:30<") && html.contains("+</td>") && !html.contains("Old"));

    settings().edit().putBoolean("report_pdf", true).commit();
    menu(p, R.id.report);
    String pdf = read(now, "+.pdf");
    // The day line sums N-Office work's 1:30 and Meeting's 0:30 to 2:00, and the month totals
    // 3:00.
    assertTrue(pdf, pdf.contains("N-Office work 09:00 10:30\nMeeting 13:00 13:30\n2:00") && pdf.contains("+")
        && pdf.contains("Time worked: 3:00") && !pdf.contains("Old"));
    settings().edit().putString("export_location", "/dev/null/x").commit(); // no PDF can be written
    menu(p, R.id.report);
    assertEquals(p.getString(R.string.no_file_available), ShadowToast.getTextOfLatestToast());

    // With PRINT as the target, the report goes to the print path that printed() captures.
    settings().edit().putString("export_target", "PRINT").commit();
    menu(p, R.id.report);
    assertTrue(pdfText(printed()).contains("Meeting 13:00 13:30"));
  }

  static void pick(ReportActivity r, int view, long t) {
    r.findViewById(view).performClick();
    DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(t);
    d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper lets the date callback update the activity before the caller goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void printReportPrintsTheRangeWithTheRunningEntryOnlyIfItStartedInside() throws Exception {
    recordDays();
    Progress p = progress();
    p.findViewById(R.id.button1).performClick();
    // The last action time is expected to end both the work-history span and the default range.
    long last = settings().getLong("timeline.lastAction", 0);
    menu(p, R.id.print_report);
    ReportActivity r = Robolectric.buildActivity(ReportActivity.class,
        shadowOf(p).getNextStartedActivityForResult().intent).setup().get();
    // The note is filled in later, so the test polls until it has text.
    waitFor(() -> text(r, R.id.note).length() > 0);
    SimpleDateFormat d = new SimpleDateFormat(r.getString(R.string.date_format));
    // The span runs from the earliest record, day 15 of last month at 9:00, to the last action.
    assertEquals(r.getString(R.string.work_history_spans, d.format(new Date(at(-1, 15, 9))), d.format(new Date(last))),
        text(r, R.id.note));
    Calendar monthBefore = Calendar.getInstance();
    monthBefore.setTimeInMillis(last);
    monthBefore.add(Calendar.MONTH, -1);
    d = new SimpleDateFormat(r.getString(R.string.date_format_pick));
    // The default range runs from one month before the last action up to the last action.
    assertEquals(d.format(monthBefore.getTime()) + d.format(new Date(last)),
        text(r, R.id.addEntryStartDate) + text(r, R.id.addEntryEndDate));

    // Moving the start back to the earliest record brings "Old" into the range. The running entry
    // started inside the range, so it is printed with "+".
    pick(r, R.id.addEntryStartDate, at(-1, 15, 9));
    r.findViewById(R.id.proceed).performClick();
    File printed = printed();
    // After printing, the cancel button shows the R.string.don text.
    assertEquals(r.getString(R.string.don), text(r, R.id.cancel_button));
    String pdf = pdfText(printed);
    // Excluding "1970" checks that no entry is printed at time zero.
    assertTrue(pdf, pdf.contains("Old 09:00 09:45") && pdf.contains("Meeting 13:00 13:30") && pdf.contains("+")
        && !pdf.contains("1970"));

    // A range that ended before the running entry started leaves it out.
    assertTrue(printed.delete());
    // Ending the range on day 15 of last month leaves only Old's 0:45 and drops the running entry.
    pick(r, R.id.addEntryEndDate, at(-1, 15, 9));
    r.findViewById(R.id.proceed).performClick();
    pdf = pdfText(printed());
    assertTrue(pdf, pdf.contains("Time worked: 0:45") && !pdf.contains("+") && !pdf.contains("Office"));
  }

  @Test
  public void printReportSumsALongRange() throws Exception {
    for (int d = 1; d <= 25; d++) record("Long", at(-1, d, 0), 24 * 60); // 600 hours
    Progress p = progress();
    p.findViewById(R.id.button1).performClick();
    menu(p, R.id.print_report);
    ReportActivity r = Robolectric.buildActivity(ReportActivity.class,
        shadowOf(p).getNextStartedActivityForResult().intent).setup().get();
    waitFor(() -> text(r, R.id.note).length() > 0);
    pick(r, R.id.addEntryStartDate, at(-1, 1, 0));
    r.findViewById(R.id.proceed).performClick();
    String pdf = pdfText(printed());
    // Every one of the 25 days has its own 24:00 day total, so splitting on that line gives 25
    // separators.
    assertEquals(pdf, 25, pdf.split("\n24:00\n").length - 1);
    assertTrue(pdf, pdf.endsWith("Time worked: 600:00"));
  }

  @Test
  public void monthOverviewExportsTheShownMonth() throws Exception {
    recordDays();
    toSdCard("export_target");
    Progress p = progress();
    menu(p, R.id.overview);
    MonthSummary m = Robolectric.buildActivity(MonthSummary.class,
        shadowOf(p).getNextStartedActivityForResult().intent).setup().get();
    // The label fills in later. Going back one month shows the previous month, whose only record
    // is Old's 0:45.
    waitFor(() -> text(m, R.id.week_of_year).length() > 0);
    m.findViewById(R.id.backward).performClick();
    String previous = new SimpleDateFormat("MMM").format(new Date(at(-1, 1, 0)));
    waitFor(() -> text(m, R.id.week_of_year).equals(previous + " 0:45"));

    // The export file is named from the shown month with R.string.yyyy_mmmm_format.
    String name = new SimpleDateFormat(m.getString(R.string.yyyy_mmmm_format)).format(new Date(at(-1, 1, 0)));
    menu(m, R.id.export_month);
    String html = new String(Files.readAllBytes(new File(dir, name + ".html").toPath()));
    // Only the shown month is exported, so last month's Old appears and this month's Office entry
    // does not.
    assertTrue(html.contains("Old") && html.contains(">09:45<") && !html.contains("Office"));
    settings().edit().putBoolean("report_pdf", true).commit();
    menu(m, R.id.export_month);
    assertTrue(pdfText(new File(dir, name + ".pdf")).contains("Old 09:00 09:45"));
    settings().edit().putString("export_target", "PRINT").commit();
    menu(m, R.id.export_month);
    String pdf = pdfText(printed());
    assertTrue(pdf, pdf.contains("Old 09:00 09:45") && !pdf.contains("Office"));

    settings().edit().putString("export_target", "SD_CARD").putString("export_location", "/dev/null/x").commit();
    for (boolean asPdf : new boolean[] {false, true}) { // an unwritable folder: no file is saved
      settings().edit().putBoolean("report_pdf", asPdf).commit();
      menu(m, R.id.export_month);
      assertEquals(m.getString(R.string.no_file_available), ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void pdfPagesHaveTitlePageNumberDaysEntriesAndTotals() throws Exception {
    Calendar c = Calendar.getInstance();
    // clear followed by a fixed date makes the page titles predictable: 2024.01.01 is a Monday.
    c.clear();
    c.set(2024, Calendar.JANUARY, 1, 9, 0);
    long first = c.getTimeInMillis();
    // 20 days each get task-a for 1 hour and b for 30 minutes, giving 1:30 a day and 30:00
    // overall.
    for (int d = 0; d < 20; d++, c.add(Calendar.DAY_OF_MONTH, 1)) {
      record("task-a", c.getTimeInMillis(), 60);
      record("b", c.getTimeInMillis() + 2 * 3600000L, 30);
    }
    Report report = new Report();
    // "run-x" began 30 minutes ago and has no stored end. It appears as "+" with 0:30 and raises
    // the total to 30:30.
    new TaskDatabase(RuntimeEnvironment.getApplication()).writeReport(report, first, c.getTimeInMillis(),
        "run-x", System.currentTimeMillis() - 1800000, null);
    settings().edit().putBoolean("report_pdf", true).commit();
    File file = new File(dir, "r.pdf");
    assertTrue(new PdfExporter(RuntimeEnvironment.getApplication()).export(file, report));

    String[] pages = pdf(file);
    assertTrue(pages.length > 1);
    for (int i = 0; i < pages.length; i++) {
      // Every page repeats the report title and carries its own page number.
      assertTrue(pages[i], pages[i].startsWith("Work report 2024.01.01 Monday") && pages[i].contains("   page " + (i + 1)));
      // A day title is never left alone at the bottom of a page.
      assertFalse(pages[i].substring(pages[i].lastIndexOf('\n') + 1).matches("\\d{4}\\.\\d\\d\\.\\d\\d .*"));
    }
    String all = String.join("\n", pages);
    // Each of the 20 days has one task-a line, with its prefix upper-cased to "TASK-a".
    assertEquals(20, all.split("TASK-a 09:00 10:00").length - 1);
    assertEquals(20, all.split("\n1:30\n").length - 1);
    assertTrue(all.contains("2024.01.20 Saturday") && all.contains("RUN-x") && all.contains("+\n0:30")
        && all.endsWith("Time worked: 30:30"));
    // Printing all pages reuses the laid-out document; a range without the last page does not.
    PdfWriter w = new PdfWriter(RuntimeEnvironment.getApplication(), null);
    // generate lays out the document before coversAllPages is asked about it.
    w.generate(report, w.createAttributes(), null).close();
    assertTrue(w.coversAllPages(new PageRange[] {PageRange.ALL_PAGES}));
    // Pages 0 to length - 2 leave out the last page.
    assertFalse(w.coversAllPages(new PageRange[] {new PageRange(0, pages.length - 2)}));
  }

  @Test
  public void printAdapterWritesAgainWithoutANewLayout() throws Exception {
    recordDays();
    Report report = new Report();
    // The range from 0 to Long.MAX_VALUE with no running tag puts every recorded entry in the
    // report.
    new TaskDatabase(RuntimeEnvironment.getApplication()).writeReport(report, 0, Long.MAX_VALUE, null, 0, null);
    PrintAdapter adapter = new PrintAdapter(RuntimeEnvironment.getApplication());
    // print runs a layout and a first write, which printed() collects. The onWrite call below then
    // writes again with no new layout.
    adapter.print(report);
    printed();
    File again = new File(dir, "again.pdf");
    boolean[] finished = {false};
    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, ParcelFileDescriptor.open(again,
        ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE), new CancellationSignal(),
        new PrintDocumentAdapter.WriteResultCallback() {
          @Override
          public void onWriteFinished(PageRange[] pages) {
            finished[0] = true;
          }
        });
    // The write finishes through work posted to the main looper, so idling lets the callback run.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(finished[0] && pdfText(again).contains("Meeting 13:00 13:30"));
  }

  @Test
  public void pdfExportFailsWhenTheLastBytesCannotBeWritten() {
    settings().edit().putBoolean("report_pdf", true).commit();
    // export is expected to return false even when the failure only shows up when the stream is
    // closed.
    PdfExporter exporter = new PdfExporter(RuntimeEnvironment.getApplication()) {
      @Override
      protected void writeReport(Report report, OutputStream output) throws IOException {
        output.write('%'); // stays in the buffer until the stream is closed
      }
    };
    assertFalse(exporter.export(new File("/dev/full"), new Report())); // a full disk
  }
}

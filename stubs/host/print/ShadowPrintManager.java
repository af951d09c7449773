/*
 * Stand-in for the print framework behind android.print.PrintManager (the print spooler and its
 * printer), which Robolectric lacks. It is a Robolectric shadow, registered for every Robolectric
 * run by "shadows=" in src/test/resources/robolectric.properties, and is never made outside
 * Robolectric. It acts as a "save as PDF" printer that takes the attributes the app offers: print
 * runs the adapter as the spooler does (onStart, onLayout, then onWrite of all pages into
 * <print.dir>/<job name>.pdf, onFinish), its callbacks arriving on the main looper. print.dir is a
 * system property, by default the folder "print" in java.io.tmpdir.
 */
package host.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class ShadowPrintManager {

  @Implementation
  protected PrintJob print(String name, final PrintDocumentAdapter adapter,
                           PrintAttributes attributes) {
    File dir = new File(System.getProperty("print.dir",
        new File(System.getProperty("java.io.tmpdir"), "print").getPath()));
    dir.mkdirs();
    final File out = new File(dir, name.replaceAll("[^\\w .-]", "_") + ".pdf");
    adapter.onStart();
    adapter.onLayout(null, attributes, new CancellationSignal(),
        new PrintDocumentAdapter.LayoutResultCallback() {
          @Override
          public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            try {
              final ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                  ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                      | ParcelFileDescriptor.MODE_TRUNCATE);
              adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                  new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                      finish(fd);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                      out.delete();
                      finish(fd);
                    }
                  });
            } catch (IOException e) {
              adapter.onFinish();
            }
          }

          @Override
          public void onLayoutFailed(CharSequence error) {
            adapter.onFinish();
          }

          private void finish(ParcelFileDescriptor fd) {
            try {
              fd.close();
            } catch (IOException e) {
              // Already closed
            }
            adapter.onFinish();
          }
        }, new Bundle());
    return null;
  }
}

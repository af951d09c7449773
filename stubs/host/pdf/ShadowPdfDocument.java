/*
 * Stand-in for the native side of android.graphics.pdf.PdfDocument (and so of
 * android.print.pdf.PrintedPdfDocument), which Robolectric lacks. It is a Robolectric shadow,
 * registered for every Robolectric run by "shadows=" in src/test/resources/robolectric.properties,
 * and is never made outside Robolectric. Each page gets a Canvas whose bounds are the page's
 * content rect and which keeps the text drawn on it (text, position, size, bold); writeTo lays
 * those pages out as a real PDF through Apache PDFBox.
 */
package host.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

  /** What a page's canvas was given to draw, in the canvas's own units (points). */
  public static class PageCanvas extends Canvas {
    public final List<Object[]> texts = new ArrayList<>();
    final int width;
    final int height;

    PageCanvas(int width, int height) {
      this.width = width;
      this.height = height;
    }

    @Override
    public boolean getClipBounds(Rect bounds) {
      bounds.set(0, 0, width, height);
      return true;
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
      boolean bold = paint.getTypeface() != null && paint.getTypeface().isBold();
      texts.add(new Object[] {text, x, y, paint.getTextSize(), bold});
    }
  }

  private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
  /** The canvases of the finished pages, in page order. */
  private final List<PageCanvas> drawn = new ArrayList<>();
  private PdfDocument.Page current;
  private boolean closed;

  @Implementation
  protected void __constructor__() {
  }

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
    if (closed) {
      throw new IllegalStateException("document is closed!");
    }
    if (current != null) {
      throw new IllegalStateException("current page not finished!");
    }
    Rect content = pageInfo.getContentRect();
    try {
      Constructor<PdfDocument.Page> make = PdfDocument.Page.class.getDeclaredConstructor(
          Canvas.class, PdfDocument.PageInfo.class);
      make.setAccessible(true);
      current = make.newInstance(new PageCanvas(content.width(), content.height()), pageInfo);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    return current;
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    if (closed) {
      throw new IllegalStateException("document is closed!");
    }
    if (page == null || page != current) {
      throw new IllegalStateException("invalid page");
    }
    pages.add(page.getInfo());
    drawn.add((PageCanvas) page.getCanvas());
    current = null;
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    if (closed) {
      throw new IllegalStateException("document is closed!");
    }
    if (current != null) {
      throw new IllegalStateException("current page not finished!");
    }
    PDType1Font plain = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    try (PDDocument pdf = new PDDocument()) {
      for (int i = 0; i < pages.size(); i++) {
        PdfDocument.PageInfo info = pages.get(i);
        Rect content = info.getContentRect();
        PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        pdf.addPage(page);
        try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
          for (Object[] t : drawn.get(i).texts) {
            PDType1Font font = (Boolean) t[4] ? bold : plain;
            cs.beginText();
            cs.setFont(font, (Float) t[3]);
            // Canvas y runs down from the content rect's top; PDF y runs up from the page bottom.
            cs.newLineAtOffset(content.left + (Float) t[1],
                info.getPageHeight() - content.top - (Float) t[2]);
            cs.showText(encodable(font, (String) t[0]));
            cs.endText();
          }
        }
      }
      // Like the real writeTo, the caller's stream stays open.
      pdf.save(new FilterOutputStream(out) {
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
          out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
          flush();
        }
      });
    }
  }

  /** Characters the standard font cannot show become '?'. */
  private static String encodable(PDType1Font font, String text) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
      String c = new String(Character.toChars(text.codePointAt(i)));
      try {
        font.encode(c);
        sb.append(c);
      } catch (IllegalArgumentException e) {
        sb.append('?');
      }
    }
    return sb.toString();
  }

  @Implementation
  protected void close() {
    if (current != null) {
      throw new IllegalStateException("current page not finished!");
    }
    closed = true;
  }

  @Implementation
  protected void finalize() {
  }
}

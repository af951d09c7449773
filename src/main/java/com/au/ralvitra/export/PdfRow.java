package com.au.ralvitra.export;

/**
 * Implementations draw through the writer, which tracks the vertical cursor and page breaks.
 */
public interface PdfRow {
  /**
   * Writes this row to a canvas onto a specific page.
   *  @param writer is a class wrapping the canvas, text paint and it's cursor position on a page
   */
  void write(PdfWriter writer);
}

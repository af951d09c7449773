/*
 * Bold heading row that first starts a new page when fewer than six lines remain on the current
 * one; PdfWriter also prints a Report's Title text at the top of every page.
 */
package com.au.ralvitra.export;

public class Title implements PdfRow {
  String text;

  public Title() {
    this("");
  }

  public Title(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public void write(PdfWriter writer) {
    // To fit this on the same page
    if (writer.wouldOverflow(6)) {
      writer.nextPage();
    }

    writer.writeText(this.text, writer.boldPaint, 3, 0);
  }

  public void setText(String text) {
    this.text = text;
  }
}

package com.au.ralvitra.export;

/**
 * Setters return this so calls can be chained; id, start and duration are stored, but write draws
 * only name, description and value.
 */
public class InvoiceRow implements PdfRow {
  private long id;
  private long duration;
  private long start;
  private String name;
  private String description;
  private String value;

  public long getStart() {
    return start;
  }

  public InvoiceRow setStart(long start) {
    this.start = start;
    return this;
  }

  public InvoiceRow setDescription(String description) {
    this.description = description;
    return this;
  }

  @Override
  public void write(PdfWriter writer) {
    // Name, description and value share one baseline at 5%, 70% and 85% of the width; only the
    // last call moves down, by two lines.
    writer.writeLine(name, /* newLines */ 0, /* percent */ 5);
    writer.writeLine(description, /* newLines */ 0, /* percent */ 70);
    writer.writeLine(value, /* newLines */ 2, /* percent */ 85);
  }

  public long getId() {
    return id;
  }

  public InvoiceRow setId(long id) {
    this.id = id;
    return this;
  }

  public InvoiceRow setValue(String value) {
    this.value = value;
    return this;
  }

  public long getDuration() {
    return duration;
  }

  public InvoiceRow setDuration(long duration) {
    this.duration = duration;
    return this;
  }

  public InvoiceRow setName(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public String getValue() {
    return value;
  }

  public String getName() {
    return name;
  }
}

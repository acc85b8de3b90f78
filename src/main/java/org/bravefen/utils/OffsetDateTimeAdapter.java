/*
 * Converts OffsetDateTime values to and from ISO offset date-time text, parsing with
 * OffsetDateTime's default format and formatting with ISO_OFFSET_DATE_TIME.
 */
package org.bravefen.utils;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

public class OffsetDateTimeAdapter {

  public static OffsetDateTime unmarshalString(String v) {
    return OffsetDateTime.parse(v);
  }

  public static String marshalToString(OffsetDateTime v) {
    return v.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }

}

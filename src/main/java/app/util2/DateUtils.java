/*
 * Formats and parses timestamps as UTC text at minute or millisecond precision, formats dates for
 * display in the default locale, and reads the current Unix time in seconds. The two shared
 * SimpleDateFormat fields hold mutable state, and each method resets them to UTC before use.
 */
package app.util2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtils {
  private static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
  /**
   * Seconds and milliseconds in this pattern are separated by a colon, not a dot.
   */
  private static final SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS'Z'");

  public static String formatUtcMillis(Date d) {
    millisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return millisFormat.format(d);
  }

  public static String formatUtcMinutes(Date d) {
    minuteFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return (minuteFormat.format(d));
  }

  public static Date parseUtcMinutes(String strDate) {
    minuteFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return minuteFormat.parse(strDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // Reached only when the text does not match the minute pattern; the current time is returned
    // in place of a parsed value.
    return new Date();
  }

  public static String formatLocalDateTime(Date date) {

    // Uses the long date style with the short time style, in the default locale and time zone.
    DateFormat mediumDateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
        DateFormat.SHORT,
        Locale.getDefault());
    return mediumDateFormat.format(date);
  }

  public static long currentUnixTime() {
    // Integer division truncates, so 1999 ms gives 1 second.
    long seconds = System.currentTimeMillis() / 1000l;
    return seconds;
  }
}

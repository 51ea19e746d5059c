/*
 * Parses server date strings with the app's shared DATE_BACK format and turns an issue date into a
 * display label of day, capitalized month name and year, or month and year alone for some
 * periodicities.
 */
package ru.fensazo.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.api.object.IssueObject;

public class Formatter {
  /**
   * Throws ParseException on unreadable input; parseDateOrNull turns that into null.
   */
  protected static Date parseDate(String toParse) throws ParseException {
    return FensazoApp.DATE_BACK.parse(toParse);
  }

  /**
   * A date in the server's format, null when there is none or it can't be read.
   */
  public static Date parseDateOrNull(String toParse) {
    if (toParse == null) {
      return null;
    }
    try {
      return parseDate(toParse);
    } catch (ParseException e) {
      return null;
    }
  }

  public static String issueNumberAndDateFormatted(String date, int periodicity) {
    return issueNumberAndDateFormatted(null, date, periodicity);
  }

  public static String issueNumberAndDateFormatted(final String prefix, final String date, int periodicity) {
    final StringBuilder string = new StringBuilder();
    // A null date, or one that fails to parse, yields an empty string, since nothing is appended
    // before parsing.
    if (null != date) {
      try {
        final Date parsedDate = parseDate(date);
        String monthDateFormat;
        final Calendar c = new GregorianCalendar();
        c.setTime(parsedDate);

        // Periodicity above 2 drops the day number and takes the month name from IssueObject.
        if (!isPeriodicityOnlyMonth(periodicity)) {
          string.append(c.get(Calendar.DAY_OF_MONTH)).append(" ");
          monthDateFormat = new SimpleDateFormat("MMMM", Locale.getDefault()).format(parsedDate);
        } else {
          monthDateFormat = IssueObject.getMonthWithoutNumberOfDay(c, Locale.getDefault());
        }
        // Uppercases only the first letter, because some locales format month names in lowercase;
        // an empty name is left alone.
        if (monthDateFormat.length() > 0) {
          char[] dateChars = monthDateFormat.toCharArray();
          dateChars[0] = Character.toUpperCase(dateChars[0]);
          monthDateFormat = new String(dateChars);
        }
        string.append(monthDateFormat).append(" ");
        string.append(String.valueOf(c.get(Calendar.YEAR)));
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    return string.toString();
  }

  /**
   * Values 3 and up count as month-only; 2 and below include the day.
   */
  public static boolean isPeriodicityOnlyMonth(final int periodicity) {
    return periodicity > 2;
  }
}

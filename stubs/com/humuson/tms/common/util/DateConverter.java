package com.humuson.tms.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the date helper of the maker's own common library, which no registry serves.
 * Only the two methods that this project calls, with real SimpleDateFormat formatting.
 */
public class DateConverter
{
  public static String getCurrentDate(String pattern)
  {
    return new SimpleDateFormat(pattern).format(new Date());
  }

  /** Reformats value from one pattern to another; a value that does not parse is returned as it is. */
  public static String getFormattedDate(String value, String fromPattern, String toPattern)
  {
    if (value == null || value.isEmpty())
    {
      return value;
    }
    try
    {
      return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(value));
    }
    catch (ParseException e)
    {
      return value;
    }
  }
}

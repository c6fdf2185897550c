package com.sollalia.shobshopapp.utils;

public class ValueParserUtil {

  public static int parseInt(String value, int defaultValue) {
    value = parsePlainValue(value);
    int result = defaultValue;
    // Any parse failure returns defaultValue, including decimals such as "1.5" and numbers beyond
    // the int range.
    try {
      result = Integer.parseInt(value);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Call {@see: parseInt()} and initial the original value as 0
   */
  public static int parseInt(String value) {
    return parseInt(value, 0);
  }

  public static long parseLong(String value, long defaultValue) {
    value = parsePlainValue(value);
    long result = defaultValue;
    try {
      result = Long.parseLong(value);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Call {@see: parseLong()} and initial the original value as 0
   */
  public static long parseLong(String value) {
    return parseLong(value, 0);
  }

  public static double parseDouble(String value, double defaultValue) {
    value = parsePlainValue(value);
    double result = defaultValue;
    try {
      // Unlike the integer parsers, this also accepts "NaN", "Infinity" and surrounding
      // whitespace.
      result = Double.parseDouble(value);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Call {@see: parseDouble()} and initial the original value as 0
   */
  public static double parseDouble(String value) {
    return parseDouble(value, 0);
  }

  /**
   * removing any , for conversion to numeric value.
   */
  private static String parsePlainValue(String value) {
    // Commas are removed, so "1,234" becomes 1234, but "1,5" becomes 15, not 1.5. The value must
    // not be null, since this runs outside the try.
    return value.replace(",", "");
  }

  public static float parseFloat(String value, float defaultValue) {
    value = parsePlainValue(value);
    float result = defaultValue;
    try {
      result = Float.parseFloat(value);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Call {@see: parseFloat()} and initial the original value as 0
   */
  public static float parseFloat(String value) {
    return parseFloat(value, 0);
  }
}

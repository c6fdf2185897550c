/*
 * Writes messages to the Android error log under the shared static TAG and can also show them as
 * toasts. The public enable flag silences the varargs e and both toast methods.
 */
package com.sollalia.shobshopapp.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * A class to help debugging android project.
 */
public class Logg {
  public static String TAG = "Log";
  public static boolean enable = true;

  /**
   * Logs all parts joined by spaces.
   */
  public static void e(String... msg) {
    if (!enable) {
      return;
    }
    String message = "";
    for (int i = 0; i < msg.length; i++) {
      // Each part gets a trailing space, so ("a", "b") becomes "a b ".
      message += msg[i];
      message += " ";
    }
    Log.e(TAG, message);
  }

  /**
   * Implicit call of {@link #e(String...)}
   */
  public static void LongToast(Context context, String... msg) {
    if (!enable) {
      return;
    }
    String message = "";
    for (int i = 0; i < msg.length; i++) {
      message += msg[i];
      message += " ";
    }
    e("longToast", message);
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Implicit call of {@link #e(String...)}
   */
  public static void shortToast(Context context, String... msg) {
    if (!enable) {
      return;
    }
    String message = "";
    for (int i = 0; i < msg.length; i++) {
      message += msg[i];
      message += " ";
    }
    e("shortToast", message);
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * A one-argument call picks this overload over the varargs one, so it logs even when enable is
   * false.
   */
  public static void e(String s) {
    Log.e(TAG,s);
  }
}

/*
 * Converts dp to pixels, rounding to the nearest whole pixel: 10 dp at density 1.25 is 12.5, which
 * rounds to 13.
 */
package com.sollalia.shobshopapp.utils;

import android.content.Context;

public class Utils {

  /**
   * The pixels for that many dp at the display's density.
   */
  public static int dpToPx(Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }
}

/*
 * Each call reads one value from the Resources of the given context, so the answer follows that
 * context's configuration and its resource qualifiers.
 */
package com.galbelor.roro;

import android.content.Context;

/**
 * Reads the layout settings of the app's resources.
 */
final class LayoutHelper {
  /**
   * Static helpers only; never instantiated.
   */
  private LayoutHelper() {
  }

  /**
   * Whether grids adapt their column count to their width.
   */
  static boolean useAdaptiveColumns(final Context context) {
    return context.getResources().getBoolean(R.bool.use_adaptive_columns);
  }

  /**
   * The width, in pixels, at which a grid shows the number of columns it asks for.
   */
  static int getReferenceWidth(final Context context) {
    return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
  }
}

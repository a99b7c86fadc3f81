/*
 * Keeps one static, process-wide scrolling flag, written by changeScrollState and read by
 * isScrolling.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

public class ScrollState {
  private static boolean isScrolling = false;

  protected ScrollState() {
  }

  public static void changeScrollState(boolean scrollStatus) {
    ScrollState.isScrolling = scrollStatus;
  }

  public static boolean isScrolling() {
    return ScrollState.isScrolling;
  }
}

/*
 * Callback pair that is told when scrolling starts and stops.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

public interface ScrollListener {
  void onStartedScrolling();

  void onStoppedScrolling();
}

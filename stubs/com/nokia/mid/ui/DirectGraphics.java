/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves: only the
 * polygon fill this game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
  /** Fills the polygon of n points (xs[i] + xOff, ys[i] + yOff) in argb, alpha included. */
  void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb);
}

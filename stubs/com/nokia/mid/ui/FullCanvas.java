/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves: a plain
 * full-screen Canvas, written from what this game calls, so that it runs in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand; this one accepts commands as a
 * plain Canvas does.
 */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    this.setFullScreenMode(true);
  }
}

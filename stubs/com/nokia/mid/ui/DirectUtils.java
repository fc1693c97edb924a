/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves: wraps a MIDP
 * Graphics so that DirectGraphics.fillPolygon draws through an RGB image with alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
  private DirectUtils() {
  }

  /**
   * Nokia's getDirectGraphics returns an object on the same graphics context; this one draws each
   * polygon as a separate alpha image, and the class lacks Nokia's image factories.
   */
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; ++i) {
          minX = Math.min(minX, xs[i] + xOff);
          maxX = Math.max(maxX, xs[i] + xOff);
          minY = Math.min(minY, ys[i] + yOff);
          maxY = Math.max(maxY, ys[i] + yOff);
        }

        int w = maxX - minX;
        int h = maxY - minY;
        if (n < 3 || w <= 0 || h <= 0) {
          return;
        }

        // Scanline fill with the even-odd rule, sampling each pixel at its centre.
        int[] rgb = new int[w * h];
        int[] cross = new int[n];
        for (int row = 0; row < h; ++row) {
          double y = minY + row + 0.5;
          int count = 0;
          for (int i = 0; i < n; ++i) {
            int j = (i + 1) % n;
            double y1 = ys[i] + yOff;
            double y2 = ys[j] + yOff;
            if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
              double x = xs[i] + xOff + (y - y1) * (xs[j] - xs[i]) / (y2 - y1);
              cross[count++] = (int) Math.floor(x - minX + 0.5);
            }
          }

          java.util.Arrays.sort(cross, 0, count);
          for (int k = 0; k + 1 < count; k += 2) {
            for (int x = Math.max(0, cross[k]); x < Math.min(w, cross[k + 1]); ++x) {
              rgb[row * w + x] = argb;
            }
          }
        }

        g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
      }
    };
  }
}

/*
 * Draws vertical colour gradients by building a one-pixel-wide column image for each distinct
 * start colour, end colour, height and shaded flag, then stamping that column once per pixel of
 * width. Up to 30 such columns are kept in a shared cache. Building or finding a column happens
 * under the cache lock; drawing runs outside it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientBar
{
  /**
   * Shared by all callers and guarded by its own monitor. A hit does not move an entry, so
   * eviction at index 0 drops the earliest-created column, not the least used one.
   */
  private static Vector cache = new Vector();
  /**
   * Height of the column in pixels; matches compares it with the requested band height.
   */
  private int steps;
  private int startColor;
  private int endColor;
  private Image image;
  private boolean shaded;
  
  private GradientBar(int startColor, int endColor, int steps, boolean shaded, Image image)
  {
    this.startColor = startColor;
    this.endColor = endColor;
    this.steps = steps;
    this.shaded = shaded;
    this.image = image;
  }
  
  private boolean matches(int startColor, int endColor, int steps, boolean shaded)
  {
    if ((startColor == this.startColor) && (endColor == this.endColor) && (steps == this.steps) && (shaded == this.shaded)) {
      return true;
    }
    return false;
  }
  
  public static void drawGradient(Graphics g, int x, int y, int width, int height, int base)
  {
    drawGradientBand(g, x, y, width, height, base, base, true);
  }
  
  public static void drawGradientBand(Graphics g, int x, int y, int width, int height, int startColor, int endColor, boolean shaded)
  {
    GradientBar match = null;
    int i;
    synchronized (cache)
    {
      for (int j = 0; j < cache.size(); j++)
      {
        GradientBar cur;
        if ((cur = (GradientBar) cache.elementAt(j)).matches(startColor, endColor, height, shaded))
        {
          match = cur;
          break;
        }
      }
      if (match == null)
      {
        match = new GradientBar(startColor, endColor, height, shaded, createGradientImage(startColor, endColor, height, shaded));
        cache.addElement(match);
        while (cache.size() > 30) {
          cache.removeElementAt(0);
        }
      }
      i = 0;
    }
    // Each pass draws the one-pixel column at x + i, so a width of 0 or less draws nothing; in
    // MIDP, anchor 0 means top-left.
    while (i < width)
    {
      g.drawImage(match.image, x + i, y, 0);
      i++;
    }
  }
  
  private static Image createGradientImage(int startColor, int endColor, int height, boolean shaded)
  {
    // Empty heights yield Icons.emptyImage, which is cached like any other column.
    if (height <= 0) {
      return Icons.emptyImage;
    }
    int[] argb = new int[height];
    if (startColor == endColor)
    {
      for (int i = 0; i < height; i++) {
        argb[i] = startColor;
      }
    }
    else
    {
      int r1 = (startColor & 0xFF0000) >> 16;
      int g1 = (startColor & 0xFF00) >> 8;
      int b1 = startColor & 0xFF;
      int r2 = (endColor & 0xFF0000) >> 16;
      int g2 = (endColor & 0xFF00) >> 8;
      int b2 = endColor & 0xFF;
      int difR = r2 - r1;
      int difG = g2 - g1;
      int difB = b2 - b1;
      int i = 0;
      while (i < height)
      {
        // Each channel is interpolated linearly with integer division, so the last row stops short
        // of endColor: red from 0 to 100 over 10 rows gives 0, 10, ..., 90.
        argb[i] = (r1 + difR * i / height & 0xFF) << 16 | (g1 + difG * i / height & 0xFF) << 8 | b1 + difB * i / height & 0xFF;
        i++;
      }
    }
    if (shaded)
    {
      // lighten the upper half, more strongly towards the top
      int half = height / 2;
      int i = 0;
      while (i < half)
      {
        // Alpha grows by one per row towards the top, from 46 next to the middle up to 45 + half
        // at row 0; a height of 20 gives 55 at row 0.
        argb[i] = blendColor(45 + (half - i), (argb[i] & 0xFF0000) >> 16, (argb[i] & 0xFF00) >> 8, argb[i] & 0xFF);
        i++;
      }
    }
    // processAlpha false makes every pixel opaque.
    return Image.createRGBImage(argb, 1, height, false);
  }
  
  private static int blendColor(int alpha, int r, int g, int b)
  {
    // Mixes each channel towards white by alpha/255 and drops any alpha byte: r 0 with alpha 55
    // becomes 55, and r 200 becomes (200*200 + 255*55)/255 = 211.
    return ((r * (255 - alpha) + 255 * alpha) / 255 << 16) | ((g * (255 - alpha) + 255 * alpha) / 255 << 8) | (b * (255 - alpha) + 255 * alpha) / 255;
  }
}

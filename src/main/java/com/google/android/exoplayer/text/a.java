package com.google.android.exoplayer.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

/**
 * Draws a subtitle.
 */
/* package */ final class a {

  // Horizontal padding around the background of each line.
  /*package*/ int A;
  /*package*/ CharSequence d;
  /*package*/ Layout.Alignment e;
  /*package*/ float f;
  /*package*/ int g;
  /*package*/ int h;
  /*package*/ float i;
  /*package*/ int j;
  /*package*/ float k;
  /*package*/ boolean l;
  // Text color.
  /*package*/ int m;
  // Line background color.
  /*package*/ int n;
  // Window color.
  /*package*/ int o;
  // Edge color.
  /*package*/ int p;
  // Edge type: 1 outline, 2 drop shadow, 3 raised, 4 depressed.
  /*package*/ int q;
  /*package*/ float r;
  /*package*/ float s;
  /*package*/ int t;
  /*package*/ int u;
  /*package*/ int v;
  /*package*/ int w;
  /*package*/ StaticLayout x;
  // Origin of the layout on the canvas.
  /*package*/ int y;
  /*package*/ int z;

  /**
   * Reused for every line's background in a(Canvas), so drawing allocates no rectangle per line.
   */
  private final RectF lineBounds = new RectF();
  /* package */ final float b;
  /* package */ final float a;
  private final float cornerRadius;
  private final float outlineWidth;
  private final float shadowRadius;
  private final float shadowOffset;
  /* package */ final TextPaint c;
  private final Paint backgroundPaint;

  public a(Context context) {
    TypedArray styledAttributes = context.obtainStyledAttributes(null,
        new int[]{android.R.attr.lineSpacingExtra, android.R.attr.lineSpacingMultiplier}, 0, 0);
    // Falls back to no extra spacing and a multiplier of 1 when the theme sets neither attribute.
    b = styledAttributes.getDimensionPixelSize(0, 0);
    a = styledAttributes.getFloat(1, 1);
    // The TypedArray has to be recycled once both values are read.
    styledAttributes.recycle();

    Resources resources = context.getResources();
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    // Two density-independent pixels, in pixels.
    int twoCssPixels = Math.round((2f * displayMetrics.densityDpi) / 160f);
    // At 320 dpi this is round(640 / 160) = 4 px, and at 240 dpi it is 3 px. The corner radius,
    // outline width, shadow radius and shadow offset all share this value.
    cornerRadius = twoCssPixels;
    outlineWidth = twoCssPixels;
    shadowRadius = twoCssPixels;
    shadowOffset = twoCssPixels;

    c = new TextPaint();
    c.setAntiAlias(true);
    c.setSubpixelText(true);

    backgroundPaint = new Paint();
    backgroundPaint.setAntiAlias(true);
    backgroundPaint.setStyle(Paint.Style.FILL);
  }

  /**
   * Draws the current layout onto the given canvas.
   */
  /*package*/ final void a(Canvas canvas) {
    StaticLayout layout = x;
    if (layout == null) {
      // Nothing to draw.
      return;
    }

    // The translation is undone by restoreToCount at the end, so later drawing on this canvas
    // keeps its own origin.
    int saveCount = canvas.save();
    canvas.translate(y, z);

    int windowColor = o;
    if (Color.alpha(windowColor) > 0) {
      backgroundPaint.setColor(windowColor);
      // The window covers the whole layout, widened by A on each side.
      canvas.drawRect(-A, 0, layout.getWidth() + A,
          layout.getHeight(), backgroundPaint);
    }

    // Don't draw anything if there is no background
    int backgroundColor = n;
    if (Color.alpha(backgroundColor) > 0) {
      backgroundPaint.setColor(backgroundColor);
      // Each line's rectangle starts where the previous one ended, so backgrounds of adjacent
      // lines touch with no gap from line spacing.
      float top = layout.getLineTop(0);
      int lineCount = layout.getLineCount();
      for (int i = 0; i < lineCount; i++) {
        lineBounds.left = layout.getLineLeft(i) - A;
        lineBounds.right = layout.getLineRight(i) + A;
        lineBounds.top = top;
        lineBounds.bottom = layout.getLineBottom(i);
        top = lineBounds.bottom;
        canvas.drawRoundRect(lineBounds, cornerRadius, cornerRadius, backgroundPaint);
      }
    }

    // The stroked pass in the edge color is drawn first, and the plain fill pass below covers its
    // inner half.
    if (q == 1) {
      c.setStrokeJoin(Paint.Join.ROUND);
      c.setStrokeWidth(outlineWidth);
      c.setColor(p);
      c.setStyle(Paint.Style.FILL_AND_STROKE);
      layout.draw(canvas);
    } else if (q == 2) {
      // This only sets the shadow on the paint. The final fill pass draws it.
      c.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, p);
    } else if (q == 3
        || q == 4) {
      boolean raised = q == 3;
      int colorUp = raised ? Color.WHITE : p;
      int colorDown = raised ? p : Color.WHITE;
      // Raised text gets a white shadow up-left and the edge color down-right, and depressed text
      // swaps them. The second shadow applies to the final fill pass.
      float offset = shadowRadius / 2f;
      c.setColor(m);
      c.setStyle(Paint.Style.FILL);
      c.setShadowLayer(shadowRadius, -offset, -offset, colorUp);
      layout.draw(canvas);
      c.setShadowLayer(shadowRadius, offset, offset, colorDown);
    }

    c.setColor(m);
    c.setStyle(Paint.Style.FILL);
    layout.draw(canvas);
    // Clears the shadow so the shared paint carries none into the next call.
    c.setShadowLayer(0, 0, 0, 0);

    canvas.restoreToCount(saveCount);
  }

}

/*
 * Draws one horizontal dashed segment at a fixed price from a fixed start time to an end time.
 * update changes the end time, price, colour and width in place, so a caller can extend or move an
 * existing figure instead of replacing it.
 */
package com.fendeto.studio.studies.impact;

import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.draw.Figure;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

final class DashedLineFigure extends Figure {

    private final long startTime;
    private long endTime;
    private double price;
    private Color color;
    private float lineWidth;
    private float dashOn;
    private float dashOff;
    private final int sessionIndex;

    // The dash pattern is always 5/5; the dash arguments are not used.
    DashedLineFigure(long startTime, long endTime, double price, Color color,
                     float lineWidth, float dashOn, float dashOff, int sessionIndex) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.price = price;
        this.color = color;
        this.lineWidth = lineWidth;
        this.dashOn = 5.0f;
        this.dashOff = 5.0f;
        this.sessionIndex = sessionIndex;
    }

    final void update(long newEndTime, double newPrice, Color newColor,
                      float newLineWidth, float newDashOn, float newDashOff) {
        this.endTime = newEndTime;
        this.price = newPrice;
        this.color = newColor;
        this.lineWidth = newLineWidth;
        this.dashOn = 5.0f;
        this.dashOff = 5.0f;
    }

    @Override
    public final void draw(Graphics2D g, DrawContext ctx) {
        // Times and price are converted to pixels on every paint, so the segment follows scrolling
        // and zooming.
        int x1 = ctx.translateTime(startTime);
        int x2 = ctx.translateTime(endTime);
        int y = ctx.translateValue(price);
        // The previous stroke is saved here and restored after drawing, so the dashed stroke does
        // not carry over to other figures painted with the same Graphics2D.
        Stroke savedStroke = g.getStroke();
        g.setColor(color);
        // 10 is the usual miter limit. The dash array alternates painted and blank lengths,
        // starting at phase 0.
        g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                10f, new float[] { dashOn, dashOff }, 0f));
        g.drawLine(x1, y, x2, y);
        g.setStroke(savedStroke);
    }
}

/*
 * Draws one zone as a price band between low and high from startTime to endTime. A vertical
 * gradient starts at alpha on one edge and fades to transparent on the other, and a 1.4-pixel line
 * marks the strong edge. endTime is the only mutable field; setEndTime stretches the zone in
 * place, and each draw reads the current value. contains always returns false, so the figure never
 * answers hit tests.
 */
package com.fendeto.studio.studies.excesslevels;

import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.draw.Figure;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

/**
 * One Excess zone drawn as a horizontal price band spanning [low, high] from {@code startTime} to
 * {@code endTime}, shaded with a gradient that fades away from one edge, with a solid line on that edge.
 */
final class ZoneFigure extends Figure {

    private final long startTime;
    /**
     * Not final because setEndTime moves the right edge after construction.
     */
    private long endTime;
    private final double low;
    private final double high;
    private final Color color;
    private final boolean shadeFromBottom;
    /**
     * Used as a Color alpha component, so it must lie in 0..255 or Color construction throws
     * IllegalArgumentException.
     */
    private final int alpha;

    ZoneFigure(long startTime, long endTime, double low, double high, Color color, boolean shadeFromBottom, int alpha) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.low = low;
        this.high = high;
        this.color = color;
        this.shadeFromBottom = shadeFromBottom;
        this.alpha = alpha;
    }

    /** Extend this zone's right edge to {@code endTime}. */
    final void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public final void draw(Graphics2D gc, DrawContext ctx) {
        Rectangle bounds = ctx.getBounds();
        if (bounds == null) return;

        int halfBar = ctx.getBarWidth() / 2;
        // The left edge is pulled back half a bar width, so the band covers the whole start bar;
        // the right edge sits at the end bar's centre.
        int xLeft = ctx.translateTime(startTime) - halfBar;
        int xRight = ctx.translateTime(endTime);
        // Skips drawing when the band lies wholly outside the bounds, allowing a 5-pixel margin on
        // either side.
        if (xRight < bounds.x - 5 || xLeft > bounds.x + bounds.width + 5) return;

        // Screen y grows downward, so high maps to the top edge and low to the bottom.
        int yTop = ctx.translateValue(high);
        int yBot = ctx.translateValue(low);
        if (yBot < bounds.y - 5 || yTop > bounds.y + bounds.height + 5) return;
        // Forces at least one pixel, so a zero-height or inverted band still paints something.
        int h = Math.max(1, yBot - yTop);
        int w = Math.max(1, xRight - xLeft);

        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (shadeFromBottom) {
            // Shade from the bottom edge, fading toward the top.
            int startY = yBot;
            int endY = yTop;
            Paint saved = gc.getPaint();
            // A gradient needs two distinct points. A one-pixel band gets a flat fill at half
            // alpha instead.
            if (startY != endY) {
                gc.setPaint(new GradientPaint(xLeft, startY, new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha),
                        xLeft, endY, new Color(color.getRed(), color.getGreen(), color.getBlue(), 0)));
            } else {
                gc.setPaint(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha / 2));
            }
            gc.fillRect(xLeft, yTop, w, h);
            // Restores the previous paint, so later drawing on the shared Graphics2D is
            // unaffected.
            gc.setPaint(saved);
        } else {
            // Shade from the top edge, fading toward the bottom.
            int startY = yTop;
            int endY = yBot;
            Paint saved = gc.getPaint();
            if (startY != endY) {
                gc.setPaint(new GradientPaint(xLeft, startY, new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha),
                        xLeft, endY, new Color(color.getRed(), color.getGreen(), color.getBlue(), 0)));
            } else {
                gc.setPaint(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha / 2));
            }
            gc.fillRect(xLeft, yTop, w, h);
            gc.setPaint(saved);
        }

        // Solid line along the edge the shading starts from.
        Stroke saved = gc.getStroke();
        // The edge line uses a fixed alpha of 190, independent of the zone opacity.
        gc.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 190));
        gc.setStroke(new BasicStroke(1.4f));
        int markerY = shadeFromBottom ? yBot : yTop;
        gc.drawLine(xLeft, markerY, xRight, markerY);
        gc.setStroke(saved);
    }

    @Override
    public final boolean contains(double x, double y, DrawContext ctx) {
        return false;
    }
}

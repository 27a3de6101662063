/*
 * Paints a filled circle anchored to a bar time and price, set above or below that price by a
 * pixel gap. Colour and gap can change after creation.
 */
package com.fendeto.studio.studies.phantom;

import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.draw.Figure;

import java.awt.Color;
import java.awt.Graphics2D;

final class BubbleFigure extends Figure {

    private final long time;
    private final double price;
    private final boolean above;
    private final int size;
    private Color color;
    private int offset;

    BubbleFigure(long time, double price, boolean above, Color color, int size, int offset) {
        this.time = time;
        this.price = price;
        this.above = above;
        this.color = color;
        this.size = size;
        this.offset = offset;
    }

    final void setColor(Color color) {
        this.color = color;
    }

    final void setOffset(int offset) {
        this.offset = offset;
    }

    final int getSize() {
        return size;
    }

    @Override
    public final void draw(Graphics2D g, DrawContext ctx) {
        int x = ctx.translateTime(time);
        int y = ctx.translateValue(price);

        g.setColor(color);

        // fillOval takes the top-left corner, so above puts the circle's bottom edge offset pixels
        // over y, and below puts its top edge offset pixels under y. Example: size 11, offset 2
        // and y 100 give a top of 87 above or 102 below.
        if (above) {
            g.fillOval(x - size / 2, y - offset - size, size, size);
        } else {
            g.fillOval(x - size / 2, y + offset, size, size);
        }
    }
}

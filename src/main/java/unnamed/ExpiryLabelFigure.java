/*
 * Draws a bold 25-point red text label on the chart at a fixed pixel row of 500, whatever the
 * chart's height or value scale.
 */
package unnamed;

import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.draw.Figure;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

// red label drawn left of the given time, at a fixed height
public final class ExpiryLabelFigure extends Figure {
	private final long time;
	private final String text;

	public ExpiryLabelFigure(long time, String text) {
		super();
		this.time = time;
		this.text = text;
	}

	@Override
	public void draw(Graphics2D g, DrawContext ctx) {
		g.setFont(new Font("SansSerif", Font.BOLD, 25));
		// Translates a moment 10,000,000 ms before the stored time, so the text starts to the left
		// of that time's x position.
		int x = ctx.translateTime(time - (1000 * 10000));

		g.setColor(Color.RED);
		g.drawString(text, x, 500);
	}
}

package unnamed;

import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.draw.Figure;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * Small watermark drawn in the bottom-left corner of the chart bounds.
 */
public final class WatermarkFigure extends Figure {
	private static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
	private static final Color COLOR = new Color(160, 160, 160, 200);

	private final String text;

	/**
	 * @param text watermark text, or null to draw nothing
	 */
	public WatermarkFigure(String text) {
		super();
		this.text = text;
	}

	@Override
	public void draw(Graphics2D g, DrawContext ctx) {
		Rectangle bounds = ctx.getBounds();
		// Nothing is drawn while the bounds are unavailable or the text is null.
		if (bounds == null || text == null) return;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(FONT);
		g.setColor(COLOR);
		// sit just above the bottom edge of the bounds, at the left
		FontMetrics fm = g.getFontMetrics();
		int x = bounds.x + 8;
		// Subtracting the descent keeps descenders 8 px above the bottom edge; for y=0, height 400
		// and descent 3 the baseline is 389.
		int y = bounds.y + bounds.height - 8 - fm.getDescent();
		g.drawString(text, x, y);
	}
}

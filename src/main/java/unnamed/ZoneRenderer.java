/*
 * Turns bucketed bar samples into translucent rectangles on the chart. For each bucket, a
 * SignalSelector picks samples. Each picked bar becomes a ZoneFigure spanning its low-to-high
 * range from bar start to the end of that day. The figures are kept in zonesByIndex, keyed by bar
 * index, so later render calls add, update or remove them on the FigureHost instead of recreating
 * everything. Settings control colors, opacity, RTH filtering, and whether chosen sessions' zones
 * stretch to the newest day's end.
 */
package unnamed;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.DataSeries;
import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.common.Instrument;
import com.motivewave.platform.sdk.common.Settings;
import com.motivewave.platform.sdk.draw.Figure;
import com.fendeto.studio.tick_engine.TickBarAggregator;
import com.fendeto.studio.tick_engine.TickStateRegistry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws filled zones over the bars picked by the signal selector.
 */
public final class ZoneRenderer {
	private final FigureHost studio;
	private final Map<Integer, ZoneFigure> zonesByIndex = new HashMap<>();

	public ZoneRenderer(FigureHost studio) {
		this.studio = studio;
	}

	public void render(DataContext ctx, DataSeries series, Settings settings, BucketStore buckets, SessionUtils.SessionCounter sessions) {
		if (ctx == null || series == null || buckets == null) return;
		// Turning zones off removes every drawn figure at once.
		if (!settings.getBoolean("drawZones", true)) {
			clear();
			return;
		}
		boolean rthOnly = settings.getBoolean("rthOnly", false);
		// The per-bucket limit is clamped to 1..10, e.g. 0 becomes 1 and 25 becomes 10, before it
		// configures the selector.
		int maxZones = Math.max(1, Math.min(10, settings.getInteger("maxZonesDrawnPerSession", 2)));
		SignalSelector selector = new SignalSelector(2, maxZones, 0.0);
		Map<Integer, List<BarSample>> snapshot = buckets.snapshot();
		// An empty snapshot returns early and leaves any existing figures on the chart.
		if (snapshot.isEmpty()) return;

		Map<Integer, BarSample> candidates = new HashMap<>();
		for (Map.Entry<Integer, List<BarSample>> entry : snapshot.entrySet()) {
			List<BarSample> bucket = entry.getValue();
			if (bucket == null || bucket.isEmpty()) continue;
			List<BarSample> chosen = selector.selectSignals(bucket);
			for (BarSample sample : chosen) {
				// Keyed by bar index, so a bar picked from two buckets keeps the sample from
				// whichever bucket comes later in map iteration.
				candidates.put(sample.barIndex(), sample);
			}
		}

		if (candidates.isEmpty()) return;

		Set<Integer> validIndices = new HashSet<>(candidates.keySet());
		// Drops figures whose bars are no longer picked, both from the map and from the host.
		zonesByIndex.entrySet().removeIf(existing -> {
			if (!validIndices.contains(existing.getKey())) {
				studio.removeStudioFigure(existing.getValue());
				return true;
			}
			return false;
		});

		Instrument instrument = ctx.getInstrument();
		// Returning here after pruning leaves the surviving figures unchanged.
		if (instrument == null) return;
		// zoneOpacity is used directly as a 0-255 alpha after clamping; the default of 50 gives
		// about 20% opacity.
		int alpha = (int) Math.max(0, Math.min(255, settings.getDouble("zoneOpacity", 50.0)));
		Color bull = settings.getColor("positiveCandle1");
		Color bear = settings.getColor("negativeCandle1");
		TickBarAggregator tickState = TickStateRegistry.lookup(ctx.getInstrument(), ctx.getChartBarSize());
		BarColorThemes.BarColorTheme theme = tickState != null ? tickState.getBarColorTheme() : null;
		// A theme from the tick aggregator outranks a custom theme named in settings, which
		// outranks the candle colors.
		if (theme != null) {
			bull = theme.getPrimaryColor();
			bear = theme.getSecondaryColor();
		} else if (settings.getBoolean("useCustomBarColorTheme", false)) {
			String themeName = settings.getString("barColorTheme", "Vector");
			BarColorThemes.BarColorTheme custom = BarColorThemes.findTheme(themeName);
			if (custom != null) {
				bull = custom.getPrimaryColor();
				bear = custom.getSecondaryColor();
			}
		}
		boolean invertColors = settings.getBoolean("invertZoneColors", false);

		for (Integer barIndex : validIndices) {
			BarSample sample = candidates.get(barIndex);
			// Skips indices outside the series and bars that are still forming.
			if (sample == null || barIndex < 0 || barIndex >= series.size()) continue;
			if (!series.isBarComplete(barIndex)) continue;
			long barStart = series.getStartTime(barIndex);
			if (rthOnly) {
				// With rthOnly, bars outside the regular session of their own day get no zone.
				long sessionStart = instrument.getStartOfDay(barStart, true);
				long sessionEnd = instrument.getEndOfDay(barStart, true);
				if (barStart < sessionStart || barStart >= sessionEnd) continue;
			}
			// The default end is the end of the bar's trading day, RTH or full depending on the
			// setting.
			long barEnd = instrument.getEndOfDay(barStart, rthOnly);
			double high = series.getHigh(barIndex);
			double low = series.getLow(barIndex);
			// A non-negative extra counts as bullish, so zero uses the bull color.
			boolean isBull = sample.extra() >= 0.0;
			Color base = isBull ? bull : bear;
			if (invertColors) {
				base = isBull ? bear : bull;
			}
			// Keeps the base RGB but replaces its alpha.
			Color fill = new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
			ZoneFigure figure = zonesByIndex.get(barIndex);
			// New bars get a figure registered with the host; existing figures are updated in
			// place and keep their original start, low and high.
			if (figure == null) {
				figure = new ZoneFigure(barStart, barEnd, low, high, fill, sample.bucket());
				zonesByIndex.put(barIndex, figure);
				studio.addStudioFigure(figure);
			} else {
				figure.setEnd(barEnd);
				figure.setColor(fill);
			}
		}

		if (!zonesByIndex.isEmpty()) {
			boolean extendNewest = settings.getBoolean("extendToNewestDay", false);
			boolean rth = settings.getBoolean("rthOnly", false);
			// Extension needs a non-empty series; if no session times are available, the ends set
			// above stay as they are.
			if (extendNewest && series.size() != 0) {
				int rangeStart = Math.max(1, settings.getInteger("rangeStartFromEnd", 1));
				int rangeEnd = Math.max(1, settings.getInteger("rangeEndFromEnd", 1));
				Map<Integer, Long> sessionMap = sessions != null ? sessions.getFirstCheckTimes() : Collections.emptyMap();
				if (!sessionMap.isEmpty()) {
					List<Integer> sessionKeys = new ArrayList<>(sessionMap.keySet());
					Collections.sort(sessionKeys);
					int last = sessionKeys.size() - 1;
					// zones of the sessions counted back from the newest one stretch to the newest day's end
					int startIndex = Math.max(0, Math.min(sessionKeys.size() - 1, last - rangeStart));
					// Offsets count back from the newest session and are clamped into the list.
					// With five sessions, rangeStart 1 and rangeEnd 3 give indices 3 and 1, so
					// sessions 1 to 3 are chosen and the newest is not.
					int endIndex = Math.max(0, Math.min(sessionKeys.size() - 1, last - rangeEnd));
					int min = Math.min(startIndex, endIndex);
					int max = Math.max(startIndex, endIndex);
					List<Integer> selected = sessionKeys.subList(min, max + 1);
					Set<Integer> selectedSet = new HashSet<>(selected);
					long lastSessionTime = sessionMap.get(sessionKeys.get(last));
					long extendedEnd = instrument.getEndOfDay(lastSessionTime, rth);
					for (ZoneFigure figure : zonesByIndex.values()) {
						// Matches the zone's bucket number, stored as its session, against the
						// chosen session keys.
						if (selectedSet.contains(figure.getSession())) {
							figure.setEnd(extendedEnd);
						} else {
							// Unchosen zones go back to their own day's end, undoing any earlier
							// extension.
							figure.setEnd(instrument.getEndOfDay(figure.getStart(), rth));
						}
					}
				}
				// Returning here skips the reset below, which would undo the extension.
				return;
			}
			// Without extension, each zone ends at its own day's end.
			for (ZoneFigure figure : zonesByIndex.values()) {
				figure.setEnd(instrument.getEndOfDay(figure.getStart(), rth));
			}
		}
	}

	/**
	 * Detaches every figure from the host before forgetting them, so nothing stays drawn.
	 */
	public void clear() {
		for (ZoneFigure figure : zonesByIndex.values()) {
			studio.removeStudioFigure(figure);
		}
		zonesByIndex.clear();
	}

	/**
	 * Only end and color change after creation; session holds the number of the bucket the sample
	 * came from.
	 */
	private static final class ZoneFigure extends Figure {
		private long start;
		private long end;
		private final double low;
		private final double high;
		private Color color;
		private final int session;

		ZoneFigure(long start, long end, double low, double high, Color color, int session) {
			super();
			this.start = start;
			this.end = end;
			this.low = low;
			this.high = high;
			this.color = color;
			this.session = session;
		}

		void setEnd(long newEnd) {
			this.end = newEnd;
		}

		void setColor(Color newColor) {
			this.color = newColor;
		}

		long getStart() {
			return start;
		}

		int getSession() {
			return session;
		}

		@Override
		public void draw(Graphics2D g, DrawContext ctx) {
			int x1 = ctx.translateTime(start);
			int x2 = ctx.translateTime(end);
			int y1 = ctx.translateValue(low);
			int y2 = ctx.translateValue(high);
			g.setColor(color);
			// Screen y grows downward, so the high maps to the top edge y2, and the height is y1 -
			// y2.
			g.fillRect(x1, y2, x2 - x1, y1 - y2);
		}
	}
}

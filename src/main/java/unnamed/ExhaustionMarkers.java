/*
 * Keeps one octagon marker per chosen bar, placed at the high for a non-negative sample value and
 * at the low for a negative one. Each update snapshots the bucket store, runs every bucket through
 * a signal selector and merges the picks by bar index. It then removes figures for bars no longer
 * picked and creates or refreshes the rest through the host. The markers map is the record of
 * which figures were added, so pruning and clear depend on it.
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

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExhaustionMarkers {

  private final FigureHost host;
  /**
   * Keyed by bar index; every figure added to the host is put here, and every one removed from
   * here is removed from the host.
   */
  private final Map<Integer, ExhaustionFigure> markers = new HashMap<>();

  public ExhaustionMarkers(FigureHost host) {
    this.host = host;
  }

  public void update(DataContext ctx, DataSeries series, Settings settings, BucketStore store) {
    if (ctx == null || series == null || settings == null || store == null) {
      return;
    }
    if (!settings.getBoolean("drawExhaustionMarkers", true)) {
      clear();
      return;
    }
    // The cap is clamped to 1..10, so 0 becomes 1 and 50 becomes 10.
    int maxMarkers = Math.max(1, Math.min(10, settings.getInteger("maxExhaustionMarkersPerSession", 2)));
    SignalSelector selector = new SignalSelector(5, maxMarkers, 0.0);
    Map<Integer, List<BarSample>> snapshot = store.snapshot();
    // An empty snapshot returns early and leaves existing figures untouched, and so does an empty
    // selection below.
    if (snapshot.isEmpty()) {
      return;
    }
    Map<Integer, BarSample> selected = new HashMap<>();
    for (Map.Entry<Integer, List<BarSample>> entry : snapshot.entrySet()) {
      List<BarSample> bucketSamples = entry.getValue();
      if (bucketSamples == null || bucketSamples.isEmpty()) {
        continue;
      }
      for (BarSample sample : selector.selectSignals(bucketSamples)) {
        // Picks from different buckets with the same bar index overwrite each other, so each bar
        // keeps one sample.
        selected.put(sample.barIndex(), sample);
      }
    }
    if (selected.isEmpty()) {
      return;
    }
    Set<Integer> activeBars = new HashSet<>(selected.keySet());
    // Pruning runs before the instrument check, so figures for unselected bars are removed even
    // when nothing is drawn afterwards.
    markers.entrySet().removeIf(entry -> {
      if (!activeBars.contains(entry.getKey())) {
        host.removeStudioFigure(entry.getValue());
        return true;
      }
      return false;
    });
    Instrument instrument = ctx.getInstrument();
    if (instrument == null) {
      return;
    }
    boolean rthOnly = settings.getBoolean("rthOnly", false);
    int markerSize = Math.max(5, Math.min(25, settings.getInteger("exhaustionMarkerSize", 15)));
    Color buyColor = settings.getColor("exhaustionColorBuyer");
    Color sellColor = settings.getColor("exhaustionColorSeller");
    TickBarAggregator aggregator = TickStateRegistry.lookup(ctx.getInstrument(), ctx.getChartBarSize());
    BarColorThemes.BarColorTheme activeTheme = aggregator != null ? aggregator.getBarColorTheme() : null;
    // Color priority is the theme of the tick aggregator registered for this instrument and bar
    // size, then a named theme if the custom setting is on, then the settings colors; an unknown
    // name keeps the settings colors.
    if (activeTheme != null) {
      buyColor = activeTheme.getExhaustionBuyColor();
      sellColor = activeTheme.getExhaustionSellColor();
    } else if (settings.getBoolean("useCustomBarColorTheme", false)) {
      String themeName = settings.getString("barColorTheme", "Vector");
      BarColorThemes.BarColorTheme theme = BarColorThemes.findTheme(themeName);
      if (theme != null) {
        buyColor = theme.getExhaustionBuyColor();
        sellColor = theme.getExhaustionSellColor();
      }
    }

    for (int barIndex : activeBars) {
      BarSample sample = selected.get(barIndex);
      // Selected indices outside the series and bars still forming are skipped, so markers appear
      // only on closed bars.
      if (sample == null || barIndex < 0 || barIndex >= series.size()) {
        continue;
      }
      if (!series.isBarComplete(barIndex)) {
        continue;
      }
      long start = series.getStartTime(barIndex);
      if (rthOnly) {
        long rthStart = instrument.getStartOfDay(start, true);
        long rthEnd = instrument.getEndOfDay(start, true);
        // The bar start must fall in [rthStart, rthEnd), so a bar starting exactly at the session
        // end is excluded.
        if (start < rthStart || start >= rthEnd) {
          continue;
        }
      }
      // A zero value counts as bullish and uses the buy color at the bar high.
      boolean bullish = sample.extra() >= 0;
      double price = bullish ? series.getHigh(barIndex) : series.getLow(barIndex);
      Color color = bullish ? buyColor : sellColor;
      ExhaustionFigure figure = markers.get(barIndex);
      if (figure == null) {
        figure = new ExhaustionFigure(start, price, color, markerSize);
        markers.put(barIndex, figure);
        host.addStudioFigure(figure);
      } else {
        figure.setColor(color);
        figure.setPrice(price);
        figure.setSize(markerSize);
      }
    }
  }

  public void clear() {
    for (ExhaustionFigure figure : markers.values()) {
      host.removeStudioFigure(figure);
    }
    markers.clear();
  }

  private static final class ExhaustionFigure extends Figure {

    private final long startTime;
    private double price;
    private Color color;
    private int size;

    ExhaustionFigure(long startTime, double price, Color color, int size) {
      this.startTime = startTime;
      this.price = price;
      this.color = color;
      this.size = size;
    }

    void setColor(Color color) {
      this.color = color;
    }

    void setPrice(double price) {
      this.price = price;
    }

    void setSize(int size) {
      this.size = size;
    }

    @Override
    public void draw(Graphics2D g, DrawContext ctx) {
      int cx = ctx.translateTime(startTime);
      int cy = ctx.translateValue(price);
      // Size 15 gives radius 7, an inner octagon radius of round(5.6) = 6 and a translucent halo
      // 21 pixels wide; the radius never drops below 4.
      int radius = Math.max(4, size / 2);
      int inner = (int) Math.round(radius * 0.8);
      Color old = g.getColor();
      Stroke oldStroke = g.getStroke();
      g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 70));
      int fillSize = radius * 3;
      g.fillOval(cx - fillSize / 2, cy - fillSize / 2, fillSize, fillSize);
      int sides = 8;
      int[] px = new int[sides];
      int[] py = new int[sides];
      for (int i = 0; i < sides; i++) {
        // The half-step offset puts vertices at 22.5 degrees, 67.5 degrees and so on, which gives
        // flat top, bottom and side edges.
        double a = (Math.PI * 2 / sides) * i + (Math.PI / sides);
        px[i] = cx + (int) Math.round(inner * Math.cos(a));
        py[i] = cy + (int) Math.round(inner * Math.sin(a));
      }
      g.setColor(color);
      g.setStroke(new BasicStroke(1.6f));
      g.drawPolygon(px, py, px.length);
      // The previous color and stroke are restored so later painting is unaffected.
      g.setColor(old);
      g.setStroke(oldStroke);
    }
  }
}

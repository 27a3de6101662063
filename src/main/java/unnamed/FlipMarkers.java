/*
 * Places a diamond marker at the midpoint of each chosen bar, shifted 12 pixels below it for a
 * positive sample value and 12 above it otherwise. It follows the same snapshot, per-bucket
 * selection, merge by bar index and pruning steps as the exhaustion markers, with its own setting
 * keys and cap. Figures keep their first position, and later updates change only color and size.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FlipMarkers {

  private final FigureHost host;
  /**
   * Keyed by bar index; mirrors the figures registered with the host so that pruning and clear can
   * remove them.
   */
  private final Map<Integer, FlipFigure> markers = new HashMap<>();

  public FlipMarkers(FigureHost host) {
    this.host = host;
  }

  public void update(DataContext ctx, DataSeries series, Settings settings, BucketStore store) {
    if (ctx == null || series == null || store == null) {
      return;
    }
    if (!settings.getBoolean("drawFlipMarkers", true)) {
      clear();
      return;
    }
    boolean rthOnly = settings.getBoolean("rthOnly", false);
    // The cap is clamped to 1..10 with a default of 2, so 12 becomes 10.
    int maxMarkers = Math.max(1, Math.min(10, settings.getInteger("maxFlipMarkersPerSession", 2)));
    SignalSelector selector = new SignalSelector(10, maxMarkers, 0.0);
    Map<Integer, List<BarSample>> snapshot = store.snapshot();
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
        selected.put(sample.barIndex(), sample);
      }
    }
    // With no selection the method returns early, so existing markers stay until a later update
    // selects something.
    if (selected.isEmpty()) {
      return;
    }
    Set<Integer> activeBars = new HashSet<>(selected.keySet());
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
    int markerSize = Math.max(5, Math.min(25, settings.getInteger("flipMarkerSize", 15)));
    Color buySellColor = settings.getColor("flipMarkerColorBuyToSell");
    Color sellBuyColor = settings.getColor("flipMarkerColorSellToBuy");
    TickBarAggregator aggregator = TickStateRegistry.lookup(ctx.getInstrument(), ctx.getChartBarSize());
    BarColorThemes.BarColorTheme activeTheme = aggregator != null ? aggregator.getBarColorTheme() : null;
    // Theme colors win over the settings colors: tertiary marks sell-to-buy and quaternary marks
    // buy-to-sell. A named theme is used only when no aggregator theme exists and the custom
    // setting is on.
    if (activeTheme != null) {
      sellBuyColor = activeTheme.getTertiaryColor();
      buySellColor = activeTheme.getQuaternaryColor();
    } else if (settings.getBoolean("useCustomBarColorTheme", false)) {
      String themeName = settings.getString("barColorTheme", "Vector");
      BarColorThemes.BarColorTheme theme = BarColorThemes.findTheme(themeName);
      if (theme != null) {
        sellBuyColor = theme.getTertiaryColor();
        buySellColor = theme.getQuaternaryColor();
      }
    }

    for (int barIndex : activeBars) {
      BarSample sample = selected.get(barIndex);
      if (sample == null || barIndex < 0 || barIndex >= series.size()) {
        continue;
      }
      // Bars still forming get no marker, and with the RTH setting on only bars starting inside
      // [rthStart, rthEnd) do.
      if (!series.isBarComplete(barIndex)) {
        continue;
      }
      long start = series.getStartTime(barIndex);
      if (rthOnly) {
        long rthStart = instrument.getStartOfDay(start, true);
        long rthEnd = instrument.getEndOfDay(start, true);
        if (start < rthStart || start >= rthEnd) {
          continue;
        }
      }
      // For example, high 101 and low 99 give mid 100.
      double mid = (series.getHigh(barIndex) + series.getLow(barIndex)) / 2.0;
      double flip = sample.extra();
      // Positive values use the sell-to-buy color 12 pixels lower on screen, since Java2D y grows
      // downward; zero or negative values use buy-to-sell 12 pixels higher.
      Color color = flip > 0 ? sellBuyColor : buySellColor;
      int offset = flip > 0 ? 12 : -12;
      FlipFigure figure = markers.get(barIndex);
      if (figure == null) {
        figure = new FlipFigure(start, mid, color, offset, markerSize);
        markers.put(barIndex, figure);
        host.addStudioFigure(figure);
      } else {
        // Price and offset are final in the figure, so a changed mid or sign does not move an
        // existing marker.
        figure.setColor(color);
        figure.setSize(markerSize);
      }
    }
  }

  public void clear() {
    for (FlipFigure figure : markers.values()) {
      host.removeStudioFigure(figure);
    }
    markers.clear();
  }

  private static final class FlipFigure extends Figure {

    private final long startTime;
    private final double price;
    private final int offset;
    private int size;
    private Color color;

    FlipFigure(long startTime, double price, Color color, int offset, int size) {
      this.startTime = startTime;
      this.price = price;
      this.color = color;
      this.offset = offset;
      this.size = size;
    }

    void setSize(int size) {
      this.size = size;
    }

    void setColor(Color color) {
      this.color = color;
    }

    @Override
    public void draw(Graphics2D g, DrawContext ctx) {
      int cx = ctx.translateTime(startTime);
      int cy = ctx.translateValue(price) + offset;
      // Size 15 gives half 7: a diamond 14 pixels wide and tall, with vertices top, right, bottom
      // and left.
      int half = size / 2;
      int[] px = {cx, cx + half, cx, cx - half};
      int[] py = {cy - half, cy, cy + half, cy};
      g.setColor(color);
      g.fillPolygon(px, py, px.length);
    }
  }
}

/*
 * Keeps one bubble figure per level bar on the chart by reconciling a map keyed by bar index with
 * the set of bars that should show. Figures reach the chart only through the onAdd and onRemove
 * callbacks. figureSupplier reports what the chart actually holds, so a figure that vanished from
 * the chart is forgotten without a second removal call. update prunes stale entries first, then
 * builds, replaces or restyles one figure for each level that has a marker.
 */
package com.fendeto.studio.studies.phantom;

import com.motivewave.platform.sdk.draw.Figure;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class FigureSync
{
    /**
     * Immutable drawing settings: four colours picked by the marker's session and side flags, and
     * either a fixed size or a size scaled from minSize by strength score.
     */
    static final class Style
    {
        final Color upperRthColor;
        final Color lowerRthColor;
        final Color upperEthColor;
        final Color lowerEthColor;
        final boolean dynamicSizing;
        final int fixedSize;
        final int minSize;
        final int dotOffset;

        Style(
                Color upperRthColor,
                Color lowerRthColor,
                Color upperEthColor,
                Color lowerEthColor,
                boolean dynamicSizing,
                int fixedSize,
                int minSize,
                int dotOffset)
        {
            this.upperRthColor = upperRthColor;
            this.lowerRthColor = lowerRthColor;
            this.upperEthColor = upperEthColor;
            this.lowerEthColor = lowerEthColor;
            this.dynamicSizing = dynamicSizing;
            this.fixedSize = fixedSize;
            this.minSize = minSize;
            this.dotOffset = dotOffset;
        }
    }

    private final Consumer<Figure> onAdd;
    private final Consumer<Figure> onRemove;
    private final Supplier<List<Figure>> figureSupplier;
    private final Map<Integer, BubbleFigure> figures = new HashMap<>();

    FigureSync(
            Consumer<Figure> onAdd,
            Consumer<Figure> onRemove,
            Supplier<List<Figure>> figureSupplier)
    {
        this.onAdd = onAdd;
        this.onRemove = onRemove;
        this.figureSupplier = figureSupplier;
    }

    /**
     * Identity-based set, so membership means the very same figure object, not an equal one; a
     * null list yields an empty set, making every tracked figure count as already gone.
     */
    private Set<Figure> currentFigures()
    {
        Set<Figure> existing = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Figure> figs = figureSupplier.get();
        if (figs != null)
            existing.addAll(figs);
        return existing;
    }

    /**
     * Only figures still on the chart get onRemove; the map is emptied either way.
     */
    final void clearAll()
    {
        Set<Figure> existing = currentFigures();
        for (BubbleFigure figure : figures.values())
        {
            if (existing.contains(figure))
                onRemove.accept(figure);
        }
        figures.clear();
    }

    final void update(
            Set<Integer> levels,
            Map<Integer, EscapeTracker.EscapeMarker> barMap,
            Map<Integer, Integer> strengthMap,
            Style style)
    {
        Set<Figure> existing = currentFigures();
        // Entries for bars no longer in levels are dropped, and their figure is removed if still
        // shown; entries whose figure disappeared from the chart are dropped too, so the loop
        // below rebuilds them.
        figures.entrySet().removeIf(entry ->
        {
            boolean hasFigure = existing.contains(entry.getValue());
            if (!levels.contains(entry.getKey()))
            {
                if (hasFigure)
                    onRemove.accept(entry.getValue());
                return true;
            }
            if (!hasFigure)
                return true;
            return false;
        });

        for (int bar : levels)
        {
            EscapeTracker.EscapeMarker marker = barMap.get(bar);
            // A level with no marker gets no new figure, and a figure already tracked for that bar
            // is left as it is.
            if (marker == null)
                continue;

            Color color = marker.rth
                    ? (marker.upper ? style.upperRthColor : style.lowerRthColor)
                    : (marker.upper ? style.upperEthColor : style.lowerEthColor);
            int sizeForLevel = style.fixedSize;
            if (style.dynamicSizing)
            {
                Integer scoreValue = strengthMap.get(bar);
                // A missing or negative score, such as the unscored -1 default, is treated as 1.
                int score = scoreValue == null ? 1 : (scoreValue >= 0 ? scoreValue : 1);
                int baseSize = style.minSize;
                // With minSize 8: score 2 gives round(20.0) = 20, score 1 gives round(13.6) = 14,
                // and 0 or any score above 2 gives 8.
                switch (score)
                {
                    case 2:
                        sizeForLevel = (int) Math.round(baseSize * 2.5);
                        break;
                    case 1:
                        sizeForLevel = (int) Math.round(baseSize * 1.7);
                        break;
                    default:
                        sizeForLevel = baseSize;
                        break;
                }
            }

            BubbleFigure fig = figures.get(bar);
            // A size change removes the old figure and builds a new one below; colour and offset
            // alone are updated in place, keeping the figure's original time, price and side.
            if (fig != null && fig.getSize() != sizeForLevel)
            {
                onRemove.accept(fig);
                figures.remove(bar);
                fig = null;
            }
            if (fig == null)
            {
                fig = new BubbleFigure(marker.time, marker.price, marker.upper, color, sizeForLevel, style.dotOffset);
                figures.put(bar, fig);
                onAdd.accept(fig);
            }
            else
            {
                fig.setColor(color);
                fig.setOffset(style.dotOffset);
            }
        }
    }
}

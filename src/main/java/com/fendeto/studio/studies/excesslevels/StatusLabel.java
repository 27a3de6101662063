package com.fendeto.studio.studies.excesslevels;

import com.motivewave.platform.sdk.common.DrawContext;
import com.motivewave.platform.sdk.draw.Figure;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Chart status label for the study: combines a text and a subtext line into one figure and adds, replaces
 *  or removes that figure only when the combined text changes or the figure left the chart. */
final class StatusLabel
{
    private final Consumer<Figure> addSink; private final Consumer<Figure> removeSink; private final Supplier<java.util.List<Figure>> figuresSupplier;
    private String text; private String subtext;     // the two lines we emit; null until set
    private StatusFigure figure;                     // current figure; null when absent

    StatusLabel(Consumer<Figure> addSink, Consumer<Figure> removeSink, Supplier<java.util.List<Figure>> figuresSupplier)
        { this.addSink = addSink; this.removeSink = removeSink; this.figuresSupplier = figuresSupplier; }

    // ===== Mutators - NO renders, they only update state. End each mutating helper with a single refresh() call. =====

    final void setText(String value) { this.text = value; }
    final void setSubtext(String value) { this.subtext = value; }

    /** Reconciles current state with figure: add a new figure if desired non-null but absent, remove it if
     *  desired null but present, or replace it if the text changed. If desired and figure match, no-op. Callers own
     *  the contract that mutators like setText() don't render - they end with a refresh() call. */
    final void refresh()
    {
        // Example: text "A" and subtext "B" give "A  |  B". With one line null, the other is used
        // alone.
        String desired = (text != null && subtext != null) ? text + "  |  " + subtext
                    : (text != null) ? text
                    : subtext;

        // Empty state: remove figure if present, else no-op.
        if (desired == null) { clear(); return; }

        // Non-empty: if our tracked figure still represents desired, no-op. Otherwise (text changed OR figure vanished
        // from the chart's figure list) clear+add to keep desired and figure in sync.
        if (figure != null && figure.text.equals(desired) && isAttached(figure)) return;

        // clear() removes the old figure only if it is still attached, so the sinks never see a
        // stale figure.
        clear();
        figure = new StatusFigure(desired);
        addSink.accept(figure);
    }

    /** Unconditional remove - no-op if figure is already null. Use when the caller knows it wants the figure gone
     *  (e.g. destroy()) without going through the text-state machine. */
    final void clear()
    {
        if (figure == null) return;
        // A figure the chart already dropped is forgotten without calling the remove sink.
        if (isAttached(figure)) removeSink.accept(figure);
        figure = null;
    }

    private boolean isAttached(StatusFigure candidate)
    {
        // Matches by identity, not equality, so only this exact figure counts as attached.
        java.util.List<Figure> figures = figuresSupplier.get();
        if (figures == null) return false;
        for (Figure f : figures) if (f == candidate) return true;
        return false;
    }

    /** Text box drawn at the bottom-left of the chart bounds; never hit-tested. */
    static final class StatusFigure extends Figure
    {
        final String text;
        StatusFigure(String text) { this.text = text; }

        @Override
        public void draw(java.awt.Graphics2D g, DrawContext ctx)
        {
            java.awt.Rectangle bounds = ctx.getBounds();
            if (bounds == null) return;
            java.awt.Font font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 11);
            g.setFont(font);
            java.awt.FontMetrics fm = g.getFontMetrics();

            // Bottom-left: the baseline sits above the bottom edge by the margin plus the text box height.
            final int MARGIN = 14, PAD_X = 4, PAD_Y = 4;
            int boxH = fm.getHeight() + PAD_Y * 2;
            // Example: bounds y 0, height 400, font height 14 gives boxH 22 and baseline 400 - 14
            // - 22 = 364.
            int baselineY = bounds.y + bounds.height - MARGIN - boxH;

            // Translucent backdrop, amber text.
            g.setColor(new java.awt.Color(10, 13, 16, 170));
            // The backdrop spans from 2 px above the ascent to font height plus 4, and is padded
            // PAD_X on both sides of the text.
            g.fillRect(bounds.x + 6, baselineY - fm.getAscent() - 2,
                fm.stringWidth(text) + PAD_X * 2, fm.getHeight() + 4);
            g.setColor(new java.awt.Color(224, 176, 64));
            g.drawString(text, bounds.x + 6 + PAD_X, baselineY);
        }

        @Override
        public boolean contains(double x, double y, DrawContext ctx) { return false; }
    }
}

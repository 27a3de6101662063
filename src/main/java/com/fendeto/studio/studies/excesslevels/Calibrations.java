package com.fendeto.studio.studies.excesslevels;

import com.motivewave.platform.sdk.common.Instrument;

import java.util.Locale;

/**
 * Per-symbol override of the absorption excesses, selected by futures root from the chart instrument.
 *
 * <p>NQ and ES (single and Micro) have a default. Other symbols fall back
 * to those defaults and the study shows an advisory.
 */
public final class Calibrations
{
    /** The per-symbol excess knobs. */
    public static final class Calibration
    {
        private String name;
        public final double pocNear;
        public final double maxEfficiency;
        public final double maxSpread;
        public final double minImbalance;
        public final double minZScore;

        /**
         * name is stored but not read in this file.
         */
        Calibration(String name, double pocNear, double maxEfficiency, double maxSpread, double minImbalance, double minZScore) 
        { 
         this.name = name;
         this.pocNear = pocNear; 
         this.maxEfficiency = maxEfficiency; 
         this.maxSpread = maxSpread; 
         this.minImbalance = minImbalance; 
         this.minZScore = minZScore; 
        }
    }

    /**
     * Also the fallback for any symbol without a match.
     */
    private static Calibration nq = new Calibration("NQ/MNQ", 0.45, 0.45, 1.8, 0.30, 0.90);
    private static Calibration es = new Calibration("ES/MES", 0.45, 0.45, 1.8, 0.30, 0.90);


    /** The override for the chart instrument's futures root (falls back to the NQ defaults, with
     * {@link #uncalibratedMessage} advising the symbol is uncalibrated). */
    static Calibration forInstrument(Instrument instrument)
    {
        // Never returns null. A null instrument or unmatched symbol gets the NQ values.
        String symbol = instrument != null ? instrument.getSymbol() : null;
        Calibration c = lookupBySymbol(symbol);
        return c != null ? c : nq;
    }

    /** Advisory for an uncalibrated symbol, or null if the symbol has an
     * override or no instrument is attached. Safe to call with a null instrument. */
    static String uncalibratedMessage(Instrument instrument)
    {
        // A null instrument yields no advisory, even though forInstrument still falls back to NQ.
        if (instrument == null) return null;
        String symbol = instrument.getSymbol();
        boolean calibrated = lookupBySymbol(symbol) != null;
        if (calibrated) return null;
        // A null or empty symbol reads "this symbol" in the message.
        String name = (symbol == null || symbol.isEmpty()) ? "this symbol" : symbol;
        return "Excess Levels: calibrated for NQ/MNQ and ES/MES - " + name + " is uncalibrated";
    }

    /** Futures-root match, tolerant of exchange symbols: skips leading non-letters and takes the following letters as
     * the root. If that root doesn't match, is at least 3 letters, ends in a futures month code and is followed by a
     * digit, the month code is dropped and the shorter root is tried. */
    private static Calibration lookupBySymbol(String symbol)
    {
        if (symbol == null) return null;
        // ROOT locale keeps the uppercase mapping independent of the user's locale, so "mes"
        // matches MES.
        String up = symbol.trim().toUpperCase(Locale.ROOT);
        int i = 0;
        while (i < up.length() && !Character.isLetter(up.charAt(i))) i++;
        int end = i;
        while (end < up.length() && Character.isLetter(up.charAt(end))) end++;
        String root = up.substring(i, end);
        Calibration c = lookupByRoot(root);
        if (c != null) return c;
        // Two-letter roots that missed are final; a month code is never stripped from them.
        if (root.length() < 3) return null;
        char monthCode = root.charAt(root.length() - 1);
        boolean yearDigits = end < up.length() && Character.isDigit(up.charAt(end));
        // Examples: "NQH5" gives root "NQH", which falls back to "NQ". "ESZ24" falls back to "ES".
        // "NQH" with no digit after it returns null.
        return (yearDigits && "FGHJKMNQUVXZ".indexOf(monthCode) >= 0) ? lookupByRoot(root.substring(0, root.length() - 1)) : null;
    }

    /** Futures-root match; micros share their parent's calibration. */
    private static Calibration lookupByRoot(String root)
    {
        switch (root)
        {
            case "NQ": case "MNQ": return nq;
            case "ES": case "MES": return es;
            default:               return null;
        }
    }
}

package com.fendeto.studio.studies.excesslevels;

/** Counts of what one scan looked at and kept. */
final class ScanStats
{
    /** Per-scan counters: bars read, windows tested, runs found and levels kept. */
    static final class Counters
    {
        /**
         * Plain counters that start at zero; nothing here resets them.
         */
        int bars; int sessionBars; int validBars; int windows; int calmWindows; int runs; int cleanRuns; int levels;
    }
}

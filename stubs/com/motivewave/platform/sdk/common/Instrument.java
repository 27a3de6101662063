// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A futures instrument on CME equity index hours (New York time): the trading day runs from 18:00 to 17:00,
 * its regular session (RTH) from 09:30 to 16:00. It holds the trades the host received.
 */
public class Instrument
{
  private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
  /**
   * These hours apply to every instrument here, while MotiveWave takes them from the instrument's
   * own sessions.
   */
  private static final LocalTime DAY_START = LocalTime.of(18, 0), DAY_END = LocalTime.of(17, 0);
  private static final LocalTime RTH_START = LocalTime.of(9, 30), RTH_END = LocalTime.of(16, 0);

  private final String symbol;
  private final double tickSize;
  private final Enums.InstrumentType type;
  private final List<Tick> ticks = new ArrayList<>();

  public Instrument(String symbol, double tickSize, Enums.InstrumentType type)
  {
    this.symbol = symbol; this.tickSize = tickSize; this.type = type;
  }

  public String getSymbol() { return symbol; }
  public double getTickSize() { return tickSize; }
  public Enums.InstrumentType getType() { return type; }

  /** Start of the trading day holding {@code time}, or of its RTH session. */
  public long getStartOfDay(long time, boolean rth)
  {
    LocalDate day = tradingDay(time);
    return rth ? at(day, RTH_START) : at(day.minusDays(1), DAY_START);
  }

  /** End of the trading day holding {@code time}, or of its RTH session. */
  public long getEndOfDay(long time, boolean rth)
  {
    return at(tradingDay(time), rth ? RTH_END : DAY_END);
  }

  /** Walks the held trades in [start, end), only those in RTH when {@code rth} is set. */
  public void forEachTick(long start, long end, boolean rth, TickOperation op)
  {
    for (Tick t : new ArrayList<>(ticks))
    {
      long time = t.getTime();
      if (time < start || time >= end) continue;
      if (rth && (time < getStartOfDay(time, true) || time >= getEndOfDay(time, true))) continue;
      op.onTick(t);
    }
  }

  void addTick(Tick tick) { ticks.add(tick); }

  private static LocalDate tradingDay(long time)
  {
    ZonedDateTime local = Instant.ofEpochMilli(time).atZone(NEW_YORK);
    return local.toLocalTime().isBefore(DAY_END) ? local.toLocalDate() : local.toLocalDate().plusDays(1);
  }

  private static long at(LocalDate day, LocalTime time)
  {
    return day.atTime(time).atZone(NEW_YORK).toInstant().toEpochMilli();
  }
}

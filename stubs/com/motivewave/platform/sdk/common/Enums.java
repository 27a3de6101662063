// Stand-in for MotiveWave's SDK (the real one ships with MotiveWave): only the members the studies call.
package com.motivewave.platform.sdk.common;

public final class Enums
{
  public enum InstrumentType
  {
    STOCK, BOND, CFD, COMMODITY, CRYPTO_CURRENCY, CRYPTO_MCFUT, CRYPTO_SCFUT, CURRENCY_OPTION, FOREX, FORWARD, INDEX,
    INDEX_OPTION, INDICATOR, MUTUAL_FUND, OPTION, SPOT, SWAP, WARRANT, FUTURE
  }

  public enum BarSizeType { LINEAR }
}

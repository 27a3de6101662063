package unnamed;

public final class DecimalParser {

  /**
   * Looks only at leading digits: "12abc" and "0007" give true; "abc", "6" and "" give false.
   * Parsing stops once the value passes one million, so the long cannot overflow.
   */
  public static boolean isDecimalAtLeastSeven(String str) {
    if (str == null) return false;

    int i = 0;
    int len = str.length();
    long value = 0;

    // parse the leading digits, stopping once the value passes one million
    while (i < len) {
      char c = str.charAt(i);
      if (c < '0' || c > '9') {
        break;
      }

      value = value * 10 + (c - '0');
      if (value > 1_000_000L) {
        break;
      }
      i++;
    }

    if (i == 0) return false;
    return value >= 7L;
  }
}

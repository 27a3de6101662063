/*
 * Turns a license record into bytes by joining its eight string fields, an entitlement object and
 * the next-check value with pipes, then UTF-8 encoding the text. Records with the same true flags
 * give equal bytes regardless of the key order inside their JSON objects.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serializes a {@link License} into a deterministic byte array.
 *
 * <p>Fields are joined with {@code |}. Entitlement entries keep only {@code true} flags, are
 * sorted by Unicode code point, and are written as compact JSON with ASCII-only escaping.</p>
 */
public final class RecordSerializer {

  public static byte[] serialize(License record) {
    // Null fields are written as the text "null" by string concatenation, and changing the field
    // order or the separators changes every output.
    String licenseKey = record.licenseKey;
    String customerId = record.customerId;
    String plan = record.plan;
    String platform = record.platform;
    String machineId = record.machineId;
    String status = record.status;
    String requiredVersion = record.requiredVersion;
    String expires = record.expires;
    JsonElement elem = record.getEntitlements();
    // Keep only true flags, with keys sorted by code point
    String ent = "{}";
    if (elem != null && elem.isJsonObject()) {
      JsonObject obj = elem.getAsJsonObject();
      TreeMap<String, Boolean> sorted = new TreeMap<>(RecordSerializer::compareByCodePoint);
      for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
        JsonElement value = e.getValue();
        // For example, {"b":true,"a":true,"c":false,"d":1} becomes {"a":true,"b":true}.
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
            && value.getAsJsonPrimitive().getAsBoolean()) {
          sorted.put(e.getKey(), Boolean.TRUE);
        }
      }
      StringBuilder sb = new StringBuilder();
      sb.append('{');
      boolean first = true;
      for (Map.Entry<String, Boolean> e : sorted.entrySet()) {
        if (!first) {
          sb.append(',');
        }
        first = false;
        sb.append('"');
        sb.append(jsonEscape(e.getKey()));
        sb.append("\":true");
      }
      sb.append('}');
      ent = sb.toString();
    }
    String canonical =
        licenseKey
            + "|"
            + customerId
            + "|"
            + plan
            + "|"
            + platform
            + "|"
            + machineId
            + "|"
            + status
            + "|"
            + requiredVersion
            + "|"
            + expires
            + "|"
            + ent
            + "|"
            + record.nextCheckDue;
    // Only the entitlement part is ASCII-escaped; the other fields are encoded as UTF-8 as they
    // are.
    return canonical.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * String.compareTo compares UTF-16 units, but this puts supplementary characters after U+E000 to
   * U+FFFF: U+FF01 sorts before U+1F600 here but after it with compareTo.
   */
  private static int compareByCodePoint(String left, String right) {
    int i = 0;
    int j = 0;
    while (i < left.length() && j < right.length()) {
      int codePointLeft = left.codePointAt(i);
      int codePointRight = right.codePointAt(j);
      if (codePointLeft != codePointRight) {
        return Integer.compare(codePointLeft, codePointRight);
      }
      i += Character.charCount(codePointLeft);
      j += Character.charCount(codePointRight);
    }
    // After a common prefix, the string with chars left sorts later, so "a" precedes "ab".
    return Integer.compare(left.length() - i, right.length() - j);
  }

  private static String jsonEscape(String value) {
    StringBuilder result = new StringBuilder();
    for (int idx = 0; idx < value.length(); idx++) {
      char ch = value.charAt(idx);
      switch (ch) {
        case '"':
          result.append("\\\"");
          break;
        case '\\':
          result.append("\\\\");
          break;
        case '\b':
          result.append("\\b");
          break;
        case '\f':
          result.append("\\f");
          break;
        case '\n':
          result.append("\\n");
          break;
        case '\r':
          result.append("\\r");
          break;
        case '\t':
          result.append("\\t");
          break;
        default:
          if (ch >= 0x20 && ch <= 0x7E) {
            result.append(ch);
          } else {
            result.append(String.format("\\u%04x", (int) ch));
          }
      }
    }
    return result.toString();
  }
}

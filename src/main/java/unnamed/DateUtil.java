package unnamed;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.regex.Pattern;

/**
 * Date helpers for license fields.
 */
final class DateUtil {
	/**
	 * The regex pins exactly four-digit years and two-digit month and day, so signed or longer
	 * years are rejected before parsing.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
	/**
	 * STRICT with "uuuu" rejects impossible dates such as 2023-02-30 instead of clamping them to a
	 * valid day.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

	/** Parses a yyyy-MM-dd date, or null if malformed, non-strict, or the wrong shape. */
	static LocalDate parseDate(String value) {
		if (value == null || !DATE_PATTERN.matcher(value).matches()) return null;
		try {
			return LocalDate.parse(value, DATE_FORMAT);
		} catch (Exception ex) {
			return null;
		}
	}

	/** True when now is before the start of the day after the given date (UTC). */
	static boolean isBeforeDayAfter(Instant now, LocalDate date) {
		// The whole date counts in UTC: for 2024-05-10 this is true until 2024-05-11T00:00Z.
		return now.isBefore(date.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant());
	}

	/** Parses an ISO-8601 instant, or null if absent or unparseable. */
	static Instant parseInstant(String value) {
		if (value == null || value.isEmpty()) return null;
		try {
			return Instant.parse(value);
		} catch (Exception ex) {
			return null;
		}
	}
}

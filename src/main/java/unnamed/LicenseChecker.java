package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;

/**
 * Pure, Instant-injected validation of a verified subscription v2 license.
 */
public final class LicenseChecker {
	/**
	 * Grace after next_check_due when offline (expires is the hard paid-through bound).
	 */
	private static Duration gracePeriod = Duration.ofHours(72);

	/** @return true iff the license is v2, signature-verified, active, bound to this machine, not expired and in grace. */
	public static boolean isLicenseValid(License lic, SignatureVerifier.VerifyResult verifyResult, String currentMachineId, Instant now) {
		// Only VALID_V2 passes; any other verify result, including every v1 result, fails.
		if (lic == null || verifyResult != SignatureVerifier.VerifyResult.VALID_V2) return false;
		if (!"active".equals(lic.status)) return false;
		if (!isSameValue(lic.machineId, currentMachineId)) return false; // not bound to this machine
		LocalDate expires = DateUtil.parseDate(lic.expires);
		// Example: expires 2024-05-10 stays valid until 2024-05-11T00:00Z.
		if (expires == null || !DateUtil.isBeforeDayAfter(now, expires)) return false; // expires is inclusive
		Instant grace = graceDeadline(lic);
		// Example: next_check_due 2024-05-10T12:00Z gives a deadline of 2024-05-13T12:00Z, and the
		// exact deadline still passes.
		if (grace == null || now.isAfter(grace)) return false; // unreadable next_check_due fails closed
		return true;
	}

	/** @return the parsed next_check_due + grace instant, or null if next_check_due is unparseable. */
	static Instant graceDeadline(License lic) {
		Instant next = DateUtil.parseInstant(lic.nextCheckDue);
		return next == null ? null : next.plus(gracePeriod);
	}

	static boolean isSameValue(String licenseValue, String currentValue) {
		// A placeholder license value never matches, even when the current id is the same
		// placeholder.
		if (isPlaceholder(licenseValue) || currentValue == null) return false;
		// Case and surrounding whitespace are ignored.
		return licenseValue.trim().equalsIgnoreCase(currentValue.trim());
	}

	static boolean isPlaceholder(String value) {
		if (value == null) return true;
		String trimmed = value.trim();
		return trimmed.isEmpty() || trimmed.equalsIgnoreCase("unknown") || trimmed.equalsIgnoreCase("unset") || trimmed.equalsIgnoreCase("test123");
	}
}

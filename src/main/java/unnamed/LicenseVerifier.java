/*
 * Decides whether a lifetime license is usable, given the signature result SignatureVerifier has
 * already produced. evaluate accepts only VALID_LT1, a key matching KEY_PATTERN, plan "lifetime",
 * status "active" and a parseable expiry. It then checks the expiry against the injected clock and
 * the app version against the license's required version, in that order. Every rejection before
 * the date check returns the same INVALID result, with null expiry and key number.
 */
package unnamed;

import java.math.BigInteger;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.SignatureVerifier.VerifyResult;

public final class LicenseVerifier {

    private static final Pattern KEY_PATTERN = Pattern.compile("^SIQ-L-(\\d{4,})$");

    private final Clock clock;

    private final String appVersion;

    public LicenseVerifier(final Clock clock, final String appVersion) {
        this.clock = clock;
        this.appVersion = appVersion;
    }

    public final LicenseResult evaluate(final License license, final VerifyResult verifyResult) {
        if (verifyResult != VerifyResult.VALID_LT1) {
            return invalidResult();
        }
        final String s = license.licenseKey;
        final Matcher matcher;
        final String digits;

        // The matcher is created inside the condition only for a non-null key; group(1) is the
        // digit run, so "SIQ-L-00421" gives "00421".
        digits = (s != null && (matcher = KEY_PATTERN.matcher(s)).matches()) ? matcher.group(1) : null;
        if (digits == null
                || !"lifetime".equals(license.plan)
                || !"active".equals(license.status)) {
            return invalidResult();
        }

        // BigInteger accepts any number of digits; leading zeros are dropped, so "00421" becomes
        // 421 while the messages keep the text "00421".
        final BigInteger keyNumber = new BigInteger(digits);
        final LocalDate expiry = DateUtil.parseDate(license.expires);
        if (expiry == null) {
            return invalidResult();
        }

        final Instant now = clock.instant();
        // The expiry check runs before the version check, so a license that is both expired and
        // too old for this app reports EXPIRED.
        if (!DateUtil.isBeforeDayAfter(now, expiry)) {
            return new LicenseResult(LicenseStatus.EXPIRED, ExpiryMessages.expiredMessage(digits, license.expires),   expiry, keyNumber);
        }
        if (!VersionComparer.isVersionAtLeast(appVersion, license.requiredVersion)) {
            return new LicenseResult(LicenseStatus.NEEDS_UPDATE,
                    "An update is required. Please download the latest from your portal: https://portal.vendor.example/portal",   expiry, keyNumber);
        }

        final String status = "key #" + digits;
        // Produces "key #00421 · until " followed by the expiry text, or just "key #00421" when
        // expires equals the fixed literal.
        return new LicenseResult(LicenseStatus.VALID, "2099-12-31".equals(license.expires) ? status : status + " \u00b7 until " + license.expires, expiry, keyNumber);
    }

    private static LicenseResult invalidResult() {
        return new LicenseResult(LicenseStatus.INVALID, "License signature validation failed. Your license may have been tampered with.", null, null);
    }

    public enum LicenseStatus {
        VALID,
        EXPIRED,
        NEEDS_UPDATE,
        INVALID
    }

    public static final class LicenseResult {
        public final LicenseStatus status;
        public final String message;
        public final LocalDate expiryDate;
        public final BigInteger keyNumber;

        LicenseResult(final LicenseStatus status, final String message, final LocalDate expiryDate, final BigInteger keyNumber) {
            this.status = status;
            this.message = message;
            this.expiryDate = expiryDate;
            this.keyNumber = keyNumber;
        }
    }
}

package unnamed;

import com.motivewave.platform.sdk.common.DataContext;

/** The Tick Engine's licence check: asks the license manager and reports the outcome for the chart. */
public final class LicenseValidator {

	public ValidationResult validate(DataContext ctx) {
		LicenseManager.LicenseResult result = LicenseManager.LicenseManagerHolder.INSTANCE.validate();
		// Only BOUND counts as valid, including a bind held by offline grace. Every other status
		// returns the manager's key as the message, with no label.
		if (result.status == LicenseManager.LicenseStatus.BOUND) {
			return new ValidationResult(true, result.label, null);
		}
		return new ValidationResult(false, null, result.key);
	}

	public static final class ValidationResult {
		private final boolean valid;
		private final String name;
		private final String message;

		ValidationResult(boolean valid, String name, String message) {
			this.valid = valid;
			this.name = name;
			this.message = message;
		}

		/** @return true only for a bound license */
		public boolean isValid() {
			return valid;
		}

		/** @return the license label shown as the chart watermark, or null */
		public String getName() {
			return name;
		}

		/** @return the reason a user reads when the license is not valid */
		public String getMessage() {
			return message;
		}
	}
}

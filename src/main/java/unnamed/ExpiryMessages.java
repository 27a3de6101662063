/*
 * Builds the expiry notice for the user, inserting the license key and expiry text exactly as
 * passed in.
 */
package unnamed;

public final class ExpiryMessages {
	public static String expiredMessage(String licenseKey, String expires) {
		return "Ridgeline key #" + licenseKey + " expired on " + expires + " (UTC)." + " Get a lifetime license at ridgeline.example.";
	}
}

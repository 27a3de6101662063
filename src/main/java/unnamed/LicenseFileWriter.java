/*
 * Persists a license by writing its JSON to a hidden temp file beside the destination, named with
 * a leading dot and a .tmp suffix, and then moving it over the destination, preferring an atomic
 * replace.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Writes a server-issued license to a sibling temp file and moves it into place. */
final class LicenseFileWriter {
	static boolean save(Path destination, License license, LicenseLog log) {
		Path temporary = destination.resolveSibling("." + destination.getFileName() + ".tmp");
		try {
			Files.writeString(temporary, license.toJson(), StandardCharsets.UTF_8);
			try {
				Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
			}
			log.append("Saved the server's v2 license over " + destination.getFileName() + ".");
			return true;
		} catch (Exception ex) {
			log.append("Could not save the server license: " + ex.getMessage());
			// Removes any leftover temp file; a failure here is swallowed, so the caller still
			// gets false.
			try {
				Files.deleteIfExists(temporary);
			} catch (Exception ignored) {
			}
			return false;
		}
	}
}

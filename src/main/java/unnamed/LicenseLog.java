/*
 * Keeps a plain-text log named Ridgeline_License_Log_MW.log in a given folder: clear truncates it
 * and append adds one line. A null folder turns both into no-ops, and I/O errors are swallowed.
 * Two static helpers mask license keys and redact server JSON so they can be logged.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class LicenseLog {
	private final Path file;

	LicenseLog(Path folder) {
		file = folder == null ? null : folder.resolve("Ridgeline_License_Log_MW.log");
	}

	final void clear() {
		if (file == null) return;
		try {
			Files.writeString(file, "", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException ignored) {
		}
	}

	final void append(String line) {
		if (file == null) return;
		try {
			Files.writeString(file, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ignored) {
		}
	}

	static String maskKey(String key) {
		if (key == null || key.isBlank()) return "";
		String trimmed = key.trim();
		// Keys of six characters or fewer are hidden entirely; longer ones keep their first six,
		// e.g. "ABCDEF1234" becomes "ABCDEF***".
		if (trimmed.length() <= 6) return "***";
		return trimmed.substring(0, 6) + "***";
	}

	/** Raw server JSON can carry license_key and signature, so persist a redacted form. */
	static String redactJson(String json) {
		try {
			JsonElement parsed = JsonParser.parseString(json);
			// Non-object JSON, such as an array, comes back unchanged; unparseable input reaches
			// the catch and is also returned as given.
			if (!parsed.isJsonObject()) return json;
			JsonObject root = parsed.getAsJsonObject();
			JsonElement license = root.get("license");
			// Redacts inside a nested "license" object when one exists, otherwise at the top
			// level.
			JsonObject target = license != null && license.isJsonObject() ? license.getAsJsonObject() : root;
			JsonElement key = target.get("license_key");
			if (key != null && key.isJsonPrimitive()) {
				target.addProperty("license_key", maskKey(key.getAsString()));
			}
			if (target.has("signature")) {
				target.addProperty("signature", "<redacted>");
			}
			return root.toString();
		} catch (Exception ignored) {
			return json;
		}
	}
}

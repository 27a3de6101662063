package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Immutable view of a parsed license file.
 *
 * <p>It keeps the whole parsed JSON object, and the named fields are read
 * from it.
 */
public final class License {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final JsonObject json;

	/**
	 * Each field is "" when it is absent, JSON null or not a primitive, and never null.
	 */
	public final String licenseKey, customerId, plan, platform, machineId, status, requiredVersion, expires, nextCheckDue, signature;
	private String sigKeyVersion, schemaVersion;

	private License(JsonObject object) {
		this.json = object;
		this.licenseKey = getStringField(object, "license_key");
		this.customerId = getStringField(object, "customer_id");
		this.plan = getStringField(object, "plan");
		this.platform = getStringField(object, "platform");
		this.machineId = getStringField(object, "machine_id");
		this.status = getStringField(object, "status");
		this.requiredVersion = getStringField(object, "required_version");
		this.expires = getStringField(object, "expires");
		this.nextCheckDue = getStringField(object, "next_check_due");
		this.signature = getStringField(object, "signature");
		this.sigKeyVersion = getStringField(object, "sig_key_version");
		this.schemaVersion = getStringField(object, "license_schema_version");
	}

	/** @return parsed license, or null for blank/malformed input */
	public static License parse(String json) {
		if (json == null) return null;
		try {
			// Drop a leading byte order mark so it does not reach the JSON parser.
			String text = json.startsWith("\uFEFF") ? json.substring(1) : json;
			JsonElement parsed = JsonParser.parseString(text);
			if (parsed == null || !parsed.isJsonObject()) return null;
			return fromJson(parsed.getAsJsonObject());
		} catch (Exception ex) {
			return null;
		}
	}

	/** Builds the same immutable view around an already-parsed json object. */
	public static License fromJson(JsonObject object) {
		if (object == null) return null;
		// Deep copy, so later edits to the caller's object cannot change this view.
		License license = new License(object.deepCopy());
		// license_key is the one required field; without a string key the whole license is
		// rejected.
		if (license.licenseKey.isEmpty()) return null;
		return license;
	}

	/** @return the sig_key_version, defaulting an absent field to v1 */
	public String getSigKeyVersion() {
		// An absent, null or non-primitive sig_key_version reads as "v1".
		return sigKeyVersion.isEmpty() ? "v1" : sigKeyVersion;
	}

	/** @return the raw "entitlements" element, or null if absent */
	JsonElement getEntitlements() {
		return json.get("entitlements");
	}

	/** @return a defensive copy of the full wire json */
	public JsonObject getJsonCopy() {
		return json.deepCopy();
	}

	/** @return full wire json */
	public String toJson() {
		return GSON.toJson(json);
	}

	private static String getStringField(JsonObject json, String field) {
		JsonElement value = json.get(field);
		// Numbers and booleans come back in string form, e.g. 3 becomes "3".
		if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) return "";
		JsonPrimitive primitive = value.getAsJsonPrimitive();
		return primitive.getAsString();
	}
}

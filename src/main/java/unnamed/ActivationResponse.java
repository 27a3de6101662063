/*
 * Turns the HTTP status code and JSON body of a license status request into one of three immutable
 * outcomes: active with an optional license object, not active with a reason, or error.
 * fromHttpResponse parses the body with parseJsonObject and rejects unparsable bodies and any code
 * outside 2xx and 404. It then checks, in order, the 404 case, an explicit valid:false, status
 * "active", and any other non-empty status. errorResult builds the shape used for every error
 * path.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

final class ActivationResponse {

    /**
     * Plain int constants rather than an enum, so callers compare kind against them with ==.
     */
    static final class ResultKind {
        public static final int ACTIVE = 1;
        public static final int NOT_ACTIVE = 2;
        public static final int ERROR = 3;
    }

    final int kind;
    final String status;
    final JsonObject license;
    final String reason;

    private ActivationResponse(final int kind, final String status, final JsonObject license, final String reason) {
        this.kind = kind;
        this.status = status;
        this.license = license;
        this.reason = reason;
    }

    static ActivationResponse errorResult(final String reason) {
        return new ActivationResponse(ResultKind.ERROR, "", null, reason);
    }

    static ActivationResponse fromHttpResponse(final int statusCode, final String body) {
        final JsonObject json = parseJsonObject(body);
        if (json == null || !((statusCode >= 200 && statusCode < 300) || statusCode == 404)) {
                return errorResult("HTTP " + statusCode);
		}

        final JsonElement statusElem = json.get("status");
        // A missing or non-primitive status becomes the empty string, and Locale.ROOT keeps
        // lowercasing independent of the default locale, so " Active " becomes "active".
        final String status = ((statusElem != null && statusElem.isJsonPrimitive()) ? statusElem.getAsString() : "").trim().toLowerCase(Locale.ROOT);

        if (statusCode == 404) {
            if ("not_found".equals(status)) {
                return new ActivationResponse(ResultKind.NOT_ACTIVE, status, null, "HTTP 404 not_found");
			}
            return errorResult("HTTP 404 without not_found");
        }

        final JsonElement validElem = json.get("valid");
        // Only a real JSON boolean false counts; the string "false" or a missing field falls
        // through to the status checks.
        final boolean validFalse = (validElem != null && validElem.isJsonPrimitive() && validElem.getAsJsonPrimitive().isBoolean() && !validElem.getAsBoolean());
        if (validFalse) {
            return new ActivationResponse(ResultKind.NOT_ACTIVE, status, null, "valid:false");
        }

        if ("active".equals(status)) {
            final JsonElement licenseElem = json.get("license");
            // license can be null even for ACTIVE when the field is absent or not an object, so
            // callers must check it before use.
            final JsonObject license = (licenseElem != null && licenseElem.isJsonObject()) ? licenseElem.getAsJsonObject() : null;
            return new ActivationResponse(ResultKind.ACTIVE, status, license, "active");
        }

        // Any other non-empty status, such as "expired", becomes NOT_ACTIVE with the status itself
        // as the reason; an empty status on a 2xx reply is an error.
        if (!status.isEmpty()) {
            return new ActivationResponse(ResultKind.NOT_ACTIVE, status, null, status);
        }
        return errorResult("HTTP " + statusCode + " without a status");
    }

    private static JsonObject parseJsonObject(final String body) {
        try {
            // A null body is parsed as empty text, and both parse exceptions and non-object roots
            // such as arrays yield null, which fromHttpResponse treats as an error.
            final JsonElement el = JsonParser.parseString(body == null ? "" : body);
            return (el != null && el.isJsonObject()) ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }
}

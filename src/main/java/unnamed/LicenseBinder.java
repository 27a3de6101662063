/*
 * Binds an unbound license to this machine by posting its key, machine id and customer id to the
 * update-machine-id endpoint, then maps the reply to a BindOutcome. A 2xx reply whose JSON status
 * is "updated" counts as success. After that, the local license file is overwritten only if
 * LicenseService returns an ACTIVE license object that verifies as VALID_V2. Other replies become
 * failures with user messages for a 2xx reply without "updated", for 403 and for 404, or a generic
 * error otherwise. Each step is written to the startup log.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import unnamed.SignatureVerifier.VerifyResult;

final class LicenseBinder {

    private final LicenseClient apiClient;
    private final LicenseService service;

    LicenseBinder(final LicenseClient apiClient, final LicenseService service) {
        this.apiClient = apiClient;
        this.service = service;
    }

    final LicenseService.BindOutcome bindLicense(final Path licensePath, final License unboundLicense, final String deviceId, final LicenseLog startupLog) {
        startupLog.append( "License is unbound; binding to machine_id " + deviceId + ".");
        final JsonObject bindRequest = new JsonObject();
        bindRequest.addProperty("license_key", unboundLicense.licenseKey);
        bindRequest.addProperty("machine_id", deviceId);

        bindRequest.addProperty("customer_id", unboundLicense.customerId);

        LicenseClient.Response response;
        try {
            // Transport exceptions are logged and produce an error outcome rather than a failure,
            // so no user message is attached.
            response = this.apiClient.activate("/update-machine-id", bindRequest.toString());
        } catch (final Exception e) {
            startupLog.append( "bind failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
            return LicenseService.BindOutcome.error();
        }

        startupLog.append( "bind HTTP " + response.statusCode + ": " + response.body);

        final boolean bindSuccess = response.statusCode >= 200 && response.statusCode < 300;
        // Both conditions are required: 200 with {"status":"updated"} succeeds, while 200 with any
        // other status, or with a malformed body for which parseBindStatus returns empty, goes to
        // the already-bound branch.
        final boolean bindSucceeded = bindSuccess && "updated".equals(parseBindStatus(response.body));

        if (bindSucceeded) {
            // Fetch the freshly bound license so the local file can be refreshed.
            final ActivationResponse activationResponse = this.service.fetchStatus(unboundLicense, deviceId, startupLog);
            if (activationResponse.kind == ActivationResponse.ResultKind.ACTIVE && activationResponse.license != null) {
                final License fresh = License.fromJson(activationResponse.license);
                // A fresh license verifying as lt1, v1 or invalid leaves the local file untouched,
                // yet the bind is still reported as success below.
                final VerifyResult freshVerify = this.service.verify(fresh);
                if (freshVerify == VerifyResult.VALID_V2) {
                    LicenseFileWriter.save(licensePath, fresh, startupLog);
                } else {
                    startupLog.append( "Post-bind license is not a verified v2 file; local file not updated.");
                }
            } else {
                startupLog.append( "Post-bind verify returned no license; local file not updated.");
            }
            return LicenseService.BindOutcome.success();
        }

        // A 2xx answer without "updated" means the key is bound to another machine.
        if (bindSuccess) {
            return LicenseService.BindOutcome.failure( LicenseManager.LicenseStatus.INVALID,
                    "This license is already bound. Use the portal to move devices: https://portal.vendor.example/portal");
        }
        // For non-2xx codes, 403 and 404 get their own messages, and any other code, such as 500,
        // falls through to the generic error.
        if (response.statusCode == 403) {
            return LicenseService.BindOutcome.failure( LicenseManager.LicenseStatus.INVALID,
                    "Subscription is not active. Please check your subscription status at https://www.vendor.example/manage-subscription");
        }
        if (response.statusCode == 404) {
            return LicenseService.BindOutcome.failure( LicenseManager.LicenseStatus.INVALID,
                    "License not found. Please contact support at info@vendor.example");
        }
        return LicenseService.BindOutcome.error();
    }

    private static String parseBindStatus(final String json) {
        try {
            final JsonElement el = JsonParser.parseString(json);
            // Any exception, including one from malformed JSON, yields the empty string, as does a
            // missing or non-primitive status; the value is neither trimmed nor lowercased, so
            // "Updated" does not match.
            if (!el.isJsonObject()) return "";
            final JsonObject obj = el.getAsJsonObject();
            final JsonElement s = obj.get("status");
            return (s != null && s.isJsonPrimitive()) ? s.getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }
}

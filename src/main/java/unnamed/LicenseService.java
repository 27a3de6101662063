/*
 * bind decides a subscription candidate in steps. A placeholder machine id sends the file to
 * LicenseBinder, and a different machine id fails as IN_USE_ELSEWHERE. A verified v2 file that is
 * still valid returns BOUND without a network call unless activation is forced. Otherwise
 * fetchStatus posts to /verify, retrying on ERROR: ACTIVE gives BOUND and saves a fresh license
 * that verifies as v2, NOT_ACTIVE gives DEACTIVATED, and an unreachable server leaves a verified
 * v2 file BOUND in offline grace or gives RETRY.
 */
package unnamed;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Clock;

/**
 * Decides a subscription license with the license server: binds an unbound file, checks a bound one,
 * and keeps a verified v2 file valid offline within its grace.
 */
final class LicenseService {

	/**
	 * NONE on success, DEFINITIVE when the answer is final, TRANSIENT when the server could not be
	 * reached, which includes offline grace.
	 */
	enum FailureKind {
		NONE, DEFINITIVE, TRANSIENT
	}

	static final class BindOutcome {
		final LicenseManager.LicenseStatus status;
		final String key;
		final FailureKind failure;
		/**
		 * True only for the BOUND outcome given while the server was unreachable.
		 */
		final boolean offlineGrace;

		private BindOutcome(LicenseManager.LicenseStatus status, String key, FailureKind failure, boolean offlineGrace) {
			this.status = status;
			this.key = key;
			this.failure = failure;
			this.offlineGrace = offlineGrace;
		}

		static BindOutcome success() {
			return new BindOutcome(LicenseManager.LicenseStatus.BOUND, null, FailureKind.NONE, false);
		}

		static BindOutcome error() {
			return new BindOutcome(LicenseManager.LicenseStatus.RETRY, "Could not reach the license server. Retrying shortly.", FailureKind.TRANSIENT, false);
		}

		static BindOutcome failure(LicenseManager.LicenseStatus status, String message) {
			return new BindOutcome(status, message, FailureKind.DEFINITIVE, false);
		}
	}

	/**
	 * Total calls to /verify per bind, the first one included.
	 */
	private static final int TRIES = 3;

	private final LicenseClient client;
	private final SignatureVerifier verifier;
	private final Clock clock;
	private final LicenseManager.Sleeper sleeper;
	private final String licenseManagerVersion;
	private final String clientVersion;

	LicenseService(LicenseClient client, SignatureVerifier verifier, Clock clock, LicenseManager.Sleeper sleeper,
	               String licenseManagerVersion, String clientVersion) {
		this.client = client;
		this.verifier = verifier;
		this.clock = clock;
		this.sleeper = sleeper;
		this.licenseManagerVersion = licenseManagerVersion;
		this.clientVersion = clientVersion;
	}

	BindOutcome bind(LicenseDiscovery.Candidate candidate, String machineId, boolean forceActivate, boolean wasBound, LicenseLog log) {
		License license = candidate.license;
		// An unbound file is bound by LicenseBinder, which receives this service as well.
		if (LicenseChecker.isPlaceholder(license.machineId)) {
			return new LicenseBinder(client, this).bindLicense(candidate.path, license, machineId, log);
		}
		if (!LicenseChecker.isSameValue(license.machineId, machineId)) {
			log.append("License is bound to machine_id " + license.machineId + ", this machine is " + machineId + ".");
			return BindOutcome.failure(LicenseManager.LicenseStatus.IN_USE_ELSEWHERE,
					"This license is bound to another machine. Use the portal to move devices: https://portal.vendor.example/portal");
		}
		boolean verifiedV2 = candidate.verifyResult == SignatureVerifier.VerifyResult.VALID_V2;
		// forceActivate skips the offline check and goes to the server even when the v2 file is
		// still valid at the clock's current instant.
		if (verifiedV2 && !forceActivate && LicenseChecker.isLicenseValid(license, candidate.verifyResult, machineId, clock.instant())) {
			log.append("Verified v2 license valid offline.");
			return BindOutcome.success();
		}
		log.append("Checking the license with the server (forced: " + forceActivate + ", bound before: " + wasBound + ").");
		ActivationResponse response = fetchStatus(license, machineId, log);
		// Trace: the first call gives ERROR, then a 1000 ms wait, a second ERROR, a 2000 ms wait
		// and a third call; the loop then ends at attempt 3 whatever the answer. An interrupt
		// stops the retries and keeps the flag set.
		for (int attempt = 1; attempt < TRIES && response.kind == ActivationResponse.ResultKind.ERROR; attempt++) {
			try {
				sleeper.sleep(1000L * attempt);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			response = fetchStatus(license, machineId, log);
		}
		if (response.kind == ActivationResponse.ResultKind.ACTIVE) {
			License fresh = License.fromJson(response.license);
			// The server's license replaces the file only if it parses and verifies as v2;
			// otherwise the file stays as it was, but the outcome is still BOUND.
			if (fresh != null && verify(fresh) == SignatureVerifier.VerifyResult.VALID_V2) {
				LicenseFileWriter.save(candidate.path, fresh, log);
			}
			return BindOutcome.success();
		}
		if (response.kind == ActivationResponse.ResultKind.NOT_ACTIVE) {
			return BindOutcome.failure(LicenseManager.LicenseStatus.DEACTIVATED,
					"Subscription is not active (" + response.reason + "). Please check your subscription status at https://www.vendor.example/manage-subscription");
		}
		// Reached when no call answered ACTIVE or NOT_ACTIVE; the grace check reads the clock
		// again, after the retries.
		if (verifiedV2 && LicenseChecker.isLicenseValid(license, candidate.verifyResult, machineId, clock.instant())) {
			log.append("License server unreachable (" + response.reason + "); verified v2 license within its offline grace.");
			return new BindOutcome(LicenseManager.LicenseStatus.BOUND, null, FailureKind.TRANSIENT, true);
		}
		return BindOutcome.error();
	}

	/** Posts the license key and machine id to the server and reads its answer. */
	ActivationResponse fetchStatus(License license, String machineId, LicenseLog log) {
		JsonObject request = new JsonObject();
		request.addProperty("license_key", license.licenseKey);
		request.addProperty("machine_id", machineId);
		request.addProperty("client_version", clientVersion);
		request.addProperty("license_manager_version", licenseManagerVersion);
		LicenseClient.Response response;
		try {
			response = client.activate("/verify", request.toString());
		} catch (IOException | RuntimeException e) {
			log.append("verify failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
			return ActivationResponse.errorResult(e.getClass().getSimpleName());
		}
		log.append("verify HTTP " + response.statusCode + ": " + LicenseLog.redactJson(response.body));
		return ActivationResponse.fromHttpResponse(response.statusCode, response.body);
	}

	SignatureVerifier.VerifyResult verify(License license) {
		return verifier.verify(license);
	}
}

/*
 * Decides the license status: it discovers candidates in the configured folders and selects one. A
 * lifetime license returns BOUND at once, a v1 or v2 subscription is bound through the server
 * service, and anything else yields INVALID. Subscription results are cached for a window that
 * depends on the failure kind. validate is synchronized because it mutates that cache, the
 * transient-failure counter and the first-check flag. Each uncached validation truncates and
 * rewrites the log in the chosen license's folder.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Orchestrates license validation across lifetime, v2, and v1 paths.
 */
public final class LicenseManager {

	/**
	 * Delay hook handed to the server service; the default configuration uses Thread::sleep.
	 */
	public interface Sleeper {
		void sleep(long millis) throws InterruptedException;
	}

	public enum LicenseStatus {
		BOUND, INVALID, DEACTIVATED, IN_USE_ELSEWHERE, RETRY
	}

	public static final class LicenseResult {
		public final LicenseStatus status;
		public final String key;
		public final String label;

		LicenseResult(LicenseStatus status, String key, String label) {
			this.status = status;
			this.key = key;
			this.label = label;
		}
	}

	/**
	 * Dependencies and versions shared by the verifier and the server service. The constructor
	 * takes the concrete DefaultLicenseClient, while the field holds the interface.
	 */
	public static final class LicenseConfig {
		final List<Path> paths;
		final LicenseClient store;
		final SignatureVerifier validator;
		final Clock clock;
		final Sleeper sleeper;
		final Function<LicenseLog, String> keyProvider;
		final String licenseManagerVersion, clientVersion;

		private LicenseConfig(List<Path> paths, DefaultLicenseClient store, SignatureVerifier validator, Clock clock, Sleeper sleeper,
		                      Function<LicenseLog, String> keyProvider, String licenseManagerVersion, String clientVersion) {
			this.paths = paths;
			this.store = store;
			this.validator = validator;
			this.clock = clock;
			this.sleeper = sleeper;
			this.keyProvider = keyProvider;
			this.licenseManagerVersion = licenseManagerVersion;
			this.clientVersion = clientVersion;
		}

		static LicenseConfig defaults() {
			String home = System.getProperty("user.home");
			// Three folders under the user home; the first is also where key and fallback logs are
			// written.
			return new LicenseConfig(Arrays.asList(Paths.get(home, "MotiveWave Extensions"), Paths.get(home, "EdgeProX Extensions"),
					Paths.get(home, "Documents", "NinjaTrader 8")), new DefaultLicenseClient(), SignatureVerifier.defaultInstance(), Clock.systemUTC(), Thread::sleep,
					MachineIdProvider::getMachineId, "3.0.0", "3.0.0");
		}
	}

	private final LicenseConfig config;
	private final LicenseVerifier store;
	private final LicenseService server;
	private LicenseResult cached;
	private long cacheUntil;
	private int transientFailures;
	private boolean firstCheck = true;

	public LicenseManager(LicenseConfig config) {
		this.config = config;
		this.store = new LicenseVerifier(config.clock, config.licenseManagerVersion);
		this.server = new LicenseService(config.store, config.validator, config.clock, config.sleeper, config.licenseManagerVersion, config.clientVersion);
	}

	public synchronized LicenseResult validate() {
		List<LicenseDiscovery.Candidate> candidates = LicenseDiscovery.findCandidates(config.paths, config.validator, store);
		LicenseLog keyLog = new LicenseLog(config.paths.isEmpty() ? null : config.paths.get(0));
		Supplier<String> rawKey = () -> config.keyProvider.apply(keyLog);
		// fetched lazily, at most once per validation
		String[] keyCell = new String[1];
		// A null key counts as not yet fetched, so a provider that returns null is asked again on
		// the next call.
		Supplier<String> key = () -> { if (keyCell[0] == null) keyCell[0] = rawKey.get(); return keyCell[0]; };
		LicenseDiscovery.Selection selection = LicenseDiscovery.select(candidates, key);
		// Lifetime licenses bypass the server and the cache, and carry the selection detail as the
		// label.
		if (selection.kind == LicenseDiscovery.CandidateKind.LIFETIME) {
			LicenseLog log = openLog(selection);
			log.append("Lifetime license " + selection.candidate.fileName + " valid offline; label '" + selection.detail + "'.");
			return new LicenseResult(LicenseStatus.BOUND, null, selection.detail);
		}
		if (selection.kind == LicenseDiscovery.CandidateKind.SUBSCRIPTION_V2 || selection.kind == LicenseDiscovery.CandidateKind.SUBSCRIPTION_V1) {
			long now = config.clock.millis();
			// On a cache hit the log is not rewritten, because openLog runs only after this check.
			if (cached != null && now < cacheUntil) return cached;
			LicenseDiscovery.Candidate subscription = selection.candidate;
			LicenseLog log = openLog(selection);
			log.append("Subscription license " + subscription.fileName + " (" + subscription.license.getSigKeyVersion() + ", "
					+ LicenseLog.maskKey(subscription.license.licenseKey) + ", " + selection.fileCount + " file(s) seen).");
			boolean wasBound = cached != null && cached.status == LicenseStatus.BOUND;
			// Activation is forced when the signature is only v1-unverified, on this manager's
			// first subscription check, or when the last cached result was not BOUND.
			boolean forceActivate = subscription.verifyResult == SignatureVerifier.VerifyResult.UNVERIFIED_V1 || firstCheck
					|| (cached != null && !wasBound);
			// Cleared before bind, so even if bind throws, the forced first-check activation is
			// not repeated.
			firstCheck = false;
			LicenseService.BindOutcome outcome = server.bind(subscription, key.get(), forceActivate, wasBound, log);
			cached = new LicenseResult(outcome.status, outcome.key, null);
			switch (outcome.failure) {
				case DEFINITIVE:
					// Definitive failures are cached for ten minutes (600,000 ms) and reset the
					// backoff.
					cacheUntil = now + 10 * 60_000L;
					transientFailures = 0;
					break;
				case TRANSIENT:
					// Backoff doubles from 30 s with each consecutive transient failure and is
					// capped at 5 minutes: failures 0, 1, 2 and 3 give 30, 60, 120 and 240 s, then
					// 300 s. Limiting the shift to 10 keeps the long from overflowing.
					cacheUntil = now + Math.min(30_000L << Math.min(transientFailures, 10), 5 * 60_000L);
					transientFailures++;
					break;
				default:
					// Any other failure kind disables the cache, so the next validate binds again.
					cacheUntil = 0;
					transientFailures = 0;
					break;
			}
			log.append("Result: " + outcome.status + (outcome.offlineGrace ? " (offline grace)" : ""));
			return cached;
		}
		LicenseLog log = openLog(selection);
		log.append("No usable license (" + selection.kind + ", " + selection.fileCount + " file(s)): " + selection.detail);
		// INVALID puts the selection detail in the key slot and leaves the label null.
		return new LicenseResult(LicenseStatus.INVALID, selection.detail, null);
	}

	private LicenseLog openLog(LicenseDiscovery.Selection selection) {
		// Logs beside the selected license file, else in the first configured folder, else
		// nowhere.
		Path folder = selection.candidate != null ? selection.candidate.path.getParent() : (config.paths.isEmpty() ? null : config.paths.get(0));
		LicenseLog log = new LicenseLog(folder);
		// Each validation starts the log afresh.
		log.clear();
		log.append("=== License validation (" + config.clock.instant() + ", client " + config.clientVersion
				+ ", license manager " + config.licenseManagerVersion + ") ===");
		return log;
	}

	static final class LicenseManagerHolder {
		/**
		 * Holder idiom: the default instance is built when this nested class is first touched,
		 * relying on the JVM's class-initialization guarantee.
		 */
		static final LicenseManager INSTANCE = new LicenseManager(LicenseConfig.defaults());
	}
}

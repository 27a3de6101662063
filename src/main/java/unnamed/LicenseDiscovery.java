/*
 * Turns license folders into candidates and picks one. findCandidates lists each folder's .json
 * files in sorted order, parses and signature-checks each file, and runs the lifetime check only
 * on lifetime files. select then prefers the first valid lifetime file, then a verified v2
 * subscription, then an unverified v1 one. Failing those, it falls back to the first rejected
 * lifetime file or to NOT_FOUND, and every Selection it returns carries the number of files seen.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Finds the license files in the configured folders and picks the one to use.
 */
final class LicenseDiscovery {

	/**
	 * Declared in the same order that select tries the kinds.
	 */
	enum CandidateKind {
		LIFETIME, SUBSCRIPTION_V2, SUBSCRIPTION_V1, LIFETIME_REJECTED, NOT_FOUND
	}

	static final class Candidate {
		final Path path;
		final String fileName;
		final License license;
		final SignatureVerifier.VerifyResult verifyResult;
		/**
		 * Set only for lifetime files; null marks a subscription file or one that could not be
		 * parsed.
		 */
		final LicenseVerifier.LicenseResult lifetime;

		Candidate(Path path, License license, SignatureVerifier.VerifyResult verifyResult, LicenseVerifier.LicenseResult lifetime) {
			this.path = path;
			this.fileName = path.getFileName().toString();
			this.license = license;
			this.verifyResult = verifyResult;
			this.lifetime = lifetime;
		}
	}

	static final class Selection {
		final CandidateKind kind;
		final Candidate candidate;
		final String detail;
		final int fileCount;

		Selection(CandidateKind kind, Candidate candidate, String detail, int fileCount) {
			this.kind = kind;
			this.candidate = candidate;
			this.detail = detail;
			this.fileCount = fileCount;
		}
	}

	/** Reads the *.json files directly in each folder; an unreadable or malformed file is kept without a license. */
	static List<Candidate> findCandidates(List<Path> paths, SignatureVerifier signatures, LicenseVerifier lifetimeVerifier) {
		List<Candidate> candidates = new ArrayList<>();
		for (Path folder : paths) {
			if (!Files.isDirectory(folder)) continue;
			List<Path> files;
			try (Stream<Path> listing = Files.list(folder)) {
				// Lists files only directly in the folder and matches .json in any case; sorting
				// by path keeps the first candidate of each kind the same from run to run.
				files = listing.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".json")).sorted().toList();
			} catch (Exception ex) {
				// A folder that cannot be listed is skipped, and the search goes on with the next
				// one.
				continue;
			}
			for (Path file : files) {
				License license;
				try {
					license = License.parse(Files.readString(file, StandardCharsets.UTF_8));
				} catch (Exception ex) {
					// The unreadable file is still recorded, so it counts in fileCount;
					// pickSubscription later skips it because its license is null.
					license = null;
				}
				SignatureVerifier.VerifyResult verified = signatures.verify(license);
				// A file counts as lifetime when its key version is lt1 or its plan is lifetime in
				// any case.
				boolean lifetimeFile = license != null && ("lt1".equals(license.getSigKeyVersion()) || "lifetime".equalsIgnoreCase(license.plan.trim()));
				candidates.add(new Candidate(file, license, verified, lifetimeFile ? lifetimeVerifier.evaluate(license, verified) : null));
			}
		}
		return candidates;
	}

	/** Takes a valid lifetime license first, then a verified v2 subscription, then an unverified v1 one. */
	static Selection select(List<Candidate> candidates, Supplier<String> machineId) {
		int count = candidates.size();
		Candidate rejected = null;
		for (Candidate c : candidates) {
			if (c.lifetime == null) continue;
			if (c.lifetime.status == LicenseVerifier.LicenseStatus.VALID) {
				return new Selection(CandidateKind.LIFETIME, c, c.lifetime.message, count);
			}
			// Keeps only the first rejected lifetime file, which is used only when no subscription
			// qualifies.
			if (rejected == null) rejected = c;
		}
		Candidate v2 = pickSubscription(candidates, SignatureVerifier.VerifyResult.VALID_V2, machineId);
		if (v2 != null) return new Selection(CandidateKind.SUBSCRIPTION_V2, v2, null, count);
		Candidate v1 = pickSubscription(candidates, SignatureVerifier.VerifyResult.UNVERIFIED_V1, machineId);
		if (v1 != null) return new Selection(CandidateKind.SUBSCRIPTION_V1, v1, null, count);
		if (rejected != null) {
			return new Selection(CandidateKind.LIFETIME_REJECTED, rejected, rejected.lifetime.message, count);
		}
		// The message names the folder of the first candidate, even when the candidates came from
		// several folders.
		String detail = candidates.isEmpty() ? "No license file found in the MotiveWave Extensions folder."
				: "No valid license file found in " + candidates.get(0).path.getParent() + ".";
		return new Selection(CandidateKind.NOT_FOUND, null, detail, count);
	}

	/** Of the subscription files of one kind, the one bound to this machine, else the first; the machine id is fetched only to choose between several. */
	private static Candidate pickSubscription(List<Candidate> candidates, SignatureVerifier.VerifyResult kind, Supplier<String> machineId) {
		List<Candidate> matching = new ArrayList<>();
		for (Candidate c : candidates) {
			if (c.license != null && c.lifetime == null && c.verifyResult == kind) matching.add(c);
		}
		// With a single match no machine id is needed; with several and none bound to this
		// machine, the first in list order is taken.
		if (matching.size() > 1) {
			String id = machineId.get();
			for (Candidate c : matching) {
				if (LicenseChecker.isSameValue(c.license.machineId, id)) return c;
			}
		}
		return matching.isEmpty() ? null : matching.get(0);
	}
}

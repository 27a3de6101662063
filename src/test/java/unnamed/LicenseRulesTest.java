/*
 * Checks the licence rules with no network and a fixed clock. The cases cover the order in which a
 * candidate file is picked, the lifetime expiry and required version, and the offline grace and
 * machine binding of a subscription. They also check how the binder and ActivationResponse read
 * each server status and body. Server answers come from lambda clients, so every path, including
 * retries and failures, is driven by literal responses.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import unnamed.SignatureVerifier.VerifyResult;

class LicenseRulesTest
{
    /**
     * A fixed instant and clock, so expiry and grace checks give the same answer on every run.
     */
    private static final Instant NOW = Instant.parse("2026-12-10T12:00:00Z");
    private static final Clock CLOCK = Clock.fixed(NOW, ZoneOffset.UTC);
    /**
     * A log built from null, passed wherever a log is required.
     */
    private static final LicenseLog NO_LOG = new LicenseLog(null);

    private static License lifetime(String expires, String requiredVersion)
    {
        return License.parse("{\"license_key\":\"SIQ-L-0042\",\"plan\":\"lifetime\",\"status\":\"active\",\"expires\":\"" + expires
            + "\",\"required_version\":\"" + requiredVersion + "\",\"sig_key_version\":\"lt1\"}");
    }

    private static License subscription(String machineId, String nextCheckDue)
    {
        return License.parse("{\"license_key\":\"SUB-1001\",\"customer_id\":\"c7\",\"plan\":\"monthly\",\"machine_id\":\"" + machineId
            + "\",\"status\":\"active\",\"expires\":\"2027-01-31\",\"next_check_due\":\"" + nextCheckDue + "\",\"sig_key_version\":\"v2\"}");
    }

    private static LicenseDiscovery.Candidate candidate(String name, License license, VerifyResult verified)
    {
        // Only lifetime candidates carry a result evaluated up front, with the fixed clock and
        // running version 3.0.0; subscriptions carry null.
        LicenseVerifier.LicenseResult lifetime = "lifetime".equals(license.plan) ? new LicenseVerifier(CLOCK, "3.0.0").evaluate(license, verified) : null;
        return new LicenseDiscovery.Candidate(Path.of("/licenses", name), license, verified, lifetime);
    }

    @Test
    void selectTakesLifetimeThenV2ThenV1PreferringThisMachine()
    {
        var v1 = candidate("a.json", subscription("m1", ""), VerifyResult.UNVERIFIED_V1);
        var v2Elsewhere = candidate("b.json", subscription("m2", ""), VerifyResult.VALID_V2);
        var v2Here = candidate("c.json", subscription("m1", ""), VerifyResult.VALID_V2);
        var life = candidate("d.json", lifetime("2099-12-31", "1.0.0"), VerifyResult.VALID_LT1);
        var tampered = candidate("e.json", lifetime("2099-12-31", "1.0.0"), VerifyResult.INVALID);
        AtomicInteger idCalls = new AtomicInteger();

        // List order does not decide: the lifetime candidate wins though the tampered one comes
        // first, and all five files are counted.
        var all = new ArrayList<>(List.of(tampered, v1, v2Elsewhere, v2Here, life));
        var s = LicenseDiscovery.select(all, () -> { idCalls.incrementAndGet(); return "m1"; });
        assertEquals(LicenseDiscovery.CandidateKind.LIFETIME, s.kind);
        assertEquals("key #0042", s.detail);
        assertEquals(5, s.fileCount);
        assertEquals(0, idCalls.get(), "a lifetime licence needs no machine id");

        // With no lifetime, the V2 bound to m1, the id the supplier reports, beats the V2 bound to
        // m2.
        all.remove(life);
        s = LicenseDiscovery.select(all, () -> "m1");
        assertSame(v2Here, s.candidate);
        assertEquals(LicenseDiscovery.CandidateKind.SUBSCRIPTION_V2, s.kind);

        all.remove(v2Here);
        all.remove(v2Elsewhere);
        // With only V1 and the tampered lifetime left, the unverified V1 is still chosen over a
        // rejected lifetime.
        s = LicenseDiscovery.select(all, () -> "m1");
        assertEquals(LicenseDiscovery.CandidateKind.SUBSCRIPTION_V1, s.kind);

        all.remove(v1);
        // With only the tampered file left, the result is a rejected lifetime whose detail carries
        // the tamper message.
        s = LicenseDiscovery.select(all, () -> "m1");
        assertEquals(LicenseDiscovery.CandidateKind.LIFETIME_REJECTED, s.kind);
        assertEquals("License signature validation failed. Your license may have been tampered with.", s.detail);

        // An empty list gives NOT_FOUND and no candidate.
        s = LicenseDiscovery.select(List.of(), () -> "m1");
        assertEquals(LicenseDiscovery.CandidateKind.NOT_FOUND, s.kind);
        assertNull(s.candidate);
    }

    @Test
    void lifetimeLicenceHoldsThroughItsExpiryDayAndNeedsTheRequiredVersion()
    {
        LicenseVerifier verifier = new LicenseVerifier(CLOCK, "3.0.0");
        // Expiry on the clock's own day still counts as valid, so the last day is inclusive; the
        // message shows the key suffix and the end day.
        var lastDay = verifier.evaluate(lifetime("2026-12-10", "3.0.0"), VerifyResult.VALID_LT1);
        assertEquals(LicenseVerifier.LicenseStatus.VALID, lastDay.status);
        assertEquals("key #0042 \u00b7 until 2026-12-10", lastDay.message);

        // One day earlier is past, so the status is EXPIRED and the message names the expiry day.
        var expired = verifier.evaluate(lifetime("2026-12-09", "3.0.0"), VerifyResult.VALID_LT1);
        assertEquals(LicenseVerifier.LicenseStatus.EXPIRED, expired.status);
        assertTrue(expired.message.contains("expired on 2026-12-09"));

        // A required version above the running 3.0.0 asks for an update, and an INVALID signature
        // makes the licence invalid whatever its expiry.
        assertEquals(LicenseVerifier.LicenseStatus.NEEDS_UPDATE, verifier.evaluate(lifetime("2099-12-31", "3.0.1"), VerifyResult.VALID_LT1).status);
        assertEquals(LicenseVerifier.LicenseStatus.INVALID, verifier.evaluate(lifetime("2099-12-31", "1.0.0"), VerifyResult.INVALID).status);
    }

    @Test
    void verifiedV2StaysBoundOfflineWithinGraceOnlyAndNeverOnAnotherMachine()
    {
        AtomicInteger posts = new AtomicInteger();
        // Every post throws IOException and is counted, as when the server cannot be reached.
        LicenseClient unreachable = (path, body) -> { posts.incrementAndGet(); throw new IOException("connection refused"); };
        LicenseService service = new LicenseService(unreachable, SignatureVerifier.defaultInstance(), CLOCK, millis -> { }, "3.0.0", "3.0.0");

        // The next check was due one day before the clock: after three failed posts, the licence
        // stays bound on offline grace.
        var inGrace = service.bind(candidate("a.json", subscription("m1", "2026-12-09T12:00:00Z"), VerifyResult.VALID_V2), "m1", true, false, NO_LOG);
        assertEquals(LicenseManager.LicenseStatus.BOUND, inGrace.status);
        assertTrue(inGrace.offlineGrace);
        assertEquals(3, posts.get(), "the server is tried three times");

        // Due four days before, grace has run out, giving a transient RETRY with a key set; the
        // grace window therefore lies between one and four days.
        var graceOver = service.bind(candidate("a.json", subscription("m1", "2026-12-06T12:00:00Z"), VerifyResult.VALID_V2), "m1", true, false, NO_LOG);
        assertEquals(LicenseManager.LicenseStatus.RETRY, graceOver.status);
        assertEquals(LicenseService.FailureKind.TRANSIENT, graceOver.failure);
        assertNotNull(graceOver.key);

        posts.set(0);
        // The file is bound to m2 but this machine is m1, so it is refused as in use elsewhere,
        // definitively and with no post at all.
        var elsewhere = service.bind(candidate("a.json", subscription("m2", "2026-12-09T12:00:00Z"), VerifyResult.VALID_V2), "m1", false, false, NO_LOG);
        assertEquals(LicenseManager.LicenseStatus.IN_USE_ELSEWHERE, elsewhere.status);
        assertEquals(LicenseService.FailureKind.DEFINITIVE, elsewhere.failure);
        assertEquals(0, posts.get());
    }

    @Test
    void binderReadsEachServerAnswer()
    {
        License unbound = License.parse("{\"license_key\":\"SUB-1001\",\"customer_id\":\"c7\",\"plan\":\"monthly\",\"machine_id\":\"unset\",\"status\":\"active\"}");
        Object[][] cases = {
            { 200, "{\"status\":\"updated\"}", LicenseManager.LicenseStatus.BOUND, null },
            { 200, "{\"status\":\"bound\"}", LicenseManager.LicenseStatus.INVALID, "This license is already bound." },
            { 403, "{}", LicenseManager.LicenseStatus.INVALID, "Subscription is not active." },
            { 404, "{\"status\":\"not_found\"}", LicenseManager.LicenseStatus.INVALID, "License not found." },
            { 500, "oops", LicenseManager.LicenseStatus.RETRY, null } };
        for (Object[] c : cases)
        {
            // /verify always answers active; every other path gets the case's status and body, so
            // only the bind answer varies.
            LicenseClient client = (path, body) -> path.equals("/verify")
                ? new LicenseClient.Response(200, "{\"status\":\"active\"}")
                : new LicenseClient.Response((Integer) c[0], (String) c[1]);
            LicenseService service = new LicenseService(client, SignatureVerifier.defaultInstance(), CLOCK, millis -> { }, "3.0.0", "3.0.0");
            var outcome = new LicenseBinder(client, service).bindLicense(Path.of("/licenses/a.json"), unbound, "m1", NO_LOG);
            assertEquals(c[2], outcome.status, (String) c[1]);
            // Where a message is expected, the outcome's key begins with it.
            if (c[3] != null) assertTrue(outcome.key.startsWith((String) c[3]), outcome.key);
        }
    }

    @Test
    void activationResponseReadsEachServerAnswer()
    {
        // Keys are arrays, hashed by identity, so all eight entries stay distinct. Status is read
        // regardless of case ("Active" is active). A 404 counts as not active only with not_found,
        // and a 500, an empty object or a non-JSON body is an error.
        Map<Object[], Integer> cases = Map.of(
            new Object[] { 200, "{\"status\":\"Active\",\"license\":{\"license_key\":\"SUB-1\"}}" }, ActivationResponse.ResultKind.ACTIVE,
            new Object[] { 200, "{\"status\":\"active\",\"valid\":false}" }, ActivationResponse.ResultKind.NOT_ACTIVE,
            new Object[] { 200, "{\"status\":\"cancelled\"}" }, ActivationResponse.ResultKind.NOT_ACTIVE,
            new Object[] { 404, "{\"status\":\"not_found\"}" }, ActivationResponse.ResultKind.NOT_ACTIVE,
            new Object[] { 404, "{\"status\":\"gone\"}" }, ActivationResponse.ResultKind.ERROR,
            new Object[] { 500, "{\"status\":\"active\"}" }, ActivationResponse.ResultKind.ERROR,
            new Object[] { 200, "{}" }, ActivationResponse.ResultKind.ERROR,
            new Object[] { 200, "<html>" }, ActivationResponse.ResultKind.ERROR);
        for (var e : cases.entrySet())
        {
            var r = ActivationResponse.fromHttpResponse((Integer) e.getKey()[0], (String) e.getKey()[1]);
            assertEquals(e.getValue(), r.kind, (String) e.getKey()[1]);
        }
        // An active answer also carries the nested license object.
        assertNotNull(ActivationResponse.fromHttpResponse(200, "{\"status\":\"active\",\"license\":{\"license_key\":\"SUB-1\"}}").license);
    }
}

/*
 * Checks license signatures against two embedded P-256 public keys, one for version "v2" and one
 * for "lt1". verify first ties the key version to the plan: lt1 requires the plan "lifetime", and
 * any other version requires a non-lifetime plan. It then checks an ECDSA SHA-256 signature over
 * the bytes RecordSerializer produces for the license. "v1" is reported as UNVERIFIED_V1 without a
 * signature check, and unknown versions are INVALID.
 */
package unnamed;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

public final class SignatureVerifier {

    // DER header of an X.509 SubjectPublicKeyInfo for an uncompressed P-256 key
    private static final byte[] SPKI_PREFIX = new byte[]{     0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00, 0x04
    };

    private final PublicKey v2Key;
    private final PublicKey ltKey;

    /**
     * A key that fails parsing is stored as null, after which verifySignature returns false for
     * every license of that version.
     */
    private SignatureVerifier(final byte[] v2Spki, final byte[] ltSpki) {
        v2Key = parsePublicKey(v2Spki);
        ltKey = parsePublicKey(ltSpki);
    }

    public static SignatureVerifier defaultInstance() {
        return new SignatureVerifier(decodeBase64("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEHDIQtovMYPzEHQZIgT8ge5Swft/lN09bIna69Hp/0e2VRqoMbr5nKQr0H+gbs31adwG3lnMeYSiNXVDoNpYyBg=="),
                decodeBase64("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECnF6PQ4dZXaL2+eKEXEd4IP9RXWRebZ0vZRatdOEwt3bEK8awwURHs0YciN2VBDgcK3yKMZifsXEkJreYVJkQA=="));
    }

    public final VerifyResult verify(final License lic) {
        if (lic == null) {
            return VerifyResult.INVALID;
        }
        final String version = lic.getSigKeyVersion();

        final String plan = lic.plan != null ? lic.plan : "";
        // The checks are asymmetric: lt1 needs exactly lowercase "lifetime", while the other
        // branch also rejects variants such as " Lifetime " through trim and equalsIgnoreCase.
        if ("lt1".equals(version)) {
            if (!"lifetime".equals(plan))  {
                return VerifyResult.INVALID;
            }
        } else {
            if ("lifetime".equalsIgnoreCase(plan.trim())) {
                return VerifyResult.INVALID;
            }
        }
        switch (version) {
            case "v2":
                return verifySignature(v2Key, lic) ? VerifyResult.VALID_V2 : VerifyResult.INVALID;
            case "lt1":
                return verifySignature(ltKey, lic) ? VerifyResult.VALID_LT1 : VerifyResult.INVALID;
            case "v1":
                return VerifyResult.UNVERIFIED_V1;
            default:
                return VerifyResult.INVALID;
        }
    }

    private static boolean verifySignature(final PublicKey key, final License lic) {
        if (key == null
                || lic.signature.isEmpty()
		) {
            return false;
        }
        try {
            final byte[] sigBytes = Base64.getDecoder().decode(lic.signature);
            // P1363 format is raw r followed by s, 32 bytes each for P-256, hence exactly 64
            // bytes; DER-encoded signatures are rejected.
            if (sigBytes.length != 64) return false;
            final Signature ecdsa = Signature.getInstance("SHA256withECDSAinP1363Format");
            ecdsa.initVerify(key);
            ecdsa.update(RecordSerializer.serialize(lic));
            return ecdsa.verify(sigBytes);
        } catch (final Exception ignored) {
        }
        // Reached when decoding, key setup or verification throws, so any exception counts as a
        // failed signature.
        return false;
    }

    private static PublicKey parsePublicKey(final byte[] spkiBytes) {
        // 91 bytes is the 27-byte prefix plus 64 bytes of point coordinates; both the length and
        // the prefix must match before KeyFactory sees the bytes.
        if (spkiBytes == null || spkiBytes.length != 91) {
            return null;
        }
        if (!Arrays.equals(Arrays.copyOf(spkiBytes, SPKI_PREFIX.length), SPKI_PREFIX)) {
            return null;
        }
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spkiBytes));
        } catch (final Exception e) {
            return null;
        }
    }

    private static byte[] decodeBase64(final String s) {
        // Null, empty or malformed Base64 gives null, which parsePublicKey turns into a null key.
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(s);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    public enum VerifyResult {
        VALID_V2,
        VALID_LT1,
        UNVERIFIED_V1,
        INVALID
    }
}

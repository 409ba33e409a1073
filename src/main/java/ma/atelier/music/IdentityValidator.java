/*
 * Checks a three-part signed identity token and returns its claims. validate decodes the header
 * and claims and picks an RSA key from the supplied key set by kid. It then verifies the
 * SHA256withRSA signature before testing issuer, audience, expiry, nonce, subject, issue time and
 * azp, failing with SecurityException. constantEqual backs the nonce check.
 */
package ma.atelier.music;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class IdentityValidator {
    static JSONObject validate(String token, String expectedAudience, String nonce, JSONObject keys, long now) throws Exception {
        String[] parts = token.split("\\.");
        if (parts.length != 3) throw new SecurityException("Jeton d’identité invalide.");
        Base64.Decoder decoder = Base64.getUrlDecoder();
        JSONObject header = new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
        JSONObject claims = new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
        if (!"RS256".equals(header.optString("alg"))) throw new SecurityException("Signature d’identité non prise en charge.");
        JSONObject selected = null;
        JSONArray items = keys.getJSONArray("keys");
        for (int i = 0; i < items.length(); i++) {
            JSONObject key = items.getJSONObject(i);
            // A missing header kid throws; keys without use or alg count as sig and RS256, and the
            // last match wins.
            if (header.getString("kid").equals(key.optString("kid")) && "RSA".equals(key.optString("kty"))
                    && "sig".equals(key.optString("use", "sig")) && "RS256".equals(key.optString("alg", "RS256"))) selected = key;
        }
        if (selected == null) throw new SecurityException("Clé de vérification introuvable.");
        // Key fields are unsigned big-endian base64url, so signum 1 keeps a leading high bit from
        // making the number negative.
        BigInteger modulus = new BigInteger(1, decoder.decode(selected.getString("n")));
        BigInteger exponent = new BigInteger(1, decoder.decode(selected.getString("e")));
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        // Signs over the first two segments exactly as received, not re-encoded JSON.
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(decoder.decode(parts[2]))) throw new SecurityException("Signature d’identité non vérifiée.");
        // aud may be one string or an array; any single match is enough.
        boolean audience = expectedAudience.equals(claims.opt("aud"));
        JSONArray list = claims.optJSONArray("aud");
        if (list != null) for (int i = 0; i < list.length(); i++) audience |= expectedAudience.equals(list.optString(i));
        // With now 1000, exp must exceed 1000 and iat may reach 1060 but not 1061; an absent azp
        // passes.
        if (!"https://auth.openai.com".equals(claims.optString("iss")) || !audience
                || claims.optLong("exp", 0) <= now || !constantEqual(nonce, claims.optString("nonce"))
                || claims.optString("sub").isEmpty() || claims.optLong("iat", 0) > now + 60
                || !expectedAudience.equals(claims.optString("azp", expectedAudience)))
            throw new SecurityException("Identité expirée ou compte incorrect.");
        return claims;
    }

    /**
     * Either argument null gives false, even when both are null.
     */
    static boolean constantEqual(String first, String second) {
        return first != null && second != null && MessageDigest.isEqual(first.getBytes(StandardCharsets.UTF_8), second.getBytes(StandardCharsets.UTF_8));
    }
}

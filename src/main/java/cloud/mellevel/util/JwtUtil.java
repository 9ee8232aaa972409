/*
 * Issues and checks HMAC-signed JWTs whose subject is a username. Every call rebuilds the signing
 * key from the configured secret's UTF-8 bytes, so issuing and parsing use the same key. Expiry is
 * the configured value added to the current time in milliseconds.
 */
package cloud.mellevel.util;

import cloud.mellevel.config.ConfigLoader;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import javax.crypto.SecretKey;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JwtUtil {

    private static SecretKey getSigningKey() {
        // jjwt's hmacShaKeyFor rejects keys shorter than 256 bits, so the secret must be at least
        // 32 UTF-8 bytes.
        return Keys.hmacShaKeyFor(ConfigLoader.getSecretKey().getBytes(StandardCharsets.UTF_8));
    }

    public static String generateToken(String username) {
        return Jwts.builder()
                .subject(username)
                .issuedAt(new Date())
                .expiration(new Date(System.currentTimeMillis() + ConfigLoader.getExpiration()))
                .signWith(getSigningKey())
                .compact();
    }

    // Throws when the signature is wrong, the token is malformed or it has expired
    public static String extractUsername(String jwt) {
        return Jwts.parser().verifyWith(getSigningKey()).build().parseSignedClaims(jwt).getPayload().getSubject();
    }

    /**
     * A null username gives false, but a bad or expired token throws from extractUsername instead
     * of returning false.
     */
    public static boolean validateToken(String jwt, String username) {
        return username != null && username.equals(extractUsername(jwt));
    }
}

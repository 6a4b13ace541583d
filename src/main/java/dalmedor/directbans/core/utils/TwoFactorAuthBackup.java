/*
 * Generates and checks time-based one-time codes for two-factor login. generateSecret makes a
 * random secret, and generateQrCodeUrl wraps it in an otpauth URI inside a chart-service link so
 * an authenticator app can scan it. getCurrentCode turns that secret into the code for the present
 * time step, and validateCode compares a submitted code against it.
 */
package dalmedor.directbans.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Time-based one-time codes: six digits, 30-second steps, HMAC-SHA1, with Base32 secrets.
 */
public class TwoFactorAuthBackup {

    private static final int NUM_DIGITS = 6;
    private static final int WINDOW = 30; // Time step in seconds
    private static final String HMAC_ALGORITHM = "HmacSHA1";
    private static final String QR_CODE_URL = "https://chart.googleapis.com/chart?chs=400x400&cht=qr&choe=UTF-8&chl=";

    public static String generateQrCodeUrl(String issuer, String label, String secret) {
        try {
            return QR_CODE_URL + URLEncoder.encode("otpauth://totp/" + label +
                    "?secret=" + secret + "&issuer=" + issuer, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean validateCode(int code, String secret) {
        try {
            // Only the current step is accepted, so a code typed just before a 30-second boundary
            // fails once the boundary passes.
            return code == getCurrentCode(secret);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getCurrentCode(String secret) throws InvalidKeyException, NoSuchAlgorithmException {
        // The time step is a counter: for example, epoch second 1,000,000,029 divided by 30 gives
        // step 33,333,334.
        long time = Instant.now().getEpochSecond() / WINDOW;
        // The counter becomes 8 big-endian bytes, which is the message the HMAC signs.
        byte[] timeBytes = ByteBuffer.allocate(Long.BYTES).putLong(time).array();
        byte[] secretBytes = new Base32().decode(secret);
        SecretKeySpec key = new SecretKeySpec(secretBytes, HMAC_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(key);
        byte[] hash = mac.doFinal(timeBytes);
        // The low 4 bits of the last byte give an offset from 0 to 15, and since HMAC-SHA1 yields
        // 20 bytes, the four bytes read from it end at byte 18 at most.
        int offset = hash[hash.length - 1] & 0xF;
        // Clearing the sign bit keeps the value non-negative, so the modulo below always lands in
        // 0 to 999999.
        int truncatedHash = hashToInt(hash, offset) & 0x7FFFFFFF;
        // As an int, the code loses leading zeros, so the code shown as 012345 is compared as
        // 12345.
        return truncatedHash % (int) Math.pow(10, NUM_DIGITS);
    }

    /**
     * Secret is Base32 text, which getCurrentCode decodes with the same scheme.
     */
    public static String generateSecret() {
        SecureRandom random = new SecureRandom();
        // 80 bits encode to exactly 16 Base32 characters with no padding, which matches the width
        // of the Users.MFA column.
        byte[] secret = new byte[10]; // 10 bytes = 80 bits
        random.nextBytes(secret);
        return new Base32().encodeToString(secret);
    }

    private static int hashToInt(byte[] bytes, int start) {
        // Wrapping at start puts the buffer's position there, and getInt reads the next four bytes
        // as a big-endian int.
        return ByteBuffer.wrap(bytes, start, bytes.length - start).getInt();
    }

}

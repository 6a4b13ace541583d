/*
 * Checks the TOTP helper: a generated secret is 16 Base32 characters, the current code is below
 * 1,000,000 and validates against its own secret but not a fresh one, and the QR address carries
 * the URL-encoded otpauth link ending with the issuer.
 */
package dalmedor.directbans.core.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TwoFactorAuthBackupTest {

    @Test
    void currentCodeValidatesAgainstItsSecretOnly() throws Exception {
        String secret = TwoFactorAuthBackup.generateSecret();
        assertTrue(secret.matches("[A-Z2-7]{16}"), secret);
        int code = TwoFactorAuthBackup.getCurrentCode(secret);
        assertTrue(code >= 0 && code < 1_000_000);
        assertTrue(TwoFactorAuthBackup.validateCode(code, secret));
        assertFalse(TwoFactorAuthBackup.validateCode(code, TwoFactorAuthBackup.generateSecret()));
        String address = TwoFactorAuthBackup.generateQrCodeUrl("DirectBans", "Steve", secret);
        assertTrue(address.contains("chl=otpauth%3A%2F%2Ftotp%2FSteve%3Fsecret%3D") && address.endsWith("%26issuer%3DDirectBans"), address);
    }
}

package com.fentatra.client.core.console.session;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.client.core.internal.activation.ActivationStorage;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The credentials are checked for their format before any network call: a user of 32 lower-case
 * hex characters and a secret of 64 letters or digits.
 */
class ConsoleClientCredentialsTest {
    private static final String USER = "0123456789abcdef0123456789abcdef";
    private static final String SECRET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01";

    @TempDir
    File dir;

    private String refusal(String user, String secret) {
        // offlineMode false: a format that passed would go on to the network and then fail with
        // the offline message instead.
        return assertThrows(FentatraException.class,
                () -> new ConsoleClient(new ActivationStorage(dir), user, secret, "test", false, null, false)).getMessage();
    }

    @Test
    void missingCredentialsAreRefused() {
        assertTrue(refusal(null, SECRET).startsWith("Missing Fentatra user"));
        assertTrue(refusal(USER, "").startsWith("Missing Fentatra secret"));
    }

    @Test
    void userMustBe32LowerCaseHexCharacters() {
        assertTrue(refusal(USER.toUpperCase(), SECRET).startsWith("Invalid Fentatra user"));
    }

    @Test
    void secretMustBe64LettersOrDigits() {
        assertTrue(refusal(USER, SECRET.substring(1) + "-").startsWith("Invalid Fentatra secret"));
    }
}

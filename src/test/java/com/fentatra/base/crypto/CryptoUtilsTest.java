/*
 * Checks CryptoUtils round trips: data AES-encrypted with one key comes back only with that key,
 * and RSA keys rebuilt from hex-encoded bytes still sign and verify.
 */
package com.fentatra.base.crypto;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.ByteArrayUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CryptoUtilsTest {
    /**
     * Longer than 16 bytes, so the cipher has to handle more than one block.
     */
    private static final byte[] DATA = "an image of more than one AES block".getBytes(StandardCharsets.UTF_8);
    private static final byte[] KEY = ByteArrayUtils.fromHex("000102030405060708090a0b0c0d0e0f");
    private static final byte[] OTHER_KEY = ByteArrayUtils.fromHex("0f0e0d0c0b0a09080706050403020100");

    @Test
    void aesDecryptRecoversWhatAesEncryptHid() {
        byte[] encrypted = CryptoUtils.aesEncrypt(DATA, KEY);

        // The first 16 bytes of the output are skipped, and the bytes after them must not equal
        // the plaintext, showing the data is not stored as is.
        assertFalse(Arrays.equals(DATA, Arrays.copyOfRange(encrypted, 16, 16 + DATA.length)));
        assertArrayEquals(DATA, CryptoUtils.aesDecrypt(encrypted, KEY));
    }

    @Test
    void aesDecryptWithAnotherKeyDoesNotRecoverTheData() {
        byte[] encrypted = CryptoUtils.aesEncrypt(DATA, KEY);
        // Either outcome passes: a wrong key may throw a FentatraException or return bytes that
        // differ from the data.
        try {
            assertFalse(Arrays.equals(DATA, CryptoUtils.aesDecrypt(encrypted, OTHER_KEY)));
        } catch (FentatraException expected) {
            // the usual outcome: the padding check fails
        }
    }

    @Test
    void rsaKeysReadFromHexSignAndVerify() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The keys' standard encodings are turned to hex and back, so CryptoUtils must rebuild
        // working keys from those bytes alone.
        String privateHex = ByteArrayUtils.toHex(pair.getPrivate().getEncoded());
        String publicHex = ByteArrayUtils.toHex(pair.getPublic().getEncoded());

        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initSign(CryptoUtils.rsaPrivateKey(ByteArrayUtils.fromHex(privateHex)));
        signer.update(DATA);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("SHA512withRSA");
        verifier.initVerify(CryptoUtils.rsaPublicKey(ByteArrayUtils.fromHex(publicHex)));
        verifier.update(DATA);
        // Verification succeeds only if the rebuilt public key matches the rebuilt private one.
        assertTrue(verifier.verify(signature));
    }
}

/*
 * Static helpers wrap JCA calls for AES encryption, RSA key decoding and message digests, turning
 * checked security exceptions into FentatraException, or FentatraBugException for a missing
 * digest. The only shared state is a SecureRandom that supplies fresh IVs. aesDecrypt expects
 * exactly the byte layout that aesEncrypt produces: the IV first, then the ciphertext.
 */
package com.fentatra.base.crypto;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * One instance serves every call to aesEncrypt.
     */
    private static final SecureRandom random = new SecureRandom();

    private CryptoUtils() {
    }

    /**
     * AES/CBC/PKCS5Padding with the raw key bytes (16, 24 or 32) and a random 16-byte IV. The
     * result is the IV followed by the ciphertext.
     */
    public static byte[] aesEncrypt(byte[] data, byte[] key) {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on each call means encrypting the same data twice with one key gives different
        // output.
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // copyOf sizes the result to IV plus ciphertext and already holds the IV in its first
            // 16 bytes; the arraycopy then places the ciphertext after it. For example, 20 bytes
            // of data pad to 32, giving 48 bytes in all.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new FentatraException("Unable to encrypt data: " + e.getMessage(), e);
        }
    }

    /**
     * Reverses {@link #aesEncrypt(byte[], byte[])}. Data that was not encrypted with this key
     * throws FentatraException (almost always, as the padding check fails).
     */
    public static byte[] aesDecrypt(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(AES);
            // The IV is read from the first 16 bytes and only the rest is decrypted. Input shorter
            // than 16 bytes makes IvParameterSpec throw IllegalArgumentException, which is why
            // that exception is caught as well.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new FentatraException("Unable to decrypt data: " + e.getMessage(), e);
        }
    }

    /**
     * An RSA private key from its PKCS#8 DER encoding.
     */
    public static PrivateKey rsaPrivateKey(byte[] pkcs8) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException e) {
            throw new FentatraException("Invalid RSA private key: " + e.getMessage(), e);
        }
    }

    /**
     * An RSA public key from its X.509 SubjectPublicKeyInfo DER encoding.
     */
    public static PublicKey rsaPublicKey(byte[] x509) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
        } catch (GeneralSecurityException e) {
            throw new FentatraException("Invalid RSA public key: " + e.getMessage(), e);
        }
    }

    public static byte[] md5Digest(byte[] data) {
        return digest("MD5", data);
    }

    public static byte[] sha256Digest(byte[] data) {
        return digest("SHA-256", data);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Only reached when the JVM lacks MD5 or SHA-256, which the Java platform requires
            // every implementation to offer, so it is reported as a bug rather than as a user
            // error.
            throw new FentatraBugException("Missing digest algorithm " + algorithm, e);
        }
    }
}

package com.fentatra.client.core.internal.activation;

import com.fentatra.base.crypto.CryptoUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The encrypted account cache that lets the client start offline after one online session. The
 * file holds the JSON of the saved map, AES-encrypted with {@link #deriveKey()}, so it can only be
 * read back on the same machine by the same user.
 */
public class ActivationStorage {

    /**
     * The cache file inside the directory given to the constructor. It exists once a session has
     * been saved.
     */
    public final File file;

    public ActivationStorage(File dir) {
        this.file = new File(dir, "activation");
    }

    /**
     * Replaces the cache file with the encrypted JSON of data, creating its directory if needed.
     * Failures surface as exceptions.
     */
    public void save(Map<String, Object> data) {
        ShellUtils.mkdir(file.getParentFile());
        IOUtils.copy(CryptoUtils.aesEncrypt(JsonUtils.mapToJson(data).getBytes(StandardCharsets.UTF_8), deriveKey()), file);
    }

    /**
     * The 16-byte AES key of the cache: the first half of the SHA-256 of this machine's MAC address
     * and the user's login name. The same machine and user always get the same key.
     */
    public static byte[] deriveKey() {
        String seed = ServerUtils.getMacAddress() + "/" + System.getProperty("user.name");
        return Arrays.copyOf(CryptoUtils.sha256Digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
    }
}

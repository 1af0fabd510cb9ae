/*
 * Checks how ConsoleClient starts when its console can't be reached. It reads the account back
 * from data that ActivationStorage saved in the temp directory, and it fails when the directory
 * holds none. Both tests point the client at a proxy on a closed local port so every console call
 * fails at once. The cache test writes the keys an online session saves, then compares each field
 * the client exposes.
 */
package com.fentatra.client.core.console.session;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.client.core.internal.activation.ActivationStorage;
import com.fentatra.generator.app.AppRecord;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Without a console, the client starts offline from the encrypted cache an earlier session saved,
 * and refuses to start when there is none.
 */
class ConsoleClientOfflineTest {
    private static final String USER = "0123456789abcdef0123456789abcdef";
    private static final String SECRET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01";

    @TempDir
    File dir;

    /**
     * A proxy on a local port nobody listens on, so every console call fails at once.
     */
    private static Proxy unreachableConsole() throws IOException {
        // Binding port 0 lets the system pick a free port, and try-with-resources closes the
        // socket before the proxy is used, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return Proxy.of("http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    @Test
    void cachedAccountIsReadBackWhenTheConsoleCannotBeReached() throws IOException {
        // What ConsoleClient.saveCache writes at the end of an online session.
        AppCoordinates shop = new AppCoordinates("demo/shop", null);
        // The test compares the whole map at the end, so both each version and its number must
        // survive the save and the read.
        TreeMap<Version, Integer> versions = new TreeMap<Version, Integer>();
        versions.put(new Version("1.2"), 42);
        Map<AppCoordinates, AppRecord> apps = new TreeMap<AppCoordinates, AppRecord>();
        apps.put(shop, new AppRecord(shop, AppType.LOAD_BALANCED, DbType.POSTGRESQL, LogsType.CLOUDWATCH_LOGS, TlsType.NONE, versions));
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("owner", "demo");
        data.put("name", "Demo Account");
        data.put("privateKey", "00ff");
        data.put("virtualBoxOK", true);
        data.put("apps", apps);
        // A separate ActivationStorage on the same directory writes the data, so the client can
        // only get it by reading it back from disk.
        new ActivationStorage(dir).save(data);

        // The credentials pass the format check, so the constructor goes on to the unreachable
        // console and falls back to the saved data.
        ConsoleClient client = new ConsoleClient(new ActivationStorage(dir), USER, SECRET, "test", false, unreachableConsole(), false);

        assertFalse(client.online);
        assertEquals("demo", client.owner.getOwner());
        assertEquals("Demo Account", client.getName());
        assertEquals("00ff", client.privateKey);
        assertTrue(client.virtualBoxOk);
        AppRecord app = client.apps.get(shop);
        assertEquals(AppType.LOAD_BALANCED, app.appType);
        assertEquals(DbType.POSTGRESQL, app.dbType);
        assertEquals(LogsType.CLOUDWATCH_LOGS, app.logsType);
        assertEquals(TlsType.NONE, app.tlsType);
        // Map equality compares every version and its number, here 1.2 mapped to 42.
        assertEquals(versions, app.versions);
    }

    @Test
    void withoutCacheTheClientMustGoOnlineFirst() throws IOException {
        Proxy proxy = unreachableConsole();
        // The temp directory is empty, so there is no saved data to fall back on.
        FentatraException e = assertThrows(FentatraException.class,
                () -> new ConsoleClient(new ActivationStorage(dir), USER, SECRET, "test", false, proxy, false));
        assertTrue(e.getMessage().startsWith("You must be online once"));
    }
}

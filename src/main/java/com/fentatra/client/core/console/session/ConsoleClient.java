/*
 * Opens an account session with a remote console by posting JSON over HTTP and keeps the account's
 * owner, name, private key, apps and component versions in memory. The constructor validates the
 * credentials and tries to create a session. On success it fills its state from the reply and
 * writes an encrypted-on-read cache file. When no reply arrives it falls back to that cache in
 * offline mode, and otherwise it throws. Later calls go through request, which adds the session
 * headers and retries, and then through send, which makes one POST. Several calls replace the apps
 * map with the server's latest listing. Static helpers turn domain values into the map shapes that
 * requests carry.
 */
package com.fentatra.client.core.console.session;

import com.fentatra.base.aws.AwsELBName;
import com.fentatra.base.aws.AwsInstanceProfileArn;
import com.fentatra.base.aws.AwsSecurityGroupId;
import com.fentatra.base.aws.AwsSubnetId;
import com.fentatra.base.aws.AwsTagKey;
import com.fentatra.base.aws.AwsTagValue;
import com.fentatra.base.aws.AwsTargetGroupName;
import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.crypto.CryptoUtils;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLevel;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.Capacity;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Domain;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.HttpUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.internal.activation.ActivationStorage;
import com.fentatra.generator.app.AppRecord;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.inventory.ComponentSource;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.vault.VaultClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callers and loadApps replace the public fields owner, privateKey, virtualBoxOk and apps in
 * place, so these fields reflect the most recent response or cache read.
 */
public class ConsoleClient implements Fusable, ComponentSource, VaultClient {

    private static final Logger log = LoggerFactory.getLogger(ConsoleClient.class);

    private final Proxy proxy;
    /**
     * Passed to HttpUtils.createHttpClient on every send, so it applies to each request of the
     * session.
     */
    private final boolean trustAll;
    /**
     * Ends with "/client/v1/", so send can append api names such as "vault/push" directly.
     */
    private final String baseUrl;
    private final String userAgent;
    /**
     * Hex-encoded SHA-256 of the MAC address text. It is sent once in the session activation body
     * and then as the MacHash header on every request.
     */
    private final String macHash;
    /**
     * Set only when a session was created online. In offline mode it is null, and request still
     * adds a SessionId header with it.
     */
    private final String sessionId;
    /**
     * Its file is checked with canRead before any read, and loadCache decrypts it with
     * ActivationStorage.deriveKey.
     */
    private final ActivationStorage cache;
    /**
     * Ordered by ComponentId and filled only by loadComponents after an online session, so it
     * stays empty offline. getAvailableVersions returns this same instance.
     */
    private final Map<ComponentId, SortedSet<Version>> components = new TreeMap<ComponentId, SortedSet<Version>>();

    /**
     * The messages of the session, each with the keys "severity" (a warning is "WARN") and "text";
     * the caller logs them.
     */
    public final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();

    /**
     * Must be set before loadApps runs, because every AppCoordinates built there takes this owner.
     */
    public Owner owner;
    private String accountName;
    public String privateKey;

    /**
     * Restored only by loadCache and written only by saveCache; the session reply never sets it.
     */
    public boolean virtualBoxOk;

    /**
     * True only when session creation returned success true.
     */
    public final boolean online;
    /**
     * Both update fields come from the reply's "update" object, and both are null when that object
     * is absent or the client is offline.
     */
    public final String updateVersion;
    public final String updateUrl;

    /**
     * Map of apps on the server and their details
     */
    public Map<AppCoordinates, AppRecord> apps;

    public String getName() {
        return accountName;
    }

    @Override
    public final boolean isOnline() {
        return online;
    }

    @Override
    public final Map<ComponentId, SortedSet<Version>> getAvailableVersions() {
        return components;
    }

    @Override
    public final Map<AppCoordinates, AppRecord> getApps() {
        return apps;
    }

    /**
     * Credentials are checked in a fixed order: missing user, missing secret, then the user and
     * secret formats. The user must be exactly 32 lowercase hex characters and the secret exactly
     * 64 letters or digits. With offlineMode the network is skipped entirely, so a readable cache
     * file is required.
     */
    public ConsoleClient(ActivationStorage cache, String user, String secret, String userAgent, boolean offlineMode, Proxy proxy, boolean trustAll) {
        if (!StringUtils.hasLength(user)) {
            throw new FentatraException("Missing Fentatra user. Check your configuration.\n" +
                "=> you can obtain your credentials from the Downloads tab in the Fentatra Console");
        }
        if (!StringUtils.hasLength(secret)) {
            throw new FentatraException("Missing Fentatra secret. Check your configuration.\n" +
                "=> you can obtain your credentials from the Downloads tab in the Fentatra Console");
        }

        // Example: a user written in uppercase hex, such as "ABCD…", fails this check because the
        // pattern allows only a-f and 0-9.
        if (!user.matches("[a-f0-9]{32}")) {
            throw new FentatraException("Invalid Fentatra user. Check your configuration\n" +
                "=> you can obtain your credentials from the Downloads tab in the Fentatra Console");
        }
        if (!secret.matches("[0-9A-Za-z]{64}")) {
            throw new FentatraException("Invalid Fentatra secret. Check your configuration.\n" +
                "=> you can obtain your credentials from the Downloads tab in the Fentatra Console");
        }

        // The fentatra.console system property picks one of four hex-encoded console addresses; an
        // unset or unrecognised value falls through to the last one.
        String console = System.getProperty("fentatra.console");
        String consoleHex;
        if ("mocks".equals(console)) {
            consoleHex = "68747470733a2f2f636f6e736f6c652d6465762e626f78667573652e636f6d3a3138333333";
        } else if ("dev".equals(console)) {
            consoleHex = "68747470733a2f2f636f6e736f6c652d6465762e626f78667573652e636f6d3a3138343433";
        } else if ("test".equals(console)) {
            consoleHex = "68747470733a2f2f636f6e736f6c652d746573742e626f78667573652e636f6d";
        } else {
            consoleHex = "68747470733a2f2f636f6e736f6c652e626f78667573652e636f6d";
        }

        // The chosen hex text is decoded as UTF-8 and then suffixed with "/client/v1" and a slash.
        this.baseUrl = new String(ByteArrayUtils.fromHex(consoleHex), StandardCharsets.UTF_8) + "/client/v1"  + '/';
        this.cache = cache;
        this.proxy = proxy;
        this.trustAll = trustAll;
        this.userAgent = userAgent;

        this.macHash = ByteArrayUtils.toHex(CryptoUtils.sha256Digest(ServerUtils.getMacAddress().getBytes()));

        // The activation body carries no session headers; only the User-Agent header goes with it.
        Map<String, Object> activation = new HashMap<String, Object>();
        activation.put("user", user);
        activation.put("secret", secret);
        activation.put("macHash", macHash);

        // Retry session creation if failed
        Map<String, Object> response = null;
        if (!offlineMode) {
            // Up to six attempts (i = 0..5). Only an IOException sleeps one second before the next
            // try. A reply with success false retries at once, and a FentatraException from send
            // escapes the loop.
            for (int i = 0; i <= 5; i++) {
                // Reset on each attempt, so an IOException on the final attempt leaves response
                // null and sends the constructor to the offline branch even if an earlier attempt
                // got a reply.
                response = null;
                try {
                    response = send("session", activation, userAgentHeader());
                    if ((Boolean) response.get("success")) {
                        break;
                    }
                } catch (IOException e) {
                    log.debug("Session creation failed. Retrying...", e);
                    ThreadUtils.sleep(1000);
                }
            }
        }

        // Example: if all six attempts return success false, response holds the sixth reply and
        // its "error" text is thrown at the else branch. If all six throw IOException, response is
        // null and the cache is tried instead.
        if (response != null) {
            if ((Boolean) response.get("success")) {
                // The cache is read before the session fields are set because virtualBoxOk is
                // restored only from the cache. Owner, name, private key and apps are then
                // overwritten from the fresh response.
                if (cache.file.canRead()) {
                    loadCache();
                }
                this.online = true;
                this.sessionId = (String) response.get("sessionId");
                // Owner is assigned before loadApps, which builds each app's coordinates from it.
                this.owner = new Owner((String) response.get("owner"));
                this.accountName = (String) response.get("name");
                this.privateKey = (String) response.get("privateKey");
                loadComponents((Map<String, Object>) response.get("components"));
                loadApps((Map<String, Object>) response.get("apps"));

                Map<String, Object> update = (Map<String, Object>) response.get("update");
                if (update == null) {
                    this.updateVersion = null;
                    this.updateUrl = null;
                } else {
                    this.updateVersion = (String) update.get("version");
                    this.updateUrl = (String) update.get("urlCommandLine");
                }

                // Each server message is copied into a new map. "WARNING" becomes "WARN", any
                // other severity passes through unchanged, and the text is taken from the
                // "message" key.
                List<Map<String, String>> serverMessages = (List<Map<String, String>>) response.get("messages");
                if (serverMessages != null) {
                    for (Map<String, String> msg : serverMessages) {
                        // Kept for the caller, which logs "WARN" as a warning and anything else
                        // at info level.
                        Map<String, String> entry = new HashMap<String, String>();
                        entry.put("severity", "WARNING".equals(msg.get("severity")) ? "WARN" : msg.get("severity"));
                        entry.put("text", msg.get("message"));
                        this.messages.add(entry);
                    }
                }

                // Persists the fresh owner, name, key and apps together with virtualBoxOk as
                // restored from the old cache.
                saveCache();
            } else {
                throw new FentatraException((String) response.get("error"));
            }
        } else if (cache.file.canRead()) {
            // The final fields are assigned here because Java requires every final field to be set
            // on each constructor path that completes.
            try {
                this.online = false;
                this.sessionId = null;
                this.updateVersion = null;
                this.updateUrl = null;
                // loadCache logs its own failures at debug level instead of throwing, so a cache
                // that cannot be read leaves owner, name and key null here.
                loadCache();
                // The notice is logged only when offline mode came from a failed connection, not
                // when the caller asked for it.
                if (!offlineMode) {
                    log.info("Unable to connect to your Fentatra account. Enabling offline mode.");
                }
            } catch (Exception e) {
                throw new FentatraException("You must be online once before you can use Fentatra offline. Go online and try again");
            }
        } else {
            throw new FentatraException("You must be online once before you can use Fentatra offline. Go online and try again");
        }
    }

    @SuppressWarnings("unchecked")
    private void loadCache() {
        try {
            Map<String, Object> cache = JsonUtils.jsonToMap(new String(CryptoUtils.aesDecrypt(IOUtils.copyToByteArray(this.cache.file), ActivationStorage.deriveKey()), StandardCharsets.UTF_8));
            this.owner = new Owner((String) cache.get("owner"));
            this.accountName = (String) cache.get("name");
            this.privateKey = (String) cache.get("privateKey");
            this.virtualBoxOk = Boolean.TRUE.equals(cache.get("virtualBoxOK"));
            // Runs after owner is set on the line above, so the restored apps carry the cached
            // owner.
            loadApps((Map<String, Object>) cache.get("apps"));
        } catch (Exception e) {
            log.debug("Unable to read cached account data for offline use: " + e.getClass().getName() + " -> " + e.getMessage());
        }
    }

    /**
     * Stores owner, name, private key, virtualBoxOK and apps through cache.save. If owner is null,
     * the first put fails, nothing is saved, and only a debug line records it.
     */
    public void saveCache() {
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("owner", owner.getOwner());
            data.put("name", accountName);
            data.put("privateKey", privateKey);
            data.put("virtualBoxOK", virtualBoxOk);
            data.put("apps", apps);
            cache.save(data);
        } catch (Exception e) {
            log.debug("Unable to cache account data for offline use: " + e.getMessage());
        }
    }

    /**
     * Sends with the SessionId, MacHash and User-Agent headers, and returns the reply only when
     * its "success" is true.
     */
    public Map<String, Object> request(String api, Map<String, Object> input) {
        Map<String, Object> response = null;
        int retries = 0;
        String error = null;
        // retries is incremented in the test, so the body runs at most five times with retries
        // equal to 1 through 5. Failures on attempts 1 to 4 sleep 1, 2, 3 and 4 seconds, about 10
        // seconds in total. A failure on attempt 5 breaks out. A FentatraException from send is
        // not caught and ends the call at once.
        while (retries++ < 5 && response == null) {
            try {
                response = send(api, input, new BasicHeader("SessionId", sessionId), new BasicHeader("MacHash", macHash), userAgentHeader());
            } catch (HttpResponseException e) {
                error = "Console communication error: " + e.getStatusCode() + " (" + e.getMessage() + ")";
                if (retries != 5) {
                    log.debug(error + " => retrying in " + retries + "s ...");
                    ThreadUtils.sleep(retries * 1000);
                } else {
                    break;
                }
            } catch (IOException e) {
                error = "Console communication error: " + e.getMessage();
                if (retries != 5) {
                    log.debug(error + " => retrying in " + retries + "s ...");
                    ThreadUtils.sleep(retries * 1000);
                } else {
                    break;
                }
            }
        }

        // A reply with success false is not retried; the server's "error" text is thrown.
        if (response != null) {
            if ((Boolean) response.get("success")) {
                return response;
            } else {
                throw new FentatraException((String) response.get("error"));
            }
        } else {
            // error holds the message of the last failed attempt.
            throw new FentatraException(error);
        }
    }

    /**
     * Posts data as UTF-8 JSON to baseUrl + api and returns the parsed JSON body. An empty or
     * unparseable body throws FentatraException, which is not an IOException, so callers do not
     * retry it.
     */
    private Map<String, Object> send(String api, Map<String, Object> data, Header... headers) throws IOException {
        RequestConfig.Builder requestConfig = HttpUtils.createRequestConfigBuilder(proxy);
        // Connect timeout is 2 seconds and socket timeout is 30 seconds, both applied to this
        // request only.
        requestConfig.setConnectTimeout(2 * 1000);
        requestConfig.setSocketTimeout(30 * 1000);

        // A new client is created and closed for every call by the try-with-resources block.
        try (CloseableHttpClient client = HttpUtils.createHttpClient(proxy, trustAll, true)) {
            HttpPost request = new HttpPost(baseUrl + api);
            request.setConfig(requestConfig.build());
            for (Header header : headers) {
                request.addHeader(header);
            }
            request.setEntity(new ByteArrayEntity(JsonUtils.mapToJson(data).getBytes(StandardCharsets.UTF_8), ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse response = client.execute(request)) {
                // The body is read and parsed whatever the HTTP status, as far as this method
                // goes.
                String body = EntityUtils.toString(response.getEntity());
                if (StringUtils.hasLength(body)) {
                    try {
                        return JsonUtils.jsonToMap(body);
                    } catch (Exception e) {
                        log.debug("Invalid response: " + body);
                        throw new FentatraException("Invalid response received from Console => try again");
                    }
                } else {
                    throw new FentatraException("Empty response received from Console => try again");
                }
            }
        }
    }

    /**
     * Replaces the whole map. Each key is a component id string and each value is a list of
     * version strings, collected into a TreeSet so duplicates collapse. Ids for which
     * ComponentId.of returns null are skipped. A component's default version is added to its set
     * when it has one.
     */
    private void loadComponents(Map<String, Object> componentsMap) {
        components.clear();
        for (Map.Entry<String, Object> entry : componentsMap.entrySet()) {
            SortedSet<Version> versions = new TreeSet<Version>();
            List<String> list = (List<String>) entry.getValue();
            for (String versionStr : list) {
                versions.add(new Version(versionStr, true));
            }
            ComponentId id = ComponentId.of(entry.getKey(), false);
            if (id != null) {
                if (id.getDefaultVersion() != null) {
                    versions.add(id.getDefaultVersion());
                }
                components.put(id, versions);
            }
        }
    }

    /**
     * Always installs a new map first, so a null input leaves apps empty rather than unchanged.
     */
    private void loadApps(Map<String, Object> appsMap) {
        apps = new TreeMap<AppCoordinates, AppRecord>();
        if (appsMap == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : appsMap.entrySet()) {
            // Each key is an app name paired with the current owner, so owner must already be
            // loaded.
            AppCoordinates id = new AppCoordinates(entry.getKey(), owner);
            Map<String, Object> app = (Map<String, Object>) entry.getValue();

            // If any of the four type lookups fails, the app is warned about and skipped rather
            // than failing the whole listing.
            AppType appType;
            String at = (String) app.get("apptype");
            try {
                appType = AppType.of(at);
            } catch (Exception e) {
                log.warn("Unknown app type for " + id + " (" + at + ") => upgrade your client to be able to work with this app");
                continue;
            }

            DbType dbType;
            String dt = (String) app.get("dbtype");
            try {
                dbType = DbType.fromName(dt);
            } catch (Exception e) {
                log.warn("Unknown DB type for " + id + " (" + dt + ") => upgrade your client to be able to work with this app");
                continue;
            }

            LogsType logsType;
            String lt = (String) app.get("logstype");
            try {
                logsType = LogsType.fromName(lt);
            } catch (Exception e) {
                log.warn("Unknown Logs type for " + id + " (" + lt + ") => upgrade your client to be able to work with this app");
                continue;
            }

            TlsType tlsType;
            String tt = (String) app.get("tlstype");
            try {
                tlsType = TlsType.fromName(tt);
            } catch (Exception e) {
                log.warn("Unknown Tls type for " + id + " (" + tt + ") => upgrade your client to be able to work with this app");
                continue;
            }

            List<Map<String, Object>> images = (List<Map<String, Object>>) app.get("images");
            // Maps each image version to its fingerprint. A missing "images" list gives an empty
            // map, and a repeated version keeps the last fingerprint.
            SortedMap<Version, Integer> versions = new TreeMap<Version, Integer>();
            if (images != null) {
                for (Map<String, Object> image : images) {
                    versions.put(new Version((String) image.get("version")), (Integer) image.get("fingerprint"));
                }
            }
            this.apps.put(id, new AppRecord(id, appType, dbType, logsType, tlsType, versions));
        }
    }

    /**
     * A new header object is made for each call.
     */
    private Header userAgentHeader() {
        return new BasicHeader("User-Agent", userAgent);
    }

    @Override
    public final String getDownloadUrl(ComponentId componentId, Version version) {
        String url = componentId.getDirectFetchUrl(version);
        if (url != null) {
            return url;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", componentId.getId());
        data.put("version", version.getVersion());
        data.put("extension", componentId.getFormat());
        return (String) request("inventory/download", data).get("url");
    }

    @Override
    public final Map<String, Object> startUpload(String uploadId, ImageCoordinates imageCoordinates, String signature, long uploadSize,
                                                 String fusedUtc, Map<String, Object> manifest) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", uploadId);
        putImageCoordinates(data, imageCoordinates);
        data.put("signature", signature);
        data.put("size", uploadSize);
        data.put("fusedUtc", fusedUtc);
        data.put("manifest", manifest);
        data.put("parts", true);
        return request("vault/push", data);
    }

    /**
     * Add image coordinates data to input map
     */
    public void putImageCoordinates(Map<String, Object> data, ImageCoordinates imageCoordinates) {
        // When the app coordinates are null, only the version key is written.
        putAppCoordinates(data, imageCoordinates.getAppCoordinates());
        data.put("version", imageCoordinates.getVersion().getVersion());
    }

    @Override
    public final Map<String, Object> requestUploadParts(String uploadId, ImageCoordinates imageCoordinates, long size, List<Map<String, Object>> chunks) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", uploadId);
        putImageCoordinates(data, imageCoordinates);
        data.put("size", size);
        data.put("parts", chunks);
        return request("vault/pushParts", data);
    }

    @Override
    public final void completeUpload(String uploadId, List<String> etags) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", uploadId);
        if (etags != null) {
            data.put("partETags", etags);
        }
        Map<String, Object> response = request("vault/verify", data);
        loadApps((Map<String, Object>) response.get("apps"));
    }

    /**
     * Convert environment variable map to Console representation
     *
     * @param map A map of environment variables
     * @return Console representation of the provided environment var map
     */
    public static Map<String, String> toEnvMap(Map<EnvVarName, EnvVarValue> map) {
        // A TreeMap, so the variables are sorted by name; two names with equal getName text keep
        // the later value.
        Map<String, String> envVars = new TreeMap<String, String>();
        for (Map.Entry<EnvVarName, EnvVarValue> envVar : map.entrySet()) {
            envVars.put(envVar.getKey().getName(), envVar.getValue().getValue());
        }
        return envVars;
    }

    /**
     * Convert port map to Console representation
     *
     * @param ports Port name -> port map
     * @return Console representation of the provided port map, or null if it is empty
     */
    public static Map<String, Object> toPortMap(Map<PortName, Port> ports) {
        if (ports.isEmpty()) {
            return null;
        }
        Map<String, Object> portMap = new TreeMap<String, Object>();
        for (Map.Entry<PortName, Port> port : ports.entrySet()) {
            // Each port is sent as its toString text.
            portMap.put(port.getKey().getName(), port.getValue().toString());
        }
        return portMap;
    }

    /**
     * The instance type is sent by getName and the scaling type by its enum constant name.
     */
    public static void putCapacity(Map<String, Object> data, Capacity capacity) {
        data.put("instanceMin", capacity.getInstanceMin());
        data.put("instanceMax", capacity.getInstanceMax());
        data.put("instanceType", capacity.getInstanceType().getName());
        data.put("scalingType", capacity.getScalingType().name());
        data.put("scalingAlarmDown", capacity.getScalingAlarmDown());
        data.put("scalingAlarmUp", capacity.getScalingAlarmUp());
        data.put("scalingAlarmDuration", capacity.getScalingAlarmDuration());
    }

    /**
     * Values are stored as their domain objects, not strings, and null arguments are kept as keys
     * with null values; the JSON form depends on JsonUtils.
     */
    public static void putInfrastructure(Map<String, Object> data, AwsSecurityGroupId securitygroup, AwsInstanceProfileArn instanceprofile, Collection<AwsSubnetId> subnets, IpAddress elasticip, AwsELBName elb, AwsTargetGroupName target, Domain domain, Map<AwsTagKey, AwsTagValue> tags) {
        data.put("securitygroup", securitygroup);
        data.put("instanceprofile", instanceprofile);
        data.put("subnets", subnets);
        data.put("elasticip", elasticip);
        data.put("elb", elb);
        data.put("targetgroup", target);
        data.put("domain", domain);
        data.put("tags", tags);
    }

    /**
     * Adds app coordinates data to input if it has a non-null value, does nothing otherwise
     *
     * @param data           Input data
     * @param appCoordinates App coordinates data
     */
    public static void putAppCoordinates(Map<String, Object> data, AppCoordinates appCoordinates) {
        if (appCoordinates == null) {
            return;
        }
        data.put("owner", appCoordinates.getOwner().getOwner());
        data.put("name", appCoordinates.getName().getName());
    }

    /**
     * The version is sent only together with app coordinates. With null coordinates, only "env" is
     * posted.
     */
    public final Map<String, Object> listProcesses(EnvName env, AppCoordinates appCoordinates, Version version) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("env", env);
        if (appCoordinates != null) {
            putAppCoordinates(data, appCoordinates);
            if (version != null) {
                data.put("version", version.getVersion());
            }
        }
        return request("ps", data);
    }

    /**
     * One batch of the CloudWatch log events of an environment: "events", a list of {timestamp (ms),
     * instance, level, message} matching the filters, oldest first, and "nextToken", where the next
     * call goes on (null for the first call). Filter values are sent as text, the level by its upper
     * case name, start, end and limit as numbers.
     */
    public final Map<String, Object> fetchCloudwatchLogs(EnvName env, LogsFilters filters, String nextToken) {
        Map<String, Object> filterMap = new HashMap<String, Object>();
        for (Map.Entry<LogsFieldName, Object> filter : filters.getFilters().entrySet()) {
            Object value = filter.getValue();
            // Example: a Long start time stays numeric, a LogsLevel is sent by its name(), and any
            // other value goes through toString.
            filterMap.put(filter.getKey().toString(), value instanceof Long ? value : value instanceof LogsLevel ? ((LogsLevel) value).name() : value.toString());
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("env", env);
        data.put("filters", filterMap);
        data.put("nextToken", nextToken);
        return request("cloudwatchlogs", data);
    }

    @Override
    public final Map<String, Object> getImageDetails(ImageCoordinates imageCoordinates) {
        Map<String, Object> data = new HashMap<String, Object>();
        putImageCoordinates(data, imageCoordinates);
        return request("vault/pull", data);
    }

    @Override
    public final Map<String, Object> purgeImage(AppCoordinates appCoordinates, Version version) {
        Map<String, Object> data = new HashMap<String, Object>();
        putAppCoordinates(data, appCoordinates);
        if (version != null) {
            data.put("version", version.getVersion());
        }
        return request("vault/rm", data);
    }

    /**
     * Posts an empty body to "vault/ls" and replaces apps with the returned listing.
     */
    public final void listImages() {
        Map<String, Object> res = request("vault/ls", new HashMap<String, Object>());
        loadApps((Map<String, Object>) res.get("apps"));
    }
}

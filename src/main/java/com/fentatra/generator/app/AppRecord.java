package com.fentatra.generator.app;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.types.Version;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * An app of the account and the versions of its images in the Fentatra Vault.
 */
public final class AppRecord {
    public final AppCoordinates coordinates;
    public final AppType appType;
    public final DbType dbType;
    public final LogsType logsType;
    public final TlsType tlsType;
    /**
     * Image version -> fingerprint of that image's metadata.
     */
    public final SortedMap<Version, Integer> versions;

    public AppRecord(AppCoordinates coordinates, AppType appType, DbType dbType, LogsType logsType, TlsType tlsType,
                     SortedMap<Version, Integer> versions) {
        this.coordinates = coordinates;
        this.appType = appType;
        this.dbType = dbType;
        this.logsType = logsType;
        this.tlsType = tlsType;
        this.versions = versions;
    }

    /**
     * The JSON form, in the shape the console lists apps in: {"apptype", "dbtype", "logstype",
     * "tlstype", "images": [{"version", "fingerprint"}]}. ConsoleClient's offline cache stores it
     * and reads it back through the same code that reads the console's list.
     */
    @JsonValue
    public Map<String, Object> toMap() {
        List<Map<String, Object>> images = new ArrayList<>();
        for (Map.Entry<Version, Integer> version : versions.entrySet()) {
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("version", version.getKey().getVersion());
            image.put("fingerprint", version.getValue());
            images.add(image);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("apptype", appType.getName());
        map.put("dbtype", dbType.getName());
        map.put("logstype", logsType.getName());
        map.put("tlstype", tlsType.getName());
        map.put("images", images);
        return map;
    }
}

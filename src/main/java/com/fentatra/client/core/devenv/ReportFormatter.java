/*
 * Builds plain-text console reports: ASCII tables of local images, vault images, and running
 * instances on a platform or on AWS, plus an app info sheet and a hint about other component
 * versions. Each table method makes two passes. The first widens every column to its longest
 * value, never below a minimum; the second pads or centers each cell to that width with
 * StringUtils and joins the cells with " | ". A border built from the same widths frames the
 * header and body, and an empty input yields one "No ... found !" row sized from that border.
 * filterImages narrows a map of the same shape that formatVaultImages prints, and no method keeps
 * state between calls.
 */
package com.fentatra.client.core.devenv;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.client.core.console.session.AppDetails;
import com.fentatra.generator.app.AppRecord;
import com.fentatra.generator.image2.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public class ReportFormatter {

    /**
     * appNameFilter only changes the heading; the images are printed exactly as given. Widths
     * start at the header lengths, 5 being the length of "Image", so short values never squeeze a
     * header.
     */
    public final String formatLocalImages(Collection<Image> images, String appNameFilter) {
        int nameLength = 5;
        int payloadLength = "Payload".length();
        int runtimeLength = "Runtime".length();
        int portsLength = "Ports".length();
        int sizeLength = "Size".length();
        for (Image image : images) {
            nameLength = Math.max(nameLength, image.getImageCoordinates().toString().length());
            payloadLength = Math.max(payloadLength, getPayloadName(image).length());
            runtimeLength = Math.max(runtimeLength, getRuntime(image).length());
            portsLength = Math.max(portsLength, getPorts(image).length());
            sizeLength = Math.max(sizeLength, getSize(image).length());
        }

        // Each border segment is the column width plus the two spaces around it. The fixed runs of
        // 7 and 21 dashes fit the Debug column, 5 wide, and the Generated at column, 19 wide.
        String topBottomLine = "+-" + StringUtils.trimOrPad("", nameLength, '-') + "-+-" + StringUtils.trimOrPad("", payloadLength, '-') + "-+-------+-" +
                StringUtils.trimOrPad("", runtimeLength, '-') + "-+-" + StringUtils.trimOrPad("", portsLength, '-') + "-+-" + StringUtils.trimOrPad("", sizeLength, '-') + "-+---------------------+\n";
        StringBuilder output = new StringBuilder();
        output.append("Images available locally").append(appNameFilter == null ? "" : " matching " + appNameFilter + " ").append(":\n");
        output.append(topBottomLine);
        output.append("| ").append(StringUtils.trimOrPad("Image", nameLength)).append(" | ")
                .append(StringUtils.center("Payload", payloadLength)).append(" | ")
                .append("Debug").append(" | ")
                .append(StringUtils.center("Runtime", runtimeLength)).append(" | ")
                .append(StringUtils.center("Ports", portsLength)).append(" | ")
                .append(StringUtils.center("Size", sizeLength)).append(" |    Generated at     |\n");
        output.append(topBottomLine);
        // The border ends with "+\n", so padding to its length minus 2 places the closing "|"
        // exactly under the border's last "+".
        if (images.isEmpty()) {
            output.append(StringUtils.trimOrPad("| No Images found !", topBottomLine.length() - 2)).append("|\n");
        } else {
            for (Image image : images) {
                // The debug flag is printed as text padded to 5, the length of "Debug". Size is
                // left-padded so its numbers align on the right.
                output.append("| ").append(StringUtils.trimOrPad(image.getImageCoordinates(), nameLength)).append(" | ")
                        .append(StringUtils.trimOrPad(getPayloadName(image), payloadLength)).append(" | ")
                        .append(StringUtils.trimOrPad(image.isDebugEnabled() + "", "Debug".length())).append(" | ")
                        .append(StringUtils.trimOrPad(getRuntime(image), runtimeLength)).append(" | ")
                        .append(StringUtils.trimOrPad(getPorts(image), portsLength)).append(" | ")
                        .append(StringUtils.trimOrLeftPad(getSize(image), sizeLength, ' ')).append(" | ")
                        .append(DateUtils.toLocalDateTimeString(image.getGenerated())).append(" |\n");
            }
        }
        output.append(topBottomLine);
        // The total is the collection's size, which equals the number of rows printed.
        output.append("Total: ").append(images.size()).append("\n");
        return output.toString();
    }

    private static String getPayloadName(Image image) {
        return image.getPayload().getName();
    }

    private static String getPorts(Image image) {
        return StringUtils.mapToDelimitedString(image.getPorts(), ", ");
    }

    /**
     * Integer division floors to whole kilobytes: 1536 bytes gives "1 K", and anything under 1024
     * gives "0 K".
     */
    private static String getSize(Image image) {
        return image.getSize() / 1024L + " K";
    }

    /**
     * Checks run in a fixed order and the first match wins. LINUX_X64 and REVEL payloads use their
     * description, then Node.js, then Java with Tomcat, then Java with the payload type and a
     * TomEE web profile or TomEE plus version, and last Java with only the payload type.
     */
    private static String getRuntime(Image image) {
        PayloadType payloadType = image.getPayload().getType();
        List<PayloadType> javaLessPayloads = Arrays.asList(
                PayloadType.LINUX_X64, PayloadType.REVEL
        );
        if (javaLessPayloads.contains(payloadType)) {
            return payloadType.getDescription();
        }

        Map<ComponentId, Version> versions = image.getComponentVersions();
        if (versions.containsKey(ComponentId.NODEJS)) {
            return "Node.js " + versions.get(ComponentId.NODEJS);
        }

        // The JDK version comes from OPENJDK, falling back to OPENJDK_COMPACT3; with neither, the
        // label stays plain "Java".
        Version jdk = image.getComponentVersions().get(ComponentId.OPENJDK);
        if (jdk == null) {
            jdk = image.getComponentVersions().get(ComponentId.OPENJDK_COMPACT3);
        }

        String runtime = "Java";
        if (jdk != null) {
            runtime += " " + jdk;
        }
        if (versions.containsKey(ComponentId.TOMCAT)) {
            return runtime + " (Tomcat " + versions.get(ComponentId.TOMCAT) + ")";
        }

        // Every later return must close the bracket opened here: with JDK version V, payload type
        // P and no TomEE component, the result is "Java V (P)".
        runtime += " (" + payloadType;
        if (versions.containsKey(ComponentId.TOMEE_WEBPROFILE)) {
            return runtime + " " + versions.get(ComponentId.TOMEE_WEBPROFILE) + ")";
        }
        if (versions.containsKey(ComponentId.TOMEE_PLUS)) {
            return runtime + " " + versions.get(ComponentId.TOMEE_PLUS) + ")";
        }

        return runtime + ")";
    }

    /**
     * Returns null when appCoordinates is null, even if a version is given. Otherwise it returns
     * the coordinates, with ":" and the version appended when a version is present.
     */
    public static String toCoordinatesString(AppCoordinates appCoordinates, Version version) {
        String imageCoordinatesString = null;
        if (appCoordinates != null) {
            imageCoordinatesString = appCoordinates.toString();
            if (version != null) {
                imageCoordinatesString += ":" + version.toString();
            }
        }
        return imageCoordinatesString;
    }

    /**
     * An instance without a URL counts as width 0, so the URL column stays at least 3 wide, the
     * length of "URL".
     */
    private static String formatInstances(Collection<RunningInstance> instances) {
        int nameLength = 5;
        int typeLength = 4;
        int urlLength = 3;
        for (RunningInstance instance : instances) {
            nameLength = Math.max(nameLength, instance.getImage().getImageCoordinates().toString().length());
            typeLength = Math.max(typeLength, instance.getType().length());
            urlLength = Math.max(urlLength, instance.getUrl() == null ? 0 : instance.getUrl().length());
        }

        String topBottomLine = "+-------------+-" + StringUtils.trimOrPad("", nameLength, '-') + "-+-"
                + StringUtils.trimOrPad("", typeLength, '-') + "-+-" + StringUtils.trimOrPad("", urlLength, '-') + "-+---------------------+\n";
        StringBuilder output = new StringBuilder();
        output.append(topBottomLine);
        output.append("|  Instance   | ")
                .append(StringUtils.center("Image", nameLength)).append(" | ")
                .append(StringUtils.center("Type", typeLength)).append(" | ")
                .append(StringUtils.center("URL", urlLength)).append(" |     Launched at     |\n");
        output.append(topBottomLine);
        if (instances.isEmpty()) {
            output.append(StringUtils.trimOrPad("| No running Instances found !", topBottomLine.length() - 2)).append("|\n");
        } else {
            for (RunningInstance instance : instances) {
                // The Instance cell is fixed at 11 characters, the length of "  Instance ", which
                // with its two spaces fills the 13-dash border segment. The launch time is padded
                // to 19, the length of the sample pattern, to fit its 21-dash segment.
                output.append("| ").append(StringUtils.trimOrPad(instance.getInstanceId(), "  Instance ".length())).append(" | ")
                        .append(StringUtils.trimOrPad(instance.getImage().getImageCoordinates(), nameLength)).append(" | ")
                        .append(StringUtils.trimOrPad(instance.getType(), typeLength)).append(" | ")
                        .append(StringUtils.trimOrPad(instance.getUrl(), urlLength)).append(" | ")
                        .append(StringUtils.trimOrPad("" + DateUtils.toLocalDateTimeString(instance.getLaunchTime()), "dd.mm.YYYY HH:MM:ss".length())).append(" |\n");
            }
        }
        output.append(topBottomLine);
        return output.toString();
    }

    /**
     * Keeps only entries whose key equals app. A null version copies all of the entry's versions;
     * otherwise only that version is kept, and an entry left with none is dropped. Kept entries
     * are rebuilt as new AppRecords around a fresh sorted version map, so the source is only read,
     * and the result is a TreeMap ordered by coordinates.
     */
    public static Map<AppCoordinates, AppRecord> filterImages(Map<AppCoordinates, AppRecord> source, AppCoordinates app, Version version) {
        Map<AppCoordinates, AppRecord> result = new TreeMap<AppCoordinates, AppRecord>();
        for (Map.Entry<AppCoordinates, AppRecord> entry : source.entrySet()) {
            AppCoordinates appCoordinates = entry.getKey();
            if (appCoordinates.equals(app)) {
                 AppRecord appData = entry.getValue();
                SortedMap<Version, Integer> versions = new TreeMap<Version, Integer>();
                if (version == null) {
                    versions.putAll(appData.versions);
                } else {
                    if (appData.versions.containsKey(version)) {
                        versions.put(version, appData.versions.get(version));
                    }
                }
                if (!versions.isEmpty()) {
                    result.put(entry.getKey(), new AppRecord(appData.coordinates, appData.appType, appData.dbType, appData.logsType, appData.tlsType, versions));
                }
            }
        }
        return result;
    }

    /**
     * Each version of each app becomes one row named coordinates:version, so totalImages counts
     * versions, not apps. The name column is at least 17 wide and grows to the longest full name.
     */
    public static String formatVaultImages(Map<AppCoordinates, AppRecord> images, String appNameFilter) {
        int nameLength = 17;
        int totalImages = 0;
        for (Map.Entry<AppCoordinates, AppRecord> kv : images.entrySet()) {
            AppRecord app = kv.getValue();
            for (Version v : app.versions.keySet()) {
                totalImages++;
                String fullImageName = kv.getKey() + ":" + v;
                nameLength = Math.max(nameLength, fullImageName.length());
            }
        }

        String topBottomLine = "+-" + StringUtils.trimOrPad("", nameLength, '-') + "-+\n";
        StringBuilder output = new StringBuilder();
        output.append("Images in the Fentatra Vault").append(appNameFilter == null ? "" : " matching " + appNameFilter + " ").append(":\n");
        output.append(topBottomLine);
        output.append("| ").append(StringUtils.trimOrPad("Image", nameLength)).append(" |\n");
        output.append(topBottomLine);
        // Testing totalImages instead of the map's size also prints the empty row when apps exist
        // but none has a version.
        if (totalImages == 0) {
            output.append(StringUtils.trimOrPad("| No Images found !", topBottomLine.length() - 2)).append("|\n");
        } else {
            for (Map.Entry<AppCoordinates,  AppRecord> kv : images.entrySet()) {
                AppRecord app = kv.getValue();
                for (Version v : app.versions.keySet()) {
                    String fullImageName = kv.getKey() + ":" + v;
                    output.append("| ").append(StringUtils.trimOrPad(fullImageName, nameLength)).append(" |\n");
                }
            }
        }
        output.append(topBottomLine);
        output.append("Total: ").append(totalImages).append("\n");
        return output.toString();
    }

    /**
     * When the component has no direct fetch URL for dependencyVersion, returns every other known
     * version, newest first, separated by spaces. Otherwise it returns a pointer to where the
     * default version is downloaded.
     */
    public String formatOtherVersions(ComponentId componentId, SortedSet<Version> dependencyVersions, Version dependencyVersion) {
        if (componentId.getDirectFetchUrl(dependencyVersion) == null) {
            // Copying into a list leaves the caller's set untouched. Sorting then reversing gives
            // descending order, so {1, 2, 3} minus 2 yields "3 1".
            List<Version> otherVersions = new ArrayList<Version>(dependencyVersions);
            otherVersions.remove(dependencyVersion);
            Collections.sort(otherVersions);
            Collections.reverse(otherVersions);
            return StringUtils.collectionToDelimitedString(otherVersions, " ");
        } else {
            // The prefix is the default version's URL up to the first occurrence of its version
            // text, then cut back to the last "/". For a/b/2.0/c-2.0.zip with default 2.0 this
            // gives "a/b/". That URL must be non-null and contain the version text, or indexOf
            // returns -1 and substring throws.
            Version defaultVersion = componentId.getDefaultVersion();
            String directFetchUrl = componentId.getDirectFetchUrl(defaultVersion);
            String prefix = directFetchUrl.substring(0, directFetchUrl.indexOf(defaultVersion.getVersion()));
            prefix = prefix.substring(0, prefix.lastIndexOf("/") + 1);
            return "Check " + prefix;
        }
    }

    /**
     * Wraps the private table with a heading that names the platform and optional filter, followed
     * by a Total line with the instance count. The filter again affects only the heading.
     */
    public String formatInstances(Platform platform, String appNameFilter, Collection<RunningInstance> instances) {
        StringBuilder output = new StringBuilder();
        output.append("Running Instances on ").append(platform)
                .append(" in the dev environment").append(appNameFilter == null ? "" : " for " + appNameFilter).append(" :\n");
        output.append(formatInstances(instances));
        output.append("Total: ").append(instances.size()).append("\n");
        return output.toString();
    }

    /**
     * Every instance map needs non-null values under id, image, type, availabilityZone and
     * launchTime, because toString is called on each of them while measuring. Unlike the other
     * tables, this one ends without a Total line.
     */
    public static String formatAwsInstances(EnvName envName, List<Map<String, Object>> instances, String appNameFilter) {
        StringBuilder output = new StringBuilder();
        output.append("Running Instances on AWS in the ").append(envName)
                .append(" environment").append(appNameFilter == null ? "" : " for " + appNameFilter).append(" :\n");

        int idLength = "Instance".length();
        int nameLength = "Image".length();
        int typeLength = "Type".length();
        int zoneLength = "Availability Zone".length();
        int launchLength = "Launched at".length();
        for (Map<String, Object> instance : instances) {
            idLength = Math.max(idLength, instance.get("id").toString().length());
            nameLength = Math.max(nameLength, instance.get("image").toString().length());
            typeLength = Math.max(typeLength, instance.get("type").toString().length());
            zoneLength = Math.max(zoneLength, instance.get("availabilityZone").toString().length());
            launchLength = Math.max(launchLength, instance.get("launchTime").toString().length());
        }

        String topBottomLine = "+-" + StringUtils.trimOrPad("", idLength, '-') + "-+-"
                + StringUtils.trimOrPad("", nameLength, '-') + "-+-"
                + StringUtils.trimOrPad("", typeLength, '-') + "-+-"
                + StringUtils.trimOrPad("", zoneLength, '-') + "-+-"
                + StringUtils.trimOrPad("", launchLength, '-') + "-+\n";
        output.append(topBottomLine);
        output.append("| ").append(StringUtils.center("Instance", idLength))
                .append(" | ").append(StringUtils.center("Image", nameLength))
                .append(" | ").append(StringUtils.center("Type", typeLength))
                .append(" | ").append(StringUtils.center("Availability Zone", zoneLength))
                .append(" | ").append(StringUtils.center("Launched at", launchLength))
                .append(" |\n");
        output.append(topBottomLine);
        if (instances.isEmpty()) {
            output.append(StringUtils.trimOrPad("| No running Instances found !", topBottomLine.length() - 2)).append("|\n");
        } else {
            for (Map<String, Object> instance : instances) {
                output.append("| ").append(StringUtils.trimOrPad(instance.get("id"), idLength))
                        .append(" | ").append(StringUtils.trimOrPad(instance.get("image"), nameLength))
                        .append(" | ").append(StringUtils.trimOrPad(instance.get("type"), typeLength))
                        .append(" | ").append(StringUtils.trimOrPad(instance.get("availabilityZone"), zoneLength))
                        .append(" | ").append(StringUtils.trimOrPad(instance.get("launchTime"), launchLength))
                        .append(" |\n");
            }
        }
        output.append(topBottomLine);
        return output.toString();
    }

    public static String formatAppInfo(AppDetails appDetails, EnvName envName, AppType appType, DbType dbType, LogsType logsType) {
        StringBuilder output = new StringBuilder();
        output.append("Info about ").append(appDetails.appCoordinates)
                .append(" in the ").append(envName).append(" environment:\n");

        output.append("\n");
        output.append("App Type    : ").append(appType.getDescription()).append("\n");
        if (appDetails.url != null) {
            output.append("App URL     : ").append(appDetails.url).append("\n");
        }
        output.append("DB Type     : ").append(dbType.getDescription()).append("\n");
        if (DbType.NONE != dbType && appDetails.port != null) {
            output.append("DB URL      : jdbc:").append(dbType.getName()).append("://").append(appDetails.host).append(":").append(appDetails.port).append("/").append(appDetails.database).append("\n");
            output.append("DB Host     : ").append(appDetails.host).append("\n");
            output.append("DB Port     : ").append(appDetails.port).append("\n");
            output.append("DB Database : ").append(appDetails.database).append("\n");
            output.append("DB User     : ").append(appDetails.user).append("\n");
            output.append("DB Password : ").append(appDetails.password).append("\n");
            output.append("DB Status   : ").append(appDetails.state).append("\n");
        }
        output.append("Logs Type   : ").append(logsType.getDescription());

        return output.toString();
    }

    // Number of 7-bit groups needed to encode the value
    public static int varintLength(long i) {
        int ret = 0;
        // The do-while counts at least one group, so 0 gives 1. For 300, one shift leaves 2 and a
        // second leaves 0, giving 2. The unsigned shift treats negatives as 64-bit values, so -1
        // gives 10.
        do {
            ++ret;
        } while ((i >>>= 7) != 0);
        return ret;
    }

}

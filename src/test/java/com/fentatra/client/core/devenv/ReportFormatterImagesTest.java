/*
 * Checks the image tables that ReportFormatter prints, using MetadataImage objects built by image
 * from a filled-in ImageMetadata. tableLines keeps only border and row lines and asserts that they
 * all match the width of the first line, so each call also checks alignment. Three lines come
 * before the rows, the rows start at index 3 and one line follows them, so two rows give six
 * lines. ReportFormatterInstancesTest reuses both static helpers.
 */
package com.fentatra.client.core.devenv;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;
import com.fentatra.generator.app.AppRecord;
import com.fentatra.generator.image2.Image;
import com.fentatra.generator.image2.MetadataImage;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The image tables: one row per image (local) or per version (vault), every row and border as wide
 * as the widest value needs, and a placeholder row when there is nothing to list.
 */
class ReportFormatterImagesTest {

    static Image image(String name, String version, PayloadType type, ComponentId runtime, String runtimeVersion) {
        // A fixed size, the epoch as generation time and empty ports keep every row predictable.
        ImageMetadata metadata = new ImageMetadata();
        metadata.owner = new Owner("demo");
        metadata.name = AppName.of(name);
        metadata.version = new Version(version);
        metadata.size = 2048;
        metadata.generated.utc = new Date(0);
        metadata.payload.name = name + ".payload";
        metadata.payload.type = type;
        metadata.ports = new TreeMap<>();
        // The single component is what the runtime column shows, for example OPENJDK with 8.0.1 as
        // Java 8.0.1.
        metadata.components = new TreeMap<>(Collections.singletonMap(runtime, new Version(runtimeVersion)));
        return new MetadataImage(metadata);
    }

    /**
     * The table lines (borders and rows), each checked to be as wide as the first border.
     */
    static List<String> tableLines(String report) {
        // Only lines starting with + or | are kept, so the title and the Total line are left out
        // of the width check.
        List<String> lines = Arrays.stream(report.split("\n")).filter(l -> l.startsWith("+") || l.startsWith("|")).collect(Collectors.toList());
        for (String line : lines) {
            assertEquals(lines.get(0).length(), line.length(), line);
        }
        return lines;
    }

    @Test
    void localImagesGetOneAlignedRowEach() {
        // The long second name widens the first column, so the first row is padded after
        // demo/shop:1.0 while the second fills its cell exactly.
        String report = new ReportFormatter().formatLocalImages(Arrays.asList(
                image("shop", "1.0", PayloadType.JAR, ComponentId.OPENJDK, "8.0.1"),
                image("a-much-longer-app-name", "2.10.3", PayloadType.NODEJS, ComponentId.NODEJS, "18.1")), "demo");

        List<String> lines = tableLines(report);
        assertEquals(6, lines.size());
        // OPENJDK with a JAR payload shows as Java 8.0.1 followed by the payload kind in
        // parentheses.
        assertTrue(lines.get(3).startsWith("| demo/shop:1.0 ") && lines.get(3).contains("| Java 8.0.1 (Java JAR) |"), lines.get(3));
        assertTrue(lines.get(4).startsWith("| demo/a-much-longer-app-name:2.10.3 |") && lines.get(4).contains("| Node.js 18.1 "), lines.get(4));
        assertTrue(report.startsWith("Images available locally matching demo :\n"));
        assertTrue(report.endsWith("Total: 2\n"));
    }

    @Test
    void noLocalImagesGiveAPlaceholderRow() {
        // A null filter is accepted; with no images the table still has its opening lines and one
        // placeholder row at index 3.
        String report = new ReportFormatter().formatLocalImages(Collections.emptyList(), null);

        List<String> lines = tableLines(report);
        assertTrue(lines.get(3).startsWith("| No Images found !"));
        assertTrue(report.endsWith("Total: 0\n"));
    }

    @Test
    void vaultImagesGetOneRowPerVersionOfTheFilteredApp() {
        Map<AppCoordinates, AppRecord> apps = new TreeMap<>();
        for (String name : Arrays.asList("shop", "blog")) {
            AppCoordinates app = new AppCoordinates("demo/" + name, null);
            TreeMap<Version, Integer> versions = new TreeMap<>();
            versions.put(new Version("1.0"), 1);
            versions.put(new Version("1.10"), 2);
            apps.put(app, new AppRecord(app, AppType.SINGLE_INSTANCE, DbType.NONE, LogsType.NONE, TlsType.NONE, versions));
        }
        AppCoordinates shop = new AppCoordinates("demo/shop", null);

        // filterImages with the shop coordinates and a null version keeps both shop versions and
        // drops blog's.
        List<String> lines = tableLines(ReportFormatter.formatVaultImages(ReportFormatter.filterImages(apps, shop, null), "demo/shop"));
        // The same padded cell for 1.10 appears again below when only that version is listed, so
        // the column width does not depend on which rows are shown.
        assertEquals(Arrays.asList("| demo/shop:1.0     |", "| demo/shop:1.10    |"), lines.subList(3, 5));

        // Giving version 1.10 narrows the table to one row, which makes five lines in all.
        lines = tableLines(ReportFormatter.formatVaultImages(ReportFormatter.filterImages(apps, shop, new Version("1.10")), "demo/shop:1.10"));
        assertEquals("| demo/shop:1.10    |", lines.get(3));
        assertEquals(5, lines.size());
    }
}

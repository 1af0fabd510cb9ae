/*
 * Checks ReportFormatter's instance tables for a VirtualBox dev environment and for AWS, reusing
 * the image and tableLines helpers so every border and row is checked for equal width. Dev rows
 * come from RunningInstance objects that instance builds with fixed values. AWS rows come from
 * plain maps keyed by field name. An empty AWS list gives a placeholder row and, unlike the local
 * image table, no Total line.
 */
package com.fentatra.client.core.devenv;

import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.client.core.vbox.devvm.VirtualBoxDevEnvironment;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.image2.Image;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.fentatra.client.core.devenv.ReportFormatterImagesTest.image;
import static com.fentatra.client.core.devenv.ReportFormatterImagesTest.tableLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The instance tables of the dev environment and of AWS: one aligned row per instance, and a
 * placeholder row when none runs.
 */
class ReportFormatterInstancesTest {

    @TempDir
    File dir;

    /**
     * Only the ID, image and URL vary; type, IP and launch time are fixed, both logs are null,
     * terminate does nothing and compareTo treats any two instances as equal.
     */
    static RunningInstance instance(String id, Image image, String url) {
        return new RunningInstance() {
            public InstanceId getInstanceId() {
                return new InstanceId(id);
            }

            public String getType() {
                return "1 CPU / 512 MB RAM";
            }

            public Image getImage() {
                return image;
            }

            public IpAddress getIpAddress() {
                return IpAddress.LOCALHOST;
            }

            public String getUrl() {
                return url;
            }

            public Date getLaunchTime() {
                return new Date(0);
            }

            public Logs getLogs() {
                return null;
            }

            public Logs getBootLogs() {
                return null;
            }

            public void terminate() {
            }

            public int compareTo(RunningInstance o) {
                return 0;
            }
        };
    }

    @Test
    void devInstancesGetOneAlignedRowEach() {
        // The platform is built from the temp directory with null and false arguments; the report
        // uses it for its title, which names virtualbox and the dev environment.
        Platform<?> platform = new VirtualBoxDevEnvironment(dir, null, null, LogsLayout.DEFAULT, false, false);
        String report = new ReportFormatter().formatInstances(platform, "demo/shop", Arrays.asList(
                instance("vb-1a2b", image("shop", "1.0", PayloadType.JAR, ComponentId.OPENJDK, "8"), "http://localhost:10080/shop"),
                instance("vb-3c4d", image("shop", "1.0", PayloadType.JAR, ComponentId.OPENJDK, "8"), null)));

        List<String> lines = tableLines(report);
        assertEquals(6, lines.size());
        // The columns run ID, image, type, URL, and the URL cell fits its value exactly because it
        // is the widest in that column.
        assertTrue(lines.get(3).startsWith("| vb-1a2b     | demo/shop:1.0 | 1 CPU / 512 MB RAM | http://localhost:10080/shop |"), lines.get(3));
        // The instance without a URL shows the text null in that column.
        assertTrue(lines.get(4).startsWith("| vb-3c4d     | demo/shop:1.0 | 1 CPU / 512 MB RAM | null "), lines.get(4));
        assertTrue(report.startsWith("Running Instances on virtualbox in the dev environment for demo/shop :\n"));
        assertTrue(report.endsWith("Total: 2\n"));
    }

    @Test
    void awsInstancesGetOneAlignedRowEachAndNoneGiveAPlaceholderRow() {
        // The row shows all five of these values, in the order id, image, type, availability zone,
        // launch time.
        Map<String, Object> instance = new HashMap<>();
        instance.put("id", "i-0123456789abcdef0");
        instance.put("image", "demo/shop:1.0");
        instance.put("type", "t2.micro");
        instance.put("availabilityZone", "eu-central-1a");
        instance.put("launchTime", "2017-01-02 03:04:05");

        // The launch time is printed as the string given, unchanged.
        List<String> lines = tableLines(ReportFormatter.formatAwsInstances(EnvName.PROD, Collections.singletonList(instance), null));
        assertEquals("| i-0123456789abcdef0 | demo/shop:1.0 | t2.micro | eu-central-1a     | 2017-01-02 03:04:05 |", lines.get(3));

        // With no instances, a placeholder row takes index 3 and no Total line is printed.
        String empty = ReportFormatter.formatAwsInstances(EnvName.PROD, Collections.emptyList(), "demo/shop");
        assertTrue(tableLines(empty).get(3).startsWith("| No running Instances found !"));
        assertFalse(empty.contains("Total"));
    }
}

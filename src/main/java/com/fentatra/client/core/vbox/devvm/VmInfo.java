/*
 * Parses the "key=value" lines of VirtualBox VM info text into Properties. Those properties are
 * then queried for port forwarding rule names, a forwarded host port by rule name, the first
 * disk's path and the config file. Keys and values are stored with their quotes, so callers pass
 * quoted keys and unquote the values.
 */
package com.fentatra.client.core.vbox.devvm;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.port.Port;
import com.fentatra.base.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class VmInfo {
    final Properties properties = new Properties();

    public VmInfo(String vmInfoString) {
        try {
            // Backslashes become slashes and doubled slashes collapse, so "C:\\VMs\\a.vdi" turns
            // into "C:/VMs/a.vdi". Carriage returns are also dropped.
            String normalized = vmInfoString.replace("\\", "/").replace("//", "/").replace("\r", "");
            String[] linesArray = StringUtils.tokenizeToStringArray(normalized, "\n");
            for (String vmInfoLine : linesArray) {
                // The split is at the first "=", so values may contain "=". A line without "="
                // makes substring throw, which ends up as FentatraBugException.
                int equalPos = vmInfoLine.indexOf("=");
                properties.put(vmInfoLine.substring(0, equalPos), vmInfoLine.substring(equalPos + 1));
            }
        } catch (Exception ex) {
            throw new FentatraBugException("Unable to read VirtualBox VM info: " + vmInfoString, ex);
        }
    }

    public final Collection<String> getForwardingNames() {
        List<String> portForwardingNames = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            if (((String)entry.getKey()).startsWith("Forwarding(")) {
                String[] ruleFields = StringUtils.tokenizeToStringArray((String)entry.getValue(), ",");
                // Only the leading quote of the first comma-separated field is removed, and that
                // field is the rule name.
                portForwardingNames.add(stripQuotes(ruleFields[0]));
            }
        }
        return portForwardingNames;
    }

    public final Port getForwardedPort(String ruleName) {
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            if (((String)entry.getKey()).startsWith("Forwarding(")) {
                String[] ruleFields = StringUtils.tokenizeToStringArray((String) entry.getValue(), ",");
                if (ruleName.equals(stripQuotes(ruleFields[0]))) {
                    // The fourth comma-separated token is parsed as the host port.
                    return Port.of(ruleFields[3]);
                }
            }
        }
        // Null means no rule has that name; DevVm then allocates a new port.
        return null;
    }

    private static String stripQuotes(String quotedString) {
        // Only a leading quote is removed, unlike unquote, which also removes a trailing one.
        if (quotedString.startsWith("\"")) {
            quotedString = quotedString.substring(1);
        }
        return quotedString;
    }

    public final String getDiskPath() {
        // Controller name
        String storageCtlName = unquote(properties.getProperty("storagecontrollername0"));
        // With controller name SATA, this reads the key "\"SATA-0-0\"", the disk on port 0 and
        // device 0. A missing property gives null, and unquote then throws.
        return unquote(properties.getProperty("\"" + storageCtlName + "-0-0\""));
    }

    static String unquote(String quotedString) {
        if (quotedString.startsWith("\"")) {
            quotedString = quotedString.substring(1);
        }
        if (quotedString.endsWith("\"")) {
            quotedString = quotedString.substring(0, quotedString.length() - 1);
        }
        return quotedString;
    }
}

/*
 * Probes a URL until it answers with an expected HTTP status, and finds this machine's IPv4
 * address and the hardware address of the interface that carries it. checkHttpCode opens a new
 * connection on each try, stops at a wall-clock deadline and keeps the last status it received.
 * getHostIpAddress and getMacAddress each call findHostAddress, which scans the network interfaces
 * again on every call. When no usable address or hardware address is found, FentatraException is
 * thrown.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.MacAddress;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ServerUtils {
    private ServerUtils() {
    }

    /**
     * Requests the URL with GET once a second until it answers with the expected HTTP code or
     * timeoutSeconds have passed. HTTPS accepts any certificate and host name. Returns the last code
     * received (the expected one on success), or -1 if nothing answered.
     */
    public static int checkHttpCode(String url, int timeoutSeconds, int expectedCode) {
        // The multiplication is done in long, so a large timeoutSeconds such as 3,000,000 does not
        // overflow int.
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        // Only a successful getResponseCode overwrites this. A try that fails keeps the status of
        // the last try that was answered, and -1 remains only if no try was ever answered.
        int code = -1;
        while (true) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(trustAllContext().getSocketFactory());
                    ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
                }
                // These limits bound a single try. A try that starts just before the deadline can
                // therefore end several seconds after it.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(5000);
                code = connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                // not answering (yet)
            }
            // The deadline is checked only after a try, so at least one request is made even when
            // timeoutSeconds is 0.
            if (code == expectedCode || System.currentTimeMillis() >= deadline) {
                return code;
            }
            ThreadUtils.sleep(1000);
        }
    }

    private static SSLContext trustAllContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new FentatraBugException("Unable to set up TLS", e);
        }
    }

    /**
     * The first IPv4 address of an active, non-loopback network interface, preferring site-local
     * (private) addresses.
     */
    public static IpAddress getHostIpAddress() {
        return IpAddress.of(findHostAddress().getHostAddress());
    }

    /**
     * The hardware address of the interface of {@link #getHostIpAddress()}.
     */
    public static MacAddress getMacAddress() {
        byte[] mac;
        try {
            // The lookup finds the interface that owns the chosen address, so the hardware address
            // belongs to the same interface getHostIpAddress reports.
            mac = NetworkInterface.getByInetAddress(findHostAddress()).getHardwareAddress();
        } catch (SocketException e) {
            throw new FentatraException("Unable to determine the MAC address of this machine: " + e.getMessage(), e);
        }
        if (mac == null) {
            throw new FentatraException("Unable to determine the MAC address of this machine => ensure a network connection is up");
        }
        return MacAddress.of(ByteArrayUtils.toHex(mac));
    }

    private static InetAddress findHostAddress() {
        InetAddress found = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && (found == null || (address.isSiteLocalAddress() && !found.isSiteLocalAddress()))) {
                        found = address;
                    }
                }
            }
        } catch (SocketException e) {
            throw new FentatraException("Unable to list the network interfaces of this machine: " + e.getMessage(), e);
        }
        if (found == null) {
            throw new FentatraException("Unable to determine the IP address of this machine => ensure a network connection is up");
        }
        return found;
    }
}

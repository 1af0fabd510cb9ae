package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HTTP through an optional proxy. Where a flag says insecure (or trustAll), any server certificate
 * and host name is accepted.
 */
public class HttpUtils {
    private HttpUtils() {
    }

    /**
     * A request config builder that goes through the proxy, if there is one.
     */
    public static RequestConfig.Builder createRequestConfigBuilder(Proxy proxy) {
        RequestConfig.Builder builder = RequestConfig.custom();
        if (proxy != null) {
            builder.setProxy(toHttpHost(proxy));
        }
        return builder;
    }

    /**
     * A client that goes through the proxy, if there is one. With useSystemProperties the JVM's
     * networking and TLS system properties (e.g. javax.net.ssl.trustStore) apply.
     */
    public static CloseableHttpClient createHttpClient(Proxy proxy, boolean trustAll, boolean useSystemProperties) {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (useSystemProperties) {
            builder.useSystemProperties();
        }
        if (proxy != null) {
            builder.setProxy(toHttpHost(proxy));
        }
        if (trustAll) {
            try {
                builder.setSSLSocketFactory(new SSLConnectionSocketFactory(
                        SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE));
            } catch (GeneralSecurityException e) {
                throw new FentatraBugException("Unable to set up TLS", e);
            }
        }
        return builder.build();
    }

    private static HttpHost toHttpHost(Proxy proxy) {
        return new HttpHost(proxy.getHost(), proxy.getPort(), proxy.getProtocol());
    }

    /**
     * GETs the URL and returns the body. The share received is logged as it comes in when the
     * server sends the length. A status outside 2xx throws FentatraException.
     */
    public static byte[] downloadWithProgress(String url, Proxy proxy, boolean insecure) {
        try (CloseableHttpClient client = createHttpClient(proxy, insecure, true);
             CloseableHttpResponse response = execute(client, new HttpGet(url))) {
            HttpEntity entity = response.getEntity();
            long length = entity.getContentLength();
            ProgressBar progressBar = length > 0 ? new ProgressBar((int) length) : null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? (int) length : 64 * 1024);
            try (InputStream in = entity.getContent()) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    if (progressBar != null) {
                        progressBar.advance(n);
                    }
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new FentatraException("Unable to download " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * PUTs one part of an upload, with its MD5 (given in hex) as a base64 Content-MD5 header, and
     * returns the ETag header of the answer (null if there is none). The part's bytes are added to
     * the shared progress bar once it is accepted. A status outside 2xx throws FentatraException.
     */
    public static String putWithProgress(ProgressBar progressBar, int partNumber, String url, byte[] data, String md5Hex, Proxy proxy, boolean insecure) {
        HttpPut put = new HttpPut(url);
        put.setEntity(new ByteArrayEntity(data));
        put.setHeader("Content-MD5", Base64.getEncoder().encodeToString(ByteArrayUtils.fromHex(md5Hex)));
        try (CloseableHttpClient client = createHttpClient(proxy, insecure, true);
             CloseableHttpResponse response = execute(client, put)) {
            progressBar.advance(data.length);
            Header etag = response.getFirstHeader("ETag");
            return etag == null ? null : etag.getValue();
        } catch (IOException e) {
            throw new FentatraException("Unable to upload part " + partNumber + ": " + e.getMessage(), e);
        }
    }

    private static CloseableHttpResponse execute(CloseableHttpClient client, HttpUriRequest request) throws IOException {
        CloseableHttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        if (status / 100 != 2) {
            response.close();
            throw new FentatraException(request.getMethod() + " " + request.getURI() + " failed with HTTP " + status + " " + response.getStatusLine().getReasonPhrase());
        }
        return response;
    }
}

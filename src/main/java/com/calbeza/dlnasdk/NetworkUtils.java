package com.calbeza.dlnasdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;

public class NetworkUtils {

    /** System property that sets the address the SDK binds to and scans from (tests and the start use 127.0.0.1). */
    public static final String LOCAL_ADDRESS_PROPERTY = "dlnasdk.localAddress";

    /**
     * The setting when given, else the first site-local IPv4 address of an interface that is up.
     */
    public static String getLocalIpAddress() {
        String configured = System.getProperty(LOCAL_ADDRESS_PROPERTY);
        if (configured != null) {
            return configured;
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows HTTP redirects, across http and https too, and returns the final URL.
     */
    public static String resolveUrl(String url) throws IOException {
        for (int hops = 0; hops < 10; hops++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (code < 300 || code >= 400 || location == null) {
                return url;
            }
            url = new URL(new URL(url), location).toString();
        }
        throw new IOException("Too many redirects: " + url);
    }
}

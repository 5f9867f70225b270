/*
 * Fetches a URL with an HTTP GET and returns its body decoded as UTF-8, or null on a non-2xx
 * status or any exception, with 15-second connect and read timeouts.
 */
package com.peltemex.musicplayer.fragments.soundcloud;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IOUtils {

    /** The body of an HTTP GET, or null when the request fails or is refused. */
    public static String getResponse(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Integer division groups statuses by hundreds: 404 / 100 = 4, so only 200 to 299 read
            // on.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read() gives -1 at end of stream, which ends the loop.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }
}

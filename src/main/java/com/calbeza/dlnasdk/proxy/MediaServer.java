/*
 * Serves media over HTTP to renderers, bound to the host and port given by DLNAController.start.
 * serve checks a path in this order: the exact relay path, then a content URI, then an existing
 * file; anything else gets 404. Any exception becomes a 500 whose body is the message. Each branch
 * ends in stream, which chooses between a fixed-length body, a chunked body and a header-only HEAD
 * reply.
 */
package com.calbeza.dlnasdk.proxy;

import android.net.Uri;

import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.log.LoggerWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's local media server, which renderers fetch from: "/<absolute path>" serves a local
 * file, "/content://..." a content URI, and the MediaUrlBuilder path relays a remote stream. A
 * HEAD request gets the headers alone.
 */
public class MediaServer extends NanoHTTPD {

    private static final Class<?> logClass = MediaServer.class;

    public MediaServer(String hostname, int port) {
        super(hostname, port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        boolean head = session.getMethod() == Method.HEAD;
        try {
            // Matches the path only; the query string reaches the handler through getParms.
            if (path.equals("/" + MediaUrlBuilder.PROXY_PATH)) {
                // A missing or malformed url parameter throws and ends in the 500 response.
                HttpURLConnection connection = (HttpURLConnection) new URL(session.getParms().get("url")).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(20000);
                // The HEAD is forwarded, so the remote body is not downloaded.
                if (head) {
                    connection.setRequestMethod("HEAD");
                }
                // The remote Content-Type wins; otherwise the type is guessed from the URL path's
                // extension.
                String type = connection.getContentType() != null ? connection.getContentType() : getMimeTypeForFile(connection.getURL().getPath());
                // An unknown remote length of -1 leads to a chunked response.
                return stream(head, type, connection.getInputStream(), connection.getContentLengthLong());
            }
            if (path.startsWith("/content://")) {
                Uri uri = Uri.parse(path.substring(1));
                InputStream in = DLNAController.getContext().getContentResolver().openInputStream(uri);
                // The length is never known here, so the reply is always chunked, and the type may
                // be null.
                return stream(head, DLNAController.getContext().getContentResolver().getType(uri), in, -1);
            }
            File file = new File(path);
            // Directories and missing paths fall through to 404.
            if (file.isFile()) {
                return stream(head, getMimeTypeForFile(path), new FileInputStream(file), file.length());
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        } catch (Exception e) {
            LoggerWrapper.getLogger(logClass).error("Media server failed on " + path + ": " + e.getMessage());
            // The message may be null, which is sent as the text "null".
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    /** NanoHTTPD 2.3.1 would send a HEAD the body: it gets the type and the length where known. */
    private static Response stream(boolean head, String type, InputStream in, final long length) throws IOException {
        if (head) {
            // The source is closed unread, and an empty body carries the declared length.
            in.close();
            return new Response(Response.Status.OK, type, new ByteArrayInputStream(new byte[0]), length) {
                @Override
                protected long sendContentLengthHeaderIfNotAlreadyPresent(PrintWriter pw, long size) {
                    // An unknown length writes no Content-Length header at all.
                    return length < 0 ? 0 : super.sendContentLengthHeaderIfNotAlreadyPresent(pw, size);
                }
            };
        }
        // A known length of 0 or more is sent as a fixed-length body; otherwise the body is
        // chunked.
        return length >= 0 ? newFixedLengthResponse(Response.Status.OK, type, in, length)
                : newChunkedResponse(Response.Status.OK, type, in);
    }
}

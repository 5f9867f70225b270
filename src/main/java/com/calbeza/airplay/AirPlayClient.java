/*
 * Talks to the current AirPlay device over HTTP. Control commands (play, rate, seek, state, stop)
 * are written as raw HTTP/1.1 text on one shared socket, and photos are uploaded with a separate
 * HttpURLConnection PUT. Each command passes through buildRequest, which adds a digest
 * Authorization header when AirPlayController.password is set. The reply then goes through
 * readResponse, which parses it and stores any digest challenge in the static realm and nonce for
 * later requests. The target device and the password come from AirPlayController, so a device must
 * be selected before any request. The socket and the challenge state are static and shared by all
 * callers.
 */
package com.calbeza.airplay;

import com.calbeza.log.LoggerWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;

public class AirPlayClient {


    private static final Class<?> logClass=AirPlayClient.class;


    /**
     * Realm and nonce from the last WWW-Authenticate challenge seen by readResponse. Both stay
     * null until one arrives, and until then digestAuthorization puts the text "null" into the
     * hash and the header.
     */
    private static String digestRealm = null;
    private static String digestNonce = null;
    /**
     * Stays open between commands. closeSocket closes it but leaves the field set; sendRequest
     * detects that with isClosed and reconnects.
     */
    private static Socket socket;

    public static RequestThread lastResponse = null;

    /**
     * The controller calls this when the device changes or a 401 is retried, so the next request
     * opens a fresh connection. Errors while closing are ignored.
     */
    public static void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends POST /play with a body naming the media URL and a start position of zero, as built by
     * buildRequest.
     */
    public static AirPlayResponse play(String urlString) throws IOException {
        return sendRequest("POST", AirPlayController.AirPlayEndpoint.Play.path, urlString);
    }

    /**
     * Always treats the URL as remote, so the image is fetched over HTTP before it is uploaded.
     */
    public static AirPlayResponse showPhoto(String urlString) throws IOException {
        return sendPhoto(urlString,false);
    }

    public static AirPlayResponse sendPhoto(String urlString,boolean isLocal) throws IOException {
        return uploadPhoto(urlString, isLocal);
    }

    /**
     * The value is appended as a double, so 0 becomes "/rate?value=0.0". The controller sends 0 to
     * pause and 1 to play.
     */
    public static AirPlayResponse setRate(double value) throws IOException {
        return sendRequest("POST", AirPlayController.AirPlayEndpoint.Rate.path + value);
    }

    public static AirPlayResponse seek(double positionInSeconds) throws IOException {
        return sendRequest("POST", AirPlayController.AirPlayEndpoint.Seek.path + positionInSeconds);
    }

    /**
     * Sends GET /scrub. The controller reads duration and position parameters from the reply body.
     */
    public static AirPlayResponse getState() throws IOException {
        return sendRequest("GET", AirPlayController.AirPlayEndpoint.State.path);
    }

    public static AirPlayResponse stop() throws IOException {
        return sendRequest("POST", AirPlayController.AirPlayEndpoint.Stop.path);
    }

    /**
     * With no location there is no Content-Length and no body, only the request line and headers.
     */
    public static AirPlayResponse sendRequest(String method, String endpoint) {
        return sendRequest(method , endpoint , null);
    }


    /**
     * Reuses the shared socket and opens a new one only when none exists or it is closed. A reused
     * socket that gives no response was closed by the device, so the request is sent again on a
     * new one. With a null method nothing is written and the next response is just read. On an IO
     * error the socket is closed and the field cleared so the next call reconnects, and the error
     * is rethrown unchecked.
     */
    public static AirPlayResponse sendRequest(String method, String endpoint, String urlString) {

        // A device must already be selected, because the connect below reads its address and port.
        AirPlayDevice currentDevice = AirPlayController.getCurrentDevice();

        boolean reused = socket != null && !socket.isClosed();
        if (!reused) {
            try {
                socket = new Socket(currentDevice.getAddress(), currentDevice.getPort());
            } catch (IOException e) {
                LoggerWrapper.getLogger(logClass).error("Error connecting: " + e.getMessage());
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        BufferedReader in;

        try {

            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            if (method != null) {
                // Without a body the headers end in "\n", and this extra "\n" supplies the empty
                // line that ends the header block.
                out.write(buildRequest(method, endpoint, urlString) + "\n");
                out.flush();
            }

            AirPlayResponse response = readResponse(in);
            // The retry runs at most once. The recursive call finds the socket closed and opens a
            // new one, so reused is false there and a second null is returned as is.
            if (response == null && reused) {
                closeSocket();
                return sendRequest(method, endpoint, urlString);
            }
            return response;

        } catch (IOException e) {
            LoggerWrapper.getLogger(logClass).error("Error playing content: " + e.getMessage());
            closeSocket();
            socket = null;
            throw new RuntimeException(e.getMessage(), e);
        }

    }


    /**
     * Sends the image to the device's /photo endpoint with PUT. A remote source is read over HTTP.
     * A local one is the URL-decoded path after ":4242/". If the source omits its length,
     * Content-Length is -1. Any failure is logged and returns null.
     */
    private static AirPlayResponse uploadPhoto(String urlString, boolean isLocalFile) {
        long totalSent = 0;
        AirPlayDevice currentDevice = AirPlayController.getCurrentDevice();
        String url = "http://" + currentDevice.getAddress().getHostAddress() + ":" + currentDevice.getPort() + AirPlayController.AirPlayEndpoint.Photo.path;
        InputStream in = null;
        long size =0;
        AirPlayResponse response= null;
        try {
            if (!isLocalFile) {
                // For a remote source the timeouts are 3 s to connect and 10 s to read. The size
                // comes from the source's Content-Length header.
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                size = urlConnection.getContentLength();
                in = urlConnection.getInputStream();
            } else {
                String path = urlString.split(":4242/")[1];
                path= URLDecoder.decode(path);

                LoggerWrapper.getLogger(logClass).info("local: " +path);

                File file = new File(path);
                // For a missing file the length is 0, and the FileInputStream then throws, which
                // ends in the catch and a null result.
                size = file.length();

                in = new FileInputStream(file);
            }

            HttpURLConnection httpCon = (HttpURLConnection) new URL(url).openConnection();
            httpCon.setUseCaches(false);
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("PUT");
            httpCon.setConnectTimeout(3000);
            httpCon.setReadTimeout(10000);
            httpCon.setRequestProperty("User-Agent", "MediaControl/1.0");
            httpCon.setRequestProperty("X-Apple-Transition", "None");
            httpCon.setRequestProperty("Content-Length", "" + size);
            // Uses the realm and nonce from the last control response, since the upload itself
            // never reads a challenge.
            if (AirPlayController.password != null) {
                httpCon.setRequestProperty("Authorization", digestAuthorization(AirPlayController.password, "PUT", "/photo"));
            }
            httpCon.connect();

            OutputStream out =  httpCon.getOutputStream();

            byte[] buffer = new byte[133376];

            int r = 0;

            // Copies the source in chunks until it reports end of stream, flushing after each
            // chunk.
            while ((r = in.read(buffer) ) != -1) {
                totalSent += r;
                out.write(buffer, 0, r);
                out.flush();
            }

            out.flush();
            out.close();

            // getInputStream throws for an HTTP error status such as 401, and the catch turns that
            // into a null result. On success the reply lines are only logged.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(httpCon.getInputStream()));

            String line = null;
            while ((line = reader.readLine()) != null) {
                LoggerWrapper.getLogger(logClass).info("l: " +line);
            }
            reader.close();

            // Success is reported as an empty 200 response, and no status or headers from the
            // device are kept.
            response= new AirPlayResponse();
        } catch (Exception e) {
            LoggerWrapper.getLogger(logClass).error("Error sending photo: " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return response;

    }


    /**
     * Lines end with "\n" only. The Authorization digest uses the endpoint as its uri.
     * Content-Length counts chars, which equal bytes only for ASCII. For location "x" it
     * is 20 + 25 = 45.
     */
    public static String buildRequest(String type, String endpoint, String location) {
        // For example, ("POST", "/stop") starts "POST /stop HTTP/1.1\nUser-Agent:
        // MediaControl/1.0\n".
        String httpString = String.format("%s %s HTTP/1.1\nUser-Agent: MediaControl/1.0\n", type, endpoint);

        if (AirPlayController.password != null) {
            httpString = httpString + "Authorization: ";
            httpString = httpString + digestAuthorization(AirPlayController.password, type, endpoint);
            httpString = httpString + "\n";
        }
        if (location != null) {
            String locationContent = "Content-Location: " + location + "\n";

            locationContent = locationContent + "Start-Position: 0,000000" + "\n";
            // The blank line that separates headers from body is added only here, when there is a
            // body.
            httpString += "Content-Length: " + locationContent.length() + "\n\n";
            httpString += locationContent;
        }
        return httpString;
    }


    /**
     * Reads one response from the socket: header lines up to the first blank line, then a body of
     * Content-Length characters. Any parse error returns null. If the stream ends at once, the
     * header block is empty, so the AirPlayResponse constructor fails on the missing status code.
     * sendRequest treats that null as a socket closed by the device.
     */
    private static AirPlayResponse readResponse(BufferedReader in) {

        try {
            String chunk;
            int totalRead = 0;
            StringBuffer response = new StringBuffer();
            StringBuffer body = null;

            // The headers end at a blank or whitespace-only line, or at end of stream.
            while ((chunk = in.readLine()) != null) {
                if (chunk.trim().equals("")) {
                    break;
                }
                response.append(chunk).append("\n");
            }

            int contentLength = 0;

            // The header name is matched case-sensitively, and "Content-Length: 45" yields 45.
            // Without this header the body is not read and stays null.
            if (response.indexOf("Content-Length:") != -1) {
                int idx = response.indexOf("Content-Length:");
                int endl = response.indexOf("\n", idx + "Content-Length:".length());
                contentLength = Integer.parseInt(response.substring(idx + "Content-Length:".length(), endl).trim());
            }

            // remember the digest challenge for later authorized requests
            if (response.indexOf("WWW-Authenticate:") != -1) {
                // The realm runs up to the next comma and the nonce up to the end of its line,
                // with quotes removed. If nonce is the last field, realm="AirPlay", nonce="abc"
                // gives AirPlay and abc.
                int rlmIdx = response.indexOf("realm=");
                int nncIdx = response.indexOf("nonce=");
                String realm = response.substring(rlmIdx + "realm=".length(), response.indexOf(",",rlmIdx)).trim().replace("\"","");
                String nonce = response.substring(nncIdx + "nonce=".length(), response.indexOf("\n",nncIdx + "nonce=".length())).trim().replace("\"","");

                digestRealm = realm;
                digestNonce = nonce;
            }

            if (contentLength > 0) {
                body = new StringBuffer();
                char[] cbuf = new char[1024];
                int r = 0;
                // Stops once at least contentLength characters have been read or the stream ends.
                // It counts characters, not bytes.
                do {
                    r = in.read(cbuf);
                    if (r == -1) {
                        break;
                    }
                    totalRead += r;
                    body.append(cbuf, 0, r);
                } while (r != -1 && totalRead < contentLength);
            }

            return new AirPlayResponse(
                    response.toString(),
                    body == null ? null : body.toString());

        } catch (Exception e) {
            LoggerWrapper.getLogger(logClass).error("Error parsing response: " + e.getMessage());
            return null;
        }

    }

    /**
     * HTTP digest without qop: HA1 = MD5(AirPlay:realm:password), HA2 = MD5(method:uri), response
     * = MD5(HA1:nonce:HA2). The username is fixed to AirPlay, and the uri field is left out of the
     * header when uri is null.
     */
    private static String digestAuthorization(String password, String method, String uri) {
        String path = uri != null ? "uri=\"" + uri + "\", " : "";
        String ha1 = md5Hex("AirPlay" + ":" + digestRealm + ":" + password);
        String ha2 = md5Hex(method + ":" + uri);
        String response = md5Hex(ha1 + ":" + digestNonce + ":" + ha2);

        return "Digest username=\"AirPlay\", realm=\"" + digestRealm + "\", nonce=\"" + digestNonce + "\", " + path + "response=\"" + response + "\"";
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, or null if the digest fails.
     */
    protected static String md5Hex (String message) {
        byte[] b= null;
        try {
            b = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            b = message.getBytes();
        }
        char[] HEXCHARS= { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        String hash=null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(b);
            byte[] bytes= md.digest();
            char[] chars = new char[2 * bytes.length];
            for (int i = 0; i < bytes.length; ++i) {
                // Masking before the shift keeps negative bytes in the range 0 to 15, so byte 0xA5
                // gives 'a' then '5'.
                chars[2 * i] = HEXCHARS[(bytes[i] & 0xf0) >>> 4];
                chars[2 * i + 1] = HEXCHARS[bytes[i] & 0x0f];
            }
            hash= new String(chars);
        } catch(Exception e) {
            LoggerWrapper.getLogger(logClass).info("",e);
        }
        return hash;
    }


    public static class RequestThread extends Thread {

        @Override
        public void run() {
            super.run();


        }

    }
}

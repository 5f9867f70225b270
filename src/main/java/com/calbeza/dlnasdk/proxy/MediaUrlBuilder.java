package com.calbeza.dlnasdk.proxy;

import com.calbeza.dlnasdk.MediaItem;

import java.net.URLEncoder;

/**
 * Builds the media server's path that relays a remote stream to a renderer.
 */
public class MediaUrlBuilder {

    public static final String PROXY_PATH = "proxy";

    public static class MediaUrlParams {
        public String sourceUrl;
        public boolean secure;
        public String url;
        public MediaItem.MediaType mediaType;
    }

    /**
     * For example "proxy?url=http%3A%2F%2Fhost%2Fa.mp3&type=AUDIO", to append after "http://ip:port/".
     */
    public static String buildPath(MediaUrlParams params) {
        return PROXY_PATH + "?url=" + URLEncoder.encode(params.url) + "&type=" + params.mediaType;
    }
}

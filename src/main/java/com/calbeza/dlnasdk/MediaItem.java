/*
 * Describes one piece of media as a URI, a title and a kind. getMetadata turns these into a
 * single-item DIDL-Lite document whose MIME type and item class both follow the kind.
 */
package com.calbeza.dlnasdk;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

/**
 * One thing to play on a renderer: its URI, title and kind.
 */
public class MediaItem {

    public enum MediaType {
        AUDIO, VIDEO, IMAGE
    }

    /**
     * Changeable through setUri. Together with the copy constructor, this gives a second item with
     * another URI while the original keeps its own.
     */
    private String uri;
    private String title;
    private MediaType mediaType;

    public MediaItem(String uri, String title, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.mediaType = mediaType;
    }

    public MediaItem(MediaItem other) {
        this(other.uri, other.title, other.mediaType);
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * The DIDL-Lite description of the current URI, as SetAVTransportURI takes it.
     */
    public String getMetadata() {
        // The kind alone picks the MIME type: image/jpeg, video/mp4, and audio/mpeg for anything
        // else, including a null kind.
        String mime = mediaType == MediaType.IMAGE ? "image/jpeg" : mediaType == MediaType.VIDEO ? "video/mp4" : "audio/mpeg";
        // For example, an audio item gets the protocol info "http-get:*:audio/mpeg:*"; no size is
        // given.
        Res res = new Res(new ProtocolInfo("http-get:*:" + mime + ":*"), null, uri);
        // Each item has id "1" and parent "0", since the document only ever holds this one item.
        Item item = mediaType == MediaType.IMAGE ? new ImageItem("1", "0", title, null, res)
                : mediaType == MediaType.VIDEO ? new VideoItem("1", "0", title, null, res)
                : new AudioItem("1", "0", title, null, res);
        DIDLContent content = new DIDLContent();
        content.addItem(item);
        try {
            return new DIDLParser().generate(content);
        } catch (Exception e) {
            // If generation fails, the metadata is sent as an empty string instead of an
            // exception.
            return "";
        }
    }
}

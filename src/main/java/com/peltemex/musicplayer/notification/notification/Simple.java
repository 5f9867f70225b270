package com.peltemex.musicplayer.notification.notification;

/**
 * A notification as the chain set it.
 */
public class Simple {

    private final Load load;

    Simple(Load load) {
        this.load = load;
    }

    public void build() {
        load.post();
    }
}

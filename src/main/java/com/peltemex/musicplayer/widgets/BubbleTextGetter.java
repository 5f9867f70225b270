package com.peltemex.musicplayer.widgets;

/**
 * Gives the fast scroller's bubble text for a list position.
 */
public interface BubbleTextGetter {

    String getTextToShowInBubble(int pos);
}

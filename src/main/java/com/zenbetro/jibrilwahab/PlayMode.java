/*
 * Lists the two default play modes. Renaming a constant changes the text the stored preference
 * must match.
 */
package com.zenbetro.jibrilwahab;

/**
 * How a remote track is played by default: streamed from its address, or downloaded into the
 * audio cache and played once the download completes. The DEFAULT_PLAY_MODE preference stores
 * the constant's name.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}

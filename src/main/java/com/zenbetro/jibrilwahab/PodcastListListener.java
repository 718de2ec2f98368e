/*
 * The private constructor stops the holder from being created; the nested interfaces declare no
 * methods, so implementing them only adds a type.
 */
package com.zenbetro.jibrilwahab;

/**
 * Holds the marker interfaces an audio activity implements to say that it shows a playlist and
 * keeps a download cache.
 */
public final class PodcastListListener {

    private PodcastListListener() {
    }

    public interface AdapterPlaylistListener {
    }

    public interface AdapterCacheListener {
    }
}

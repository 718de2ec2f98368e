/*
 * A plain immutable carrier that MetadataTask fills from MediaMetadataRetriever; year is kept as
 * the retriever's string and is not parsed.
 */
package com.zenbetro.jibrilwahab;

/**
 * Metadata read from a track. A value the track does not hold is null.
 */
class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

package com.Calsarex.dj;

/**
 * The tags read from a track's file.
 */
final class TrackInfoResult {
	final String artist;
	final String album;
	final String genre;

	TrackInfoResult(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}

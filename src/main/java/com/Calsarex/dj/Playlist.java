package com.Calsarex.dj;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist: its id, its metadata and its tracks. The playlist managers name the metadata fields
 * differently; each keeps and copies its own.
 */
class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	String id;
	String name;
	String title;
	String creator;
	String category;
	String description;
	String coverImage;
	String artist;
	String artwork;
	String author;
	String info;
	String annotation;
	String image;
	String details;
	String options;
	String settings;
	String extras;
	ArrayList<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.name = title;
		this.title = title;
	}

	private Playlist(Playlist from) {
		this(from.id, from.name);
		title = from.title;
		creator = from.creator;
		category = from.category;
		description = from.description;
		coverImage = from.coverImage;
		artist = from.artist;
		artwork = from.artwork;
		author = from.author;
		info = from.info;
		annotation = from.annotation;
		image = from.image;
		details = from.details;
		options = from.options;
		settings = from.settings;
		extras = from.extras;
		tracks = new ArrayList<>(from.tracks);
	}

	/**
	 * Reads and writes a playlist file in the app's private files: the time it was saved, then
	 * the playlist.
	 */
	static final class PlaylistLoader {
		enum CancelMode {
			NONE, CANCEL;

			static final CancelMode CANCELLED = CANCEL;
		}

		volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		long timestamp;
		private Playlist playlist;
		private volatile boolean reading;
		private volatile boolean writing;
		private volatile boolean failed;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException, an unreadable one IOException. A file that
		 * holds no playlist leaves the loader failed. A cancel after the time is read skips the
		 * playlist.
		 */
		void load(Context context, String fileName) throws IOException {
			reading = true;
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
				timestamp = in.readLong();
				if (!isCancelled()) {
					playlist = (Playlist) in.readObject();
				}
			} catch (ClassNotFoundException | ClassCastException e) {
				failed = true;
			} finally {
				reading = false;
			}
		}

		void readHeader(Context context, String fileName) throws IOException {
			load(context, fileName);
		}

		void open(Context context, String fileName) throws IOException {
			load(context, fileName);
		}

		/** The playlist that was loaded, or handed in to be saved. */
		Playlist toPlaylist(Context context) {
			return playlist;
		}

		Playlist createPlaylist(Context context) {
			return toPlaylist(context);
		}

		Playlist readPlaylist(Context context) {
			return toPlaylist(context);
		}

		Playlist read(Context context) {
			return toPlaylist(context);
		}

		void save(Context context, String fileName) throws IOException {
			writing = true;
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
				out.writeLong(System.currentTimeMillis());
				out.writeObject(playlist);
			} finally {
				writing = false;
			}
		}

		void writePlaylist(Context context, String fileName) throws IOException {
			save(context, fileName);
		}

		void write(Context context, String fileName) throws IOException {
			save(context, fileName);
		}

		boolean isCancelled() {
			return cancelMode != CancelMode.NONE;
		}

		boolean isFailed() {
			return failed;
		}

		boolean hasFailed() {
			return isFailed();
		}

		boolean hasError() {
			return isFailed();
		}

		/** True while a file is read. */
		boolean isRunning() {
			return reading;
		}

		boolean isLoading() {
			return isRunning();
		}

		boolean isReading() {
			return isRunning();
		}

		/** True while a file is written. */
		boolean isPending() {
			return writing;
		}

		boolean isSaving() {
			return isPending();
		}

		boolean isWriting() {
			return isPending();
		}
	}

	/**
	 * Builds a playlist with the id, name and metadata it is given, and one track per entry of
	 * four string arrays.
	 */
	static final class PlaylistExpander extends Playlist {
		private static final long serialVersionUID = 1L;

		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String name) {
			super(id, name);
		}

		/** Adds the tracks in order until all are added or the expander is cancelled. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			running = false;
			return this;
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			return expand(files, titles, descriptions, types);
		}

		Playlist build() {
			return new Playlist(this);
		}

		Playlist toPlaylist() {
			return build();
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isRunning() {
			return running;
		}

		/** True until expanding starts. */
		boolean isPending() {
			return pending;
		}

		boolean isQueued() {
			return isPending();
		}
	}
}

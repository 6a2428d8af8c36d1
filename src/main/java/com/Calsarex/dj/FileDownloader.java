package com.Calsarex.dj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Copies FROM_URI (a local path, a file: URI or an http(s) URL) to TO_PATH, one intent at a time
 * on its worker thread. Its broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carry
 * the extras it was sent. CANCEL stops the running or a queued download of FROM_URI.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.example.dj.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.example.dj.FileDownloader.broadcast.";
	private static final String EXTRA = "com.example.dj.extra.";

	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Acted on here, as the running download can't wait for its turn in the queue. When the
		// worker reaches the CANCEL intent, the downloads queued before it are done, and it is dropped.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(from);
			return;
		}
		File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		if (cancelled.contains(from)) {
			broadcast("CANCELLED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);
		if (to.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast("DOWNLOADED", intent);
			return;
		}
		try {
			URL url;
			try {
				url = new URL(from);
			} catch (MalformedURLException e) {
				url = new File(from).toURI().toURL();
			}
			URLConnection connection = url.openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable MIME type: " + type));
				return;
			}
			long total = connection.getContentLength();
			long progress = 0;
			byte[] buffer = new byte[65536];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
				for (int read; (read = in.read(buffer)) >= 0; ) {
					if (cancelled.contains(from)) {
						out.close();
						to.delete();
						broadcast("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, read);
					progress += read;
					broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", progress)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			broadcast("DOWNLOADED", intent);
		} catch (IOException e) {
			to.delete();
			broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		}
	}

	private void broadcast(String name, Intent request) {
		Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
	}
}

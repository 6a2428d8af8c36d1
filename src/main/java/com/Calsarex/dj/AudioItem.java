package com.Calsarex.dj;

import java.io.Serializable;

/**
 * One track of a playlist: where it is, its title, its description and its MIME type.
 */
class AudioItem implements Serializable {
	private static final long serialVersionUID = 1L;

	final String location;
	final String title;
	final String description;
	final String type;

	AudioItem(String location, String title, String description, String type) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}

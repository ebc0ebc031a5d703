package com.galreza.brilliance.px;

/**
 * One page of a photo stream, such as a feature or a user's photos.
 */
public class StreamResponse {

	private Photo[] photos;

	public Photo[] getPhotos() {
		return photos;
	}

	public void setPhotos(Photo[] photos) {
		this.photos = photos;
	}
}

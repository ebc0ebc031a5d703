package com.galreza.brilliance.px;

/**
 * One page of photos matching a search term.
 */
public class SearchResponse {

	private Photo[] photos;

	public Photo[] getPhotos() {
		return photos;
	}

	public void setPhotos(Photo[] photos) {
		this.photos = photos;
	}
}

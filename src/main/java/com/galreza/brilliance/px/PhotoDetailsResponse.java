package com.galreza.brilliance.px;

/**
 * A photo with its details and, when asked for, one page of its comments.
 */
public class PhotoDetailsResponse {

	private Photo photo;

	private Comment[] comments;

	public Photo getPhoto() {
		return photo;
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	public Comment[] getComments() {
		return comments;
	}

	public void setComments(Comment[] comments) {
		this.comments = comments;
	}
}

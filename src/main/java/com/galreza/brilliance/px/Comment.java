/*
 * Carries one comment on a photo as the object mapper reads it from a photo details answer; each
 * getter and setter is named after its JSON key, so to_whom_user_id and created_at bind one to
 * one.
 */
package com.galreza.brilliance.px;

/**
 * Plain holder for a comment on a photo, with the commenting user embedded.
 */
public class Comment {

	private int id;
	private int to_whom_user_id;
	private String body;
	/**
	 * Kept as the text the API sends; nothing here parses it.
	 */
	private String created_at;
	private User user;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTo_whom_user_id() {
		return to_whom_user_id;
	}

	public void setTo_whom_user_id(int to_whom_user_id) {
		this.to_whom_user_id = to_whom_user_id;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}

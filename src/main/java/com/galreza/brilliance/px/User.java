/*
 * Carries one user as the object mapper reads it from user and search answers and as Service
 * writes it to a string or file. Service.getUser() fills token and secret from the OAuth consumer
 * after the user is read, and Service.send signs votes, favorites and comments with them, so a
 * stored user can go on acting. The thumbnail and alreadyQueued stay out of JSON through
 * JsonIgnore on their accessors.
 */
package com.galreza.brilliance.px;

import android.graphics.Bitmap;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Plain holder for a user as the API sends it. Token and secret are the OAuth access token of a
 * signed-in user; they are saved with the user but never sent by the API. The thumbnail and the
 * alreadyQueued flag are only kept in memory.
 */
public class User {

	/**
	 * The key for Service.getUser(int) and for the user_id of user streams.
	 */
	private int id;
	/**
	 * Looked up by Service.getUser(String), which returns null when the API answers 404 for it.
	 */
	private String username;
	private String firstname;
	private String lastname;
	/**
	 * Sent by the API next to firstname and lastname; nothing here builds it from them.
	 */
	private String fullname;
	private String userpic_url;
	private String city;
	private String state;
	private String country;
	private String about;
	private String domain;
	/**
	 * Counts are primitive ints, so a key missing from the answer reads as 0.
	 */
	private int affection;
	private int photos_count;
	private int friends_count;
	private int follower_count;
	private int in_favorites_count;
	/**
	 * Set in Service.getUser() after the mapper has read the user; users from getUser(int),
	 * getUser(String) or a search keep both null.
	 */
	private String token;
	private String secret;

	private Bitmap thumbnail;
	/**
	 * Starts false on each object, including every one the mapper builds.
	 */
	private boolean alreadyQueued;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getUserpic_url() {
		return userpic_url;
	}

	public void setUserpic_url(String userpic_url) {
		this.userpic_url = userpic_url;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public int getAffection() {
		return affection;
	}

	public void setAffection(int affection) {
		this.affection = affection;
	}

	public int getPhotos_count() {
		return photos_count;
	}

	public void setPhotos_count(int photos_count) {
		this.photos_count = photos_count;
	}

	public int getFriends_count() {
		return friends_count;
	}

	public void setFriends_count(int friends_count) {
		this.friends_count = friends_count;
	}

	public int getFollower_count() {
		return follower_count;
	}

	public void setFollower_count(int follower_count) {
		this.follower_count = follower_count;
	}

	public int getIn_favorites_count() {
		return in_favorites_count;
	}

	public void setIn_favorites_count(int in_favorites_count) {
		this.in_favorites_count = in_favorites_count;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * JsonIgnore on both accessors keeps the bitmap out of reading and writing alike.
	 */
	@JsonIgnore
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	@JsonIgnore
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * True while a fetch of the thumbnail is pending.
	 */
	@JsonIgnore
	public boolean isAlreadyQueued() {
		return alreadyQueued;
	}

	@JsonIgnore
	public void setAlreadyQueued(boolean alreadyQueued) {
		this.alreadyQueued = alreadyQueued;
	}
}

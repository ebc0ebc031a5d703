/*
 * Carries one photo as the object mapper reads it from stream, search and details answers, and as
 * Service writes it to a string or file. Each field pairs with a getter and setter named after its
 * JSON key, so renaming an accessor changes the key it binds to. The file names and the category
 * label are worked out on demand and never stored.
 */
package com.galreza.brilliance.px;

import android.graphics.Bitmap;

import com.galreza.brilliance.net.Session;
import com.lorverio.android.util.Strings;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Plain holder for a photo as the API sends it. The thumbnail is only kept in memory and never
 * written to JSON.
 */
public class Photo {

	private int id;
	private String name;
	private String description;
	/**
	 * An id, not a label: getCategoryName turns it into a name through Session.getCategories.
	 */
	private int category;
	private int status;
	private double rating;
	private int votes_count;
	private int favorites_count;
	private int comments_count;
	private int times_viewed;
	/**
	 * created_at and taken_at stay as the text the API sends; nothing in this class parses them.
	 */
	private String created_at;
	private String taken_at;
	private String camera;
	private String lens;
	private String focal_length;
	/**
	 * Exposure values are kept as strings, so no unit conversion happens here.
	 */
	private String iso;
	private String shutter_speed;
	private String aperture;
	/**
	 * Primitive doubles: when the answer has no coordinates these stay 0.0, which cannot be told
	 * apart from a real point at 0.
	 */
	private double latitude;
	private double longitude;
	private String location;
	private String image_url;
	/**
	 * The owner, read by the same mapper as a nested User object.
	 */
	private User user;
	/**
	 * Primitive booleans, so a missing key reads as false.
	 */
	private boolean voted;
	private boolean favorited;

	private Bitmap thumbnail;

	/**
	 * The photo's name made safe for a file name, with a .jpg extension.
	 */
	@JsonIgnore
	public String getSafeName() {
		// .jpg is appended after Strings.safeName runs, so the extension itself is never passed
		// through it.
		return Strings.safeName(name, false) + ".jpg";
	}

	/**
	 * Like getSafeName, with the suffix put before the extension, e.g. "Sunset_(1).jpg".
	 */
	public String getSafeName(String suffix) {
		// Taking an argument keeps this method from being seen as a JSON getter, so it needs no
		// JsonIgnore. The suffix joins the name with a space before cleaning: name Sunset and
		// suffix (1) give safeName("Sunset (1)", false) followed by .jpg.
		return Strings.safeName(name + " " + suffix, false) + ".jpg";
	}

	/**
	 * The label of the category id in Session.getCategories, or null for an unknown id.
	 */
	@JsonIgnore
	public String getCategoryName() {
		// Looked up with the int category on every call, so the label follows whatever the
		// session's table holds at that moment; JsonIgnore keeps it out of saved JSON.
		return Session.getCategories().get(category);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public int getVotes_count() {
		return votes_count;
	}

	public void setVotes_count(int votes_count) {
		this.votes_count = votes_count;
	}

	public int getFavorites_count() {
		return favorites_count;
	}

	public void setFavorites_count(int favorites_count) {
		this.favorites_count = favorites_count;
	}

	public int getComments_count() {
		return comments_count;
	}

	public void setComments_count(int comments_count) {
		this.comments_count = comments_count;
	}

	public int getTimes_viewed() {
		return times_viewed;
	}

	public void setTimes_viewed(int times_viewed) {
		this.times_viewed = times_viewed;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getTaken_at() {
		return taken_at;
	}

	public void setTaken_at(String taken_at) {
		this.taken_at = taken_at;
	}

	public String getCamera() {
		return camera;
	}

	public void setCamera(String camera) {
		this.camera = camera;
	}

	public String getLens() {
		return lens;
	}

	public void setLens(String lens) {
		this.lens = lens;
	}

	public String getFocal_length() {
		return focal_length;
	}

	public void setFocal_length(String focal_length) {
		this.focal_length = focal_length;
	}

	public String getIso() {
		return iso;
	}

	public void setIso(String iso) {
		this.iso = iso;
	}

	public String getShutter_speed() {
		return shutter_speed;
	}

	public void setShutter_speed(String shutter_speed) {
		this.shutter_speed = shutter_speed;
	}

	public String getAperture() {
		return aperture;
	}

	public void setAperture(String aperture) {
		this.aperture = aperture;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isVoted() {
		return voted;
	}

	public void setVoted(boolean voted) {
		this.voted = voted;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	/**
	 * Both accessors carry JsonIgnore, so the mapper neither fills nor writes the bitmap.
	 */
	@JsonIgnore
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	@JsonIgnore
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
}

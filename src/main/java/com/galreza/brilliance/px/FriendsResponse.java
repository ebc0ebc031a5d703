/*
 * Data holder for a paged friends listing: total count, page count, current page, and the User
 * array for that page. Jackson derives property names such as "friends_count" from the snake_case
 * getters and setters.
 */
package com.galreza.brilliance.px;

public class FriendsResponse {

	private int friends_count;
    private int friends_pages;
    private int page;
    
    private User[] friends;

	public int getFriends_count() {
		return friends_count;
	}

	public void setFriends_count(int friends_count) {
		this.friends_count = friends_count;
	}

	public int getFriends_pages() {
		return friends_pages;
	}

	public void setFriends_pages(int friends_pages) {
		this.friends_pages = friends_pages;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
    
    
    public User[] getFriends() {
		return friends;
	}

	public void setFriends(User[] friends) {
		this.friends = friends;
	}
}

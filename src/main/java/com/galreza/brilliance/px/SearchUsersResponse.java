package com.galreza.brilliance.px;

/**
 * One page of users matching a search term.
 */
public class SearchUsersResponse {

	private User[] users;

	public User[] getUsers() {
		return users;
	}

	public void setUsers(User[] users) {
		this.users = users;
	}
}

/*
 * Immutable holder for one user's six string fields, set once by the constructor and only read
 * through getters; no value is checked, so any of them may be null.
 */
package com.obleto;

/**
 * A logged-in user, as the login script returns it.
 */
public class User {

	private String id_user, name_user, phone_user, email_user, city_user, created_at;

	public User(String id_user, String name_user, String phone_user, String email_user,
			String city_user, String created_at) {
		this.id_user = id_user;
		this.name_user = name_user;
		this.phone_user = phone_user;
		this.email_user = email_user;
		this.city_user = city_user;
		this.created_at = created_at;
	}

	public String getId_user() {
		return id_user;
	}

	public String getName_user() {
		return name_user;
	}

	public String getPhone_user() {
		return phone_user;
	}

	public String getEmail_user() {
		return email_user;
	}

	public String getCity_user() {
		return city_user;
	}

	public String getCreated_at() {
		return created_at;
	}
}

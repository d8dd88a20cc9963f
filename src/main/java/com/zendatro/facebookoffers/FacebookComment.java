/*
 * Holds one comment's fields as strings with no checks; each stays null until its setter is
 * called, and id has a setter but no getter.
 */
package com.zendatro.facebookoffers;

/**
 * Plain holder for one comment on an offer.
 */
public class FacebookComment {
	String id;
	String name;
	String message;
	String created_time;
	String profile_pic;

	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getCreated_time() {
		return created_time;
	}
	public void setCreated_time(String created_time) {
		this.created_time = created_time;
	}
	public String getProfile_pic() {
		return profile_pic;
	}
	public void setProfile_pic(String profile_pic) {
		this.profile_pic = profile_pic;
	}
}

/*
 * Serializable account that holds a user ID and key, both starting at the Commun default values.
 */
package com.ixdetia.africanmusic.shared;

import java.io.Serializable;

public class UserAccount implements Serializable {

	private static final long serialVersionUID = 8869968758517268100L;
	public int userID = Commun.DEFAULT_USER_AFROBEAT_ANDROID;
	public String key = Commun.DEFAULT_USER_AFROBEAT_KEY;
	
}

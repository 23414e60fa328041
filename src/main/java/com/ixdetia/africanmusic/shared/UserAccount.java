package com.ixdetia.africanmusic.shared;

import java.io.Serializable;

public class UserAccount implements Serializable {

	private static final long serialVersionUID = 8869968758517268100L;
	public int userID = -3;
	public String key = "aaaaaaaaaa";
	
}

package com.ixdetia.africanmusic.shared;

import java.io.Serializable;

/* Holds the subscription status of the account for the other activities */
public class AccountsValidator implements Serializable {
	private static final long serialVersionUID = 8869968758517268100L;
	
	/* default settings */
	public boolean subExpired = true; 
	public int nbrDownSongs = -1; /* default number of songs allowed */
	public boolean tooMuchSongsFree = true;
	public int nbrPplReferred;
	public int nbrPts;
	public String expirationDate = null;
}

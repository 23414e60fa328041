package com.ixdetia.africanmusic.shared;

import java.io.Serializable;

public class PlaylistSong implements Serializable {
	private static final long serialVersionUID = -3912789046647284780L;
	
	public String artist;
	public String title;
	public int localID;
	public int remID;
	public boolean musicIsLocal;
	public int playlistID;
	public String link;
	public int orderIDInPlaylist; // position of the song within its playlist
	public int country;
	/* no playstatus: 0
	 * currently playing : 1
	 * has fished playing : 2
	 */
	public int playStatus = 0;
	public boolean canSkip = true;
	public int countPlay;

	
	public PlaylistSong() {

	}

}

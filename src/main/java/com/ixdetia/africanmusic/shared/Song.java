package com.ixdetia.africanmusic.shared;

import java.io.Serializable;

public class Song implements Serializable {

    /**
     * All the fields we may need to construct a Song
     */

    private static final long serialVersionUID = 2389344656790726702L;

    public String title;
    public String artist;
    public String genre;
    public int id;
    public int index;
    public String songUrl;
    public String duration;
    public boolean isPromo; // flag
    public boolean playOnly; // flag
    public boolean paid; // flag
    public boolean hot; // flag
    public boolean hasPic; // flag
    public int inTheTop; // > 0 if the song showed up in the Top40
    public int country; // Country index, used to pick the flag image
    public int nbrDownloads;
    public String size;

}

/*
 * Serializable record of one video: its ids, view count, text fields and links, plus a result
 * count, with isPromo and hasNext starting false.
 */
package com.ixdetia.africanmusic.shared;

import java.io.Serializable;

public class Video implements Serializable {

    private static final long serialVersionUID = 1970884399180982647L;

    public int id;
    public int index;
    public int nbrViews;
    public String artist;
    public String title;
    public String genre;
    public String link;
    public boolean isPromo = false;

    public String downloadLink;
    public int nbrResultsFound;
    public boolean hasNext = false;

}

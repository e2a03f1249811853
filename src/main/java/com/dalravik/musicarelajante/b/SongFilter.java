/*
 * Holds four lists of values to match songs by name, album, genre and language; each starts empty.
 * Getters return the live list, so callers can add to it in place, and setters replace it by
 * reference. DatabaseQueries turns names, albums and genres into OR-joined conditions.
 */
package com.dalravik.musicarelajante.b;

import java.util.ArrayList;
import java.util.List;

public class SongFilter 
{
	  	private List<String> names;
	    private List<String> albums;
	    private List<String> genres;
	    private List<String> languages;
	    
	    
	    
	    public SongFilter()
	    {
	    	names = new ArrayList<String>();
	    	albums = new ArrayList<String>();
	    	genres = new ArrayList<String>();
	    	languages = new ArrayList<String>();
	    }
	    
	    public List<String> getNames()
	    {
	        return names;
	    }

	    public void setNames(List<String> names)
	    {
	        this.names = names;
	    }

	    public List<String> getAlbums()
	    {
	        return albums;
	    }

	    public void setAlbums(List<String> albums)
	    {
	        this.albums = albums;
	    }

	    public List<String> getGenres()
	    {
	        return genres;
	    }

	    public void setGenres(List<String> genres)
	    {
	        this.genres = genres;
	    }

	    public List<String> getLanguages()
	    {
	        return languages;
	    }	    
}

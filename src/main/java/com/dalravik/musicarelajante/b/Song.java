package com.dalravik.musicarelajante.b;

/**
 * One row of a folder's table. The string form is the file name, which the share link puts in its
 * archivo parameter.
 */
public class Song 
{
	private String title;
	private String name;
	private String album;
	private String genre;
	private String fileName;
	private String language;

	public Song(String title, String name, String album, String genre, String fileName, String language)
	{
		this.title = title;
		this.name = name;
		this.album = album;
		this.genre = genre;
		this.fileName = fileName;
		this.language = language;
	}

	public String getTitle()
	{
		return title;
	}

	public String getFileName()
	{
		return fileName;
	}

	@Override
	public String toString()
	{
		return fileName;
	}
}
